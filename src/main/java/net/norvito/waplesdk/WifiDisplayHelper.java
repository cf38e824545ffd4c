/*
 * Maps a WifiNetwork's flags, signal level and tracking status to drawable and string resources.
 * Networks with Waple data or no security use the plain signal icons and, when connected, the
 * large background. Other networks get the lock icons and the small background.
 */
package net.norvito.waplesdk;

import android.content.Context;
import android.net.wifi.WifiManager;

import net.norvito.waple.R;

public class WifiDisplayHelper {

	/**
	 * Both signal arrays hold four entries. calculateSignalLevel is therefore asked for levels 0
	 * to 3, so the index always fits the array.
	 */
	private static int[] signalIcons = { R.drawable.net_norvito_waplesdk_ic_wifi_list0,
			R.drawable.net_norvito_waplesdk_ic_wifi_list1,
			R.drawable.net_norvito_waplesdk_ic_wifi_list2,
			R.drawable.net_norvito_waplesdk_ic_wifi_list3 };
	private static int[] lockSignalIcons = {
			R.drawable.net_norvito_waplesdk_ic_wifi_lock_list0,
			R.drawable.net_norvito_waplesdk_ic_wifi_lock_list1,
			R.drawable.net_norvito_waplesdk_ic_wifi_lock_list2,
			R.drawable.net_norvito_waplesdk_ic_wifi_lock_list3 };
	/**
	 * Entry 0 is 0, meaning no background resource for a network that is not connected.
	 */
	private static int[] connectIcons = {
			0,
			R.drawable.net_norvito_waplesdk_ic_connect_list_small,
			R.drawable.net_norvito_waplesdk_ic_connect_list_big };
	private static int[] statusStrings = {
			R.string.net_norvito_waplesdk_wifi_status_string0,
			R.string.net_norvito_waplesdk_wifi_status_string1,
			R.string.net_norvito_waplesdk_wifi_status_string2,
			R.string.net_norvito_waplesdk_wifi_status_string3 };

	public static int getAdaptedSignalIcon(Context context, WifiNetwork wndata) {
		int ret = 0;

		// Example: with four levels, a signal at -50 dBm is at or above the top threshold and maps
		// to level 3, the fullest icon.
		if (wndata.mbWapleData || wndata.mbOpen) {
			ret = signalIcons[WifiManager.calculateSignalLevel(
					wndata.mInternalResult.level, signalIcons.length)];
		} else {
			ret = lockSignalIcons[WifiManager.calculateSignalLevel(
					wndata.mInternalResult.level, lockSignalIcons.length)];
		}

		return ret;
	}

	public static int getAdaptedConnectBackgroundIcon(WifiNetwork wndata) {
		int ret = connectIcons[0];

		if (wndata.mbConnected == false) {
			ret = connectIcons[0];
		} else {
			if (wndata.mbWapleData || wndata.mbOpen) {
				ret = connectIcons[2];
			} else {
				ret = connectIcons[1];
			}
		}

		return ret;
	}

	/**
	 * A secured network without Waple data gets status string 2. A connected network with Waple
	 * data gets string 1. Every other case gets the empty string.
	 */
	public static String getAdaptedStatusString(Context context,
			WifiNetwork wndata) {
		String retValue = "";

		if ((wndata.mbWapleData || wndata.mbOpen) == false) {
			retValue = context.getString(statusStrings[2]);
		}

		if (wndata.mbConnected && wndata.mbWapleData) {
			retValue = context.getString(statusStrings[1]);
		}

		return retValue;
	}

	public static int getStatusFromSupplicant(WifiNetwork selnet) {
		int ret = R.string.net_norvito_waplesdk_spl_connecting;

		// Any tracking status not listed here shows the "connecting" string.
		switch (selnet.mTrackingStatus) {

		case FAILED:
			ret = R.string.net_norvito_waplesdk_spl_failed;
			break;
		case OBTAINING_IPADDR:
			ret = R.string.net_norvito_waplesdk_spl_obtaining_ip;
			break;
		case CONNECTED:
			ret = R.string.net_norvito_waplesdk_spl_connected;
			break;
		case AUTHENTICATING:
			ret = R.string.net_norvito_waplesdk_spl_authenticating;
			break;
		default:
			break;
		}

		return ret;
	}

	/**
	 * Codes 0, 1 and -1 map to the audit, complete and reject strings. Any other code falls back
	 * to the unknown string.
	 */
	public static String getStatusFromCode(Context context, int apiCode) {

		if (apiCode == 0) {
			return context.getString(R.string.net_norvito_waplesdk_audit);
		} else if (apiCode == 1) {
			return context.getString(R.string.net_norvito_waplesdk_complete);
		} else if (apiCode == -1) {
			return context.getString(R.string.net_norvito_waplesdk_reject);
		} else {
			return context.getString(R.string.net_norvito_waplesdk_unknown);
		}
	}

	/**
	 * Checks in order. A secured Waple network shows the internet text plus the stored key string.
	 * An open network with any stored entry for its BSSID shows the internet text plus string 3.
	 * Any other open network shows string 3 alone. A secured network without Waple data returns
	 * null.
	 */
	public static String getAdaptedSubText(Context context, WifiNetwork wndata) {
		String retValue = null;
		
		if (wndata.mbWapleData && wndata.mbOpen == false) {
			retValue = context
					.getString(R.string.net_norvito_waplesdk_available_internet)
					+ " / "
					+ WapleDataStore.getEncryptedKeyString(context,
							wndata.mInternalResult.BSSID);
		} else if (WapleDataStore.getExactDataFromDB(context,
				wndata.mInternalResult.BSSID).length > 0 && wndata.mbOpen) {
			retValue = context
					.getString(R.string.net_norvito_waplesdk_available_internet)
					+ " / " + context.getString(statusStrings[3]);
		} else if (wndata.mbOpen) {
			retValue = context.getString(statusStrings[3]);
		}
		
		return retValue;
	}
}
