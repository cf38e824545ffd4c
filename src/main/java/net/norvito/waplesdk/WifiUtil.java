/*
 * Static helpers behind the Wi-Fi list and the connection flow. They order lists of WifiNetwork
 * and insert section separators, and find saved configurations by SSID, ignoring surrounding
 * quotes. They also test whether a scan result is the current connection or whether the internet
 * is reachable, and hide listed hotspot names. Network configurations are added and enabled with
 * security set by the shared WifiSecurity instance. WifiConnector calls connectWifi for each
 * retry, and a static selected network is shared between callers.
 */
package net.norvito.waplesdk;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.norvito.waple.R;

public class WifiUtil {
	public static final WifiSecurity ConfigSec = new WifiSecurity();

	/** Level range size. */
	public static int getWifiSignalLevelRangeSize() {
		return signalLevelStringIds.length;
	}

	/** String to display for each possible signal level. */
	private static final int[] signalLevelStringIds = {
		R.string.net_norvito_waplesdk_wifi_signal_0, R.string.net_norvito_waplesdk_wifi_signal_1,
		R.string.net_norvito_waplesdk_wifi_signal_2, R.string.net_norvito_waplesdk_wifi_signal_3
	};

	public static synchronized void sortBySignalStrength(List<WifiNetwork> wifiList) {
		Collections.sort(wifiList, new Comparator<WifiNetwork>() {

			@Override
			public int compare(WifiNetwork lhs, WifiNetwork rhs) {
				// The arguments are swapped so the strongest signal sorts first.
				return WifiManager.compareSignalLevel(rhs.mInternalResult.level, lhs.mInternalResult.level);
			}

		});
	}

	public static synchronized int getWifiConfigurationId(WifiManager mWifiManager, String SSID) {
		try {
			if (mWifiManager.getConfiguredNetworks() == null) {
				return -1;
			}
			for (WifiConfiguration wfcon : mWifiManager.getConfiguredNetworks()) {
				if (wfcon.SSID == null) {
					continue;
				}
				String internalSsid = wfcon.SSID;
				String externalSsid = SSID;
				// Quotes are removed only when a string both starts and ends with one, so "Home"
				// in quotes matches Home. A result of -1 means no match, no list or an exception.
				if (internalSsid.startsWith("\"") && internalSsid.endsWith("\"")) {
					internalSsid = internalSsid.replaceAll("\"", "");
				}
				if (externalSsid.startsWith("\"") && externalSsid.endsWith("\"")) {
					externalSsid = externalSsid.replaceAll("\"", "");
				}
				if (internalSsid.equals(externalSsid)) {
					return wfcon.networkId;
				}
			}
		} catch (Exception e) {
			return -1;
		}
		return -1;
	}

