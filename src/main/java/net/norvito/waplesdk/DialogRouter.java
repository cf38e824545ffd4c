/*
 * Chooses which dialog to show when a scanned network is picked. Ad-hoc networks are turned away
 * with a toast. Otherwise the stored keys for the BSSID are looked up. A network that is both
 * connected and stored gets the current-connection dialog. One with a usable first stored key, or
 * with open security, gets the connect dialog, and any other network gets the password dialog.
 * Each show method gets its dialog from getInstance and shows it on the caller's transaction with
 * an empty tag.
 */
package net.norvito.waplesdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import net.norvito.waple.R;

public class DialogRouter
{
    /**
     * A network counts as ad-hoc when its capabilities string contains "IBSS".
     */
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

    public static void showDlgFragment(Context context, DialogCallback callback, android.support.v4.app.FragmentTransaction transaction,
                                       WifiNetwork network)
    {
        WifiManager wifiManager;
        String[] apKeys;

        // This check runs before any store lookup, so ad-hoc networks never query or fill the
        // cache.
        if (isAdhoc(network.mInternalResult))
        {
            String unsupported;

            unsupported = context.getString(R.string.net_norvito_waplesdk_adhoc_not_supported_yet);
            ToastHelper.getInstance(context).showToast(unsupported);
            return;
        }

        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // The result has one entry per stored row, with null wherever a row's key was empty. The
        // lookup also fills the store's cache, so the isExistsDB call below does not query again.
        apKeys = WapleDataStore.getExactDataFromDB(context, network.mInternalResult.BSSID);

        // 이미 연결된 AP를 다시 누를 때
        if (WifiUtil.isConnected(wifiManager, network.mInternalResult)
                && WapleDataStore.isExistsDB(context, network.mInternalResult.BSSID))
        {
            // Both conditions are needed: a connected network with no stored rows falls through to
            // the key and open checks instead.
            showCurrentDlg(transaction);
        }
        // 저장된 키가 있는 AP이거나 오픈AP거나
        else if ((apKeys.length > 0 && apKeys[0] != null
                && !apKeys[0].equalsIgnoreCase("null"))
                || WifiUtil.ConfigSec.isOpenNetwork(WifiUtil.ConfigSec.getScanResultSecurity(network.mInternalResult)))
        {
            // Only the first stored entry is tested. A BSSID whose first row has no key, or the
            // literal "null", still gets the password dialog unless its security reads as open.
            showKnownOrOpenDlg(callback, transaction);
        }
        else
        {
            showNewOrFailDlg(callback, transaction);
        }
    }

    public static void showNewOrFailDlg(DialogCallback callback, android.support.v4.app.FragmentTransaction transaction)
    {
        final WifiPasswordDialog dlg;
        dlg = WifiPasswordDialog.getInstance(callback);
        dlg.show(transaction, "");
    }

    public static void showKnownOrOpenDlg(DialogCallback callback, android.support.v4.app.FragmentTransaction transaction)
    {
        final WifiConnectDialog dlg;

        dlg = WifiConnectDialog.getInstance(callback);
        dlg.show(transaction, "");
    }

    public static void showCurrentDlg(android.support.v4.app.FragmentTransaction transaction)
    {
        final CurrentWifiDialog dlg;

        dlg = CurrentWifiDialog.getInstance();
        dlg.show(transaction, "");
    }
}
