/*
 * Receives Wi-Fi state broadcasts and logs the name of the new state; it changes nothing else.
 */
package net.norvito.waple;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WapleWiFiMonitor extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
    	// A missing extra reads as WIFI_STATE_UNKNOWN, which, like any unlisted value, matches no
    	// case and is logged as none.
    	int iState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
    	String sMsg = "none";
    	
    	switch (iState) {
        case WifiManager.WIFI_STATE_DISABLED:
            sMsg = "WIFI_STATE_DISABLED";
            break;
        case WifiManager.WIFI_STATE_ENABLED:
            sMsg = "WIFI_STATE_ENABLED";
            break;
        case WifiManager.WIFI_STATE_DISABLING:
            sMsg = "WIFI_STAE_DISABLING";
            break;
        case WifiManager.WIFI_STATE_ENABLING:
            sMsg = "WIFI_STATE_ENABLING";
            break;
    	}
    	
    	Log.d("Moim Wifi", sMsg);
	}

}
