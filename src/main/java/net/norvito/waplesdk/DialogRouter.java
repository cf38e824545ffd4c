package net.norvito.waplesdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import net.norvito.waple.R;

public class DialogRouter
{
    private static boolean isAdhoc(ScanResult sr)
    {
        if (sr.capabilities.contains("IBSS"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static void showDlgFragment(Context context, DialogCallback callback, android.support.v4.app.FragmentTransaction fragmentManager,
                                       WifiNetwork network)
    {
        WifiManager wifiManager;
        String[] encryptedApKeys;

        if (isAdhoc(network.mInternalResult))
        {
            String unsupported;

            unsupported = context.getString(R.string.net_norvito_waplesdk_adhoc_not_supported_yet);
            ToastHelper.getInstance(context).showToast(unsupported);
            return;
        }

        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        encryptedApKeys = WapleDataStore.getExactDataFromDB(context, network.mInternalResult.BSSID);

        // 이미 연결된 AP를 다시 누를 때
        if (WifiUtil.isConnected(wifiManager, network.mInternalResult)
                && WapleDataStore.isExistsDB(context, network.mInternalResult.BSSID))
        {
            showCurrentDlg(fragmentManager);
        }
        // 저장된 키가 있는 AP이거나 오픈AP거나
        else if ((encryptedApKeys.length > 0 && encryptedApKeys[0] != null
                && !encryptedApKeys[0].equalsIgnoreCase("null"))
                || WifiUtil.ConfigSec.isOpenNetwork(WifiUtil.ConfigSec.getScanResultSecurity(network.mInternalResult)))
        {
            showKnownOrOpenDlg(callback, fragmentManager);
        }
        else
        {
            showNewOrFailDlg(callback, fragmentManager);
        }
    }

    public static void showNewOrFailDlg(DialogCallback callback, android.support.v4.app.FragmentTransaction fragmentManager)
    {
        final WifiPasswordDialog dlg;
        dlg = WifiPasswordDialog.getInstance(callback);
        dlg.show(fragmentManager, "");
    }

    public static void showKnownOrOpenDlg(DialogCallback callback, android.support.v4.app.FragmentTransaction fragmentManager)
    {
        final WifiConnectDialog dlg;

        dlg = WifiConnectDialog.getInstance(callback);
        dlg.show(fragmentManager, "");
    }

    public static void showCurrentDlg(android.support.v4.app.FragmentTransaction fragmentManager)
    {
        final CurrentWifiDialog dlg;

        dlg = CurrentWifiDialog.getInstance();
        dlg.show(fragmentManager, "");
    }
}
