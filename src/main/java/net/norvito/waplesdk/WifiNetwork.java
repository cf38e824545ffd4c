/*
 * Serializable holder for one Wi-Fi scan result plus flags for open security, known data,
 * connection state and whether it wraps a real scan result.
 */
package net.norvito.waplesdk;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.io.Serializable;

public class WifiNetwork implements Serializable {
    public ScanResult mInternalResult;
    public boolean mbOpen = false;
    public boolean mbWapleData = false;
    public boolean mbConnected = false;
    public String mSeparatorTxt;
    public boolean mbReal = true;
    public NetworkInfo.DetailedState mTrackingStatus = null;

    public WifiNetwork() {
    }

    public WifiNetwork(Context context, WifiManager wifiManager, ScanResult result, boolean bConnected) {
        // Any null argument yields a placeholder with mbReal false and no scan result.
        if (context == null || wifiManager == null || result == null) {
            mbReal = false;
            return;
        }

        mInternalResult = result;
        if (WifiUtil.ConfigSec.isOpenNetwork(WifiUtil.ConfigSec.getScanResultSecurity(mInternalResult))) {
            mbOpen = true;
        }

        String[] wapleData = WapleDataStore.getExactDataFromDB(context, mInternalResult.BSSID);
        // Known data means a first stored entry that is neither null nor the text null, compared
        // case-insensitively. Open networks count regardless, so a first entry of null text still
        // sets the flag when open.
        if ((wapleData.length > 0 && wapleData[0] != null && wapleData[0].equalsIgnoreCase("null") == false) || mbOpen) {
            mbWapleData = true;
        }

        mbConnected = bConnected;
    }
}
