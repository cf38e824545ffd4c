/*
 * Wraps one Wi-Fi scan result with the flags a list needs to draw it: security type as text,
 * whether it is open, whether it counts as known, and whether it is connected. If the context,
 * Wi-Fi manager or result is null, the object becomes a separator instead, with mbReal false and
 * the rest at defaults.
 */
package net.norvito.waple;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import net.norvito.waplesdk.WifiUtil;

public class ScanData
{
	public ScanResult mInternalResult = null;
	public String mSecurity = null;
	public String mSeparatorTxt;
	public boolean mbOpen = false;
	public boolean mbWapleData = false;
	public boolean mbConnected = false;
	public boolean mbReal = true; //false 일 경우... separator

	public NetworkInfo.DetailedState mTrackingStatus = null;

	public ScanData(final Context con, final WifiManager wm, final ScanResult result, boolean connected)
	{
		if(con != null && wm != null && result != null)
		{
			mInternalResult = result;
			mSecurity = String.valueOf(WifiUtil.ConfigSec.getScanResultSecurity(mInternalResult));
			if(WifiUtil.ConfigSec.isOpenNetwork(WifiUtil.ConfigSec.getScanResultSecurity(result)))
			{
				mbOpen = true;
			}

			// waple data 여부를 미리 체크한다.
			if(WapleDataFactory.getExactDataFromDB(con, mInternalResult.BSSID).length > 0 || mbOpen){
				// An open network counts as known even with no stored record for its BSSID.
				mbWapleData = true;
			}

			mbConnected = connected;
		}
		else
		{
			mbReal = false;
		}
	}
}
