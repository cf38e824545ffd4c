/*
 * Records the SSIDs the user connects to and later removes their saved Wi-Fi configurations. The
 * network that is currently connected is always kept.
 */
package net.norvito.waplesdk;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class HistoryManager {
    /**
     * Takes no Context because putHistory writes through WapleDatabase without one. Each entry
     * stores the SSID with today's date only.
     */
    public static void writeHistory(String SSID)
    {
        WapleDataStore.putHistory(SSID);
    }

    public static void deleteHistory(Context context)
    {
        String[] history;
        WifiManager wifiManager;
        WifiInfo currentWifiInfo;
        String currentSsid;
        int networkId;

        history = WapleDataStore.getHistory(context);
        // When there is no history, return early without touching WifiManager.
        if (0 == history.length)
        {
            return;
        }

        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        currentWifiInfo = wifiManager.getConnectionInfo();
        currentSsid = currentWifiInfo.getSSID();
        // A null SSID becomes "" so that the equals comparisons below cannot throw.
        if (null == currentSsid)
        {
            currentSsid = "";
        }
        // getSSID returns a quoted name for readable SSIDs, so the quotes are stripped to match
        // the unquoted names stored by putHistory.
        if (currentSsid.startsWith("\"") && currentSsid.endsWith("\""))
        {
            currentSsid = currentSsid.replaceAll("\"", "");
        }

        for (int i = 0; i < history.length; i++)
        {
            if (!currentSsid.equals(history[i]))
            {
                networkId = WifiUtil.getWifiConfigurationId(wifiManager, history[i]);

                if (-1 != networkId)
                {
                    wifiManager.removeNetwork(networkId);
                    // The configuration is saved after each single removal, not once at the end.
                    wifiManager.saveConfiguration();
                }
            }
        }
    }
}