	/**
	 * Uses the same matching as getWifiConfigurationId but returns the configuration itself, or
	 * null.
	 */
	public static synchronized WifiConfiguration getWifiConfiguration(WifiManager mWifiManager, String SSID) {
		try {
			if (mWifiManager.getConfiguredNetworks() == null) {
				return null;
			}
			for (WifiConfiguration wfcon : mWifiManager.getConfiguredNetworks()) {

				if (wfcon.SSID == null) {
					continue;
				}

				String configSSID = wfcon.SSID;
				String targetSSID = SSID;

				if (configSSID.startsWith("\"") && configSSID.endsWith("\"")) {
					configSSID = configSSID.replaceAll("\"", "");
				}
				if (targetSSID.startsWith("\"") && targetSSID.endsWith("\"")) {
					targetSSID = targetSSID.replaceAll("\"", "");
				}

				if (configSSID.equals(targetSSID)) {
					return wfcon;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	public static synchronized String convertToQuotedString(String s) {
		if (TextUtils.isEmpty(s)) {
			return "";
		}
		final int lastPos = s.length() - 1;
		// An already quoted string comes back unchanged, so Cafe becomes "Cafe" in quotes and
		// stays that way if quoted again.
		if (lastPos < 0 || (s.charAt(0) == '"' && s.charAt(lastPos) == '"')) {
			return s;
		}

		return "\"" + s + "\"";
	}

	public static synchronized void sortByWapleData(List<WifiNetwork> wifiList) {
		// Collections.sort is stable, so entries with mbWapleData come first and each group keeps
		// its earlier order, such as the signal order from sortBySignalStrength.
		Collections.sort(wifiList, new Comparator<WifiNetwork>() {

			@Override
			public int compare(WifiNetwork lhs, WifiNetwork rhs) {
				if (lhs.mbWapleData && !rhs.mbWapleData) {
					return -1;
				}

				if (!lhs.mbWapleData && rhs.mbWapleData) {
					return 1;
				}
				return 0;
			}

		});
	}

	/**
	 * Expects a list already sorted by sortByWapleData. [W1, A] becomes [header, W1, separator,
	 * A]; [W1, W2] becomes [header, W1, W2]; [A] becomes [header, dummy, separator, A]; an empty
	 * list becomes [header, dummy].
	 */
	public static synchronized void makeSeparator(Context ctx, List<WifiNetwork> wifi_list) {
		int i = 0;
		for (i = 0; i < wifi_list.size(); i++) {
			if (wifi_list.get(i).mbWapleData == false) {
				wifi_list.add(i, new WifiNetwork(null, null, null, false));
				wifi_list.get(i).mSeparatorTxt = ctx.getResources().getString(R.string.net_norvito_waplesdk_wifi_list_string);
				break;
			}
		}
		// i stays 0 when the list is empty or its first entry lacks mbWapleData, meaning no entry
		// has it.
		if (i == 0) { // FOR UI CORRECTION
			wifi_list.add(0, new WifiNetwork(null, null, null, false));
			wifi_list.get(0).mSeparatorTxt = ctx.getString(R.string.net_norvito_waplesdk_dummystring);
		}
		wifi_list.add(0, new WifiNetwork(null, null, null, false));
		wifi_list.get(0).mSeparatorTxt = ctx.getResources().getString(R.string.net_norvito_waplesdk_waple_list_string);

	}

	/**
	 * True only when the connection has a BSSID and its SSID, without quotes, matches the scan
	 * result. The supplicant state must also map to connected, or to obtaining an address with a
	 * nonzero IP already set.
	 */
	public static boolean isConnected(WifiManager mWifiManager, ScanResult our_scanResult) {
		WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
		if (connectionInfo == null || connectionInfo.getBSSID() == null) {
			return false;
		}

		String ssid = connectionInfo.getSSID();
		if (ssid == null || our_scanResult.SSID == null) {
			return false;
		}
		if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.replaceAll("\"", "");
		}
		if (!our_scanResult.SSID.equals(ssid)) {
			return false;
		}

		SupplicantState supState = connectionInfo.getSupplicantState();
		if (supState == null) {
			return false;
		}
		NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(supState);
		if (detailedState == NetworkInfo.DetailedState.CONNECTED || (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR && connectionInfo.getIpAddress() != 0)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Needs an active connected network, then makes an HTTP request with 1-second connect and read
	 * timeouts. Only a 200 response counts, and an I/O error gives false. It blocks, so it must
	 * run off the main thread, as it does in AdTracker's background task.
	 */
	public static boolean checkInternet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = manager.getActiveNetworkInfo();
		if (ni != null) {
			if (ni.isConnected()) {
				HttpURLConnection urlc = null;
				try {
					urlc = (HttpURLConnection) (new URL("http://www.google.com/")
							.openConnection());
					urlc.setRequestProperty("User-Agent", "test");
					urlc.setRequestProperty("Connection", "close");
					urlc.setConnectTimeout(1000);
					urlc.setReadTimeout(1000);
					urlc.connect();
					return (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
				} catch (IOException e) {
					Log.i("warning", "Error checking internet connection", e);
				} finally {
					if (urlc != null) urlc.disconnect();
				}
			}
		}
		return false;
	}

	public static String getIPAddress(int ipaddr) {
		// The first octet sits in the lowest byte, so 0x0100A8C0 gives 192.168.0.1. The long mask
		// keeps the top byte from turning negative.
		return String.valueOf((ipaddr & 0xff)) + "." + String.valueOf(((ipaddr & 0xff00) >> 8)) + "."
				+ String.valueOf(((ipaddr & 0xff0000) >> 16)) + "." + String.valueOf(((ipaddr & 0xff000000l) >> 24));
	}

	private static List tWifiSsids = Arrays.asList("T wifi zone", "T wifi zone secure");
	private static List ollehWifiSsids = Arrays.asList("NESPOT", "QOOKnSHOW", "QOOKnSHOWbasic", "ollehWiFi", "olleh GiGA WiFi");
	private static List uplusWifiSsids = Arrays.asList("myLGNet", "U+Zone", "U+ACN", "U+zone", "U+Net");

	public static boolean shouldWifiHiddenforView(Context mContext, String ssid) {
		// the mobile network code decides which other carriers' hotspots are hidden
		Configuration configuration = mContext.getResources().getConfiguration();
		// Each of 5, 6 and 8 hides two of the three lists and leaves the third visible; any other
		// code hides nothing.
		switch (configuration.mnc) {
		case 5:
			if (ollehWifiSsids.contains(ssid.trim())) {
				return true;
			} else if (uplusWifiSsids.contains(ssid.trim())) {
				return true;
			}
			break;
		case 6:
			if (tWifiSsids.contains(ssid.trim())) {
				return true;
			} else if (uplusWifiSsids.contains(ssid.trim())) {
				return true;
			}
			break;
		case 8:
			if (tWifiSsids.contains(ssid.trim())) {
				return true;
			} else if (ollehWifiSsids.contains(ssid.trim())) {
				return true;
			}
			break;
		default:
			return false;
		}
		return false;
	}

	/**
	 * Hides a trimmed SSID found in any of the three lists, whatever the network code.
	 */
	public static boolean shouldWifiHidden(String ssid) {
		boolean isHideWifi = false;
		if (tWifiSsids.contains(ssid.trim())) {
			isHideWifi = true;
		} else if (ollehWifiSsids.contains(ssid.trim())) {
			isHideWifi = true;
		} else if (uplusWifiSsids.contains(ssid.trim())) {
			isHideWifi = true;
		} else {
			isHideWifi = false;
		}

		return isHideWifi;
	}

	public static boolean isCaptivePortal() {
		HttpURLConnection urlConnection = null;
		boolean captivePortal = false;
		try {
			urlConnection = (HttpURLConnection) (new URL("http://clients3.google.com/generate_204")
					.openConnection());
			// With redirects off and caches unused, any response other than 204, including a
			// redirect, counts as a portal. A network error returns false.
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);
			urlConnection.setUseCaches(false);

			// Open and read the URL
			urlConnection.getInputStream();

			int responseCode = urlConnection.getResponseCode();
			captivePortal = responseCode != HttpURLConnection.HTTP_NO_CONTENT;

		} catch (IOException e) {
			return false;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return captivePortal;
	}

	/**
	 * A process-wide selection; nothing in this class clears it.
	 */
	private static WifiNetwork selectedWifi = null;

	public static void setSelectedWifi(WifiNetwork entry) {
		selectedWifi = entry;
	}

	public static WifiNetwork getSelectedWifi() {
		return selectedWifi;
	}

	/**
	 * Adds and joins a configuration for the scanned network; false when adding, joining or saving
	 * fails. For an open network, saved open networks beyond numOpenNetworksKept (counting the new
	 * one) are removed first; 0 keeps them all.
	 */
	public static boolean connectToNewNetwork(Context ctx, WifiManager wm, ScanResult sr, String password, int numOpenNetworksKept) {
		int security = ConfigSec.getScanResultSecurity(sr);
		List<WifiConfiguration> saved = wm.getConfiguredNetworks();
		if (ConfigSec.isOpenNetwork(security) && numOpenNetworksKept > 0 && saved != null) {
			int open = 0;
			for (WifiConfiguration c : saved) {
				// Counting starts at 1. With numOpenNetworksKept 2 and saved open networks A, B
				// and C, only A survives, leaving two once the new one is added.
				if ("0".equals(ConfigSec.getWifiConfigurationSecurity(c)) && ++open >= numOpenNetworksKept) {
					wm.removeNetwork(c.networkId);
				}
			}
		}
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = convertToQuotedString(sr.SSID);
		config.BSSID = sr.BSSID;
		ConfigSec.setupSecurity(config, security, password);
		int id = wm.addNetwork(config);
		// Enabling and saving run only when addNetwork returned an id. Passing true to
		// enableNetwork also disables the other networks.
		return id != -1 && wm.enableNetwork(id, true) && wm.saveConfiguration();
	}

	/**
	 * Makes one attempt and does not report its outcome; WifiConnector learns the result from
	 * Wi-Fi broadcasts.
	 */
	public static void connectWifi(Context context, ScanResult target, String password) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}

		wifiManager.disconnect();
		int id = WifiUtil.getWifiConfigurationId(wifiManager, target.SSID);
		boolean failRemove = false;
		// An existing configuration for the SSID is removed first so that the new password and
		// security apply.
		if (id != -1) {
			if (!wifiManager.removeNetwork(id)) {
				// On Marshmallow and later, a failed removal is logged and the old configuration
				// is enabled as it is, without the given password. On earlier versions the
				// configuration list is saved and a fresh configuration is still added.
				if (ApiLevel.SDK >= ApiLevel.MARSHMALLOW) {
					WifiLogger.write(context, 30);
					failRemove = true;
				} else {
					wifiManager.saveConfiguration();
				}
			}
		}

		if (failRemove) {
			wifiManager.enableNetwork(id, true);
		} else {
			WifiConfiguration config = new WifiConfiguration();
			config.SSID = WifiUtil.convertToQuotedString(target.SSID);
			config.BSSID = target.BSSID;

			ConfigSec.setupSecurity(config, ConfigSec.getScanResultSecurity(target), password);

			int networkId = wifiManager.addNetwork(config);

			if (networkId != -1) {
				// The configuration is saved only when enabling succeeds.
				if (wifiManager.enableNetwork(networkId, true)) {
					wifiManager.saveConfiguration();
				}
			}
		}
	}
}
