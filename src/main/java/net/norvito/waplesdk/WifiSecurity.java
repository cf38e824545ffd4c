/*
 * Converts between Wi-Fi security codes and platform Wi-Fi data: 0 for none, 1 for WEP, 2 for
 * WPA-PSK and 3 for EAP. A code is read from a scan result's capabilities text or from a saved
 * configuration. setupSecurity writes a configuration's key management, auth algorithms and key
 * for a given code and password.
 */
package net.norvito.waplesdk;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

public class WifiSecurity {

    /**
     * PSK is checked before EAP, and a WEP key only after both, so a configuration that allows PSK
     * and EAP counts as 2. A null configuration gives 0.
     */
    private static int getConfigurationSecurity(WifiConfiguration wifiConfig) {
        if (wifiConfig == null) {
            return 0;
        }

        if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
            return 2;
        }

        if (wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                || wifiConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            return 3;
        }
        return (wifiConfig.wepKeys[0] != null) ? 1 : 0;
    }

    /**
     * Because of this test order, capabilities naming both PSK and EAP give 2. A null string, or
     * one with none of the three, gives 0.
     */
    private static int getScanResultSecurityType(ScanResult result) {
        if (result.capabilities == null)
            return 0;
        if (result.capabilities.contains("WEP")) {
            return 1;
        }
        if (result.capabilities.contains("PSK"))
            return 2;
        if (result.capabilities.contains("EAP")) {
            return 3;
        }
        return 0;
    }

    /**
     * Returns the code as text, so an open network comes back as "0", the value WifiUtil compares
     * against.
     */
    public String getWifiConfigurationSecurity(WifiConfiguration wifiConfig) {
        return String.valueOf(getConfigurationSecurity(wifiConfig));
    }

    public int getScanResultSecurity(ScanResult scanResult) {
        return getScanResultSecurityType(scanResult);
    }

    public void setupSecurity(WifiConfiguration config, int security, String password) {
        // Clearing every bit set first keeps settings from an earlier use of the config from
        // mixing with the new code.
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();

        final int length = (password == null) ? 0 : password.length();
        // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
        switch (security) {
            case 0: /* None */
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case 1: /* WEP */
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);

                if (length != 0) {
                    boolean isHex = false;

                    // A hex key of 10, 26 or 58 digits is stored raw. Anything else is quoted as
                    // ASCII, so abc12 becomes "abc12".
                    if ((length == 10 || length == 26 || length == 58) &&
                            password.matches("[0-9A-Fa-f]*")) {
                        isHex = true;
                    }

                    if (isHex) {
                        config.wepKeys[0] = password;
                    } else {
                        config.wepKeys[0] = '"' + password + '"';
                    }
                }
                break;

            // WPA PSK (Personal)
            case 2:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

                if (length != 0) {
                    // Exactly 64 hex digits is treated as a raw key, and any other password is
                    // quoted as a passphrase. An empty or null password leaves the key unset, here
                    // and for WEP.
                    if (password.matches("[0-9A-Fa-f]{64}")) {
                        config.preSharedKey = password;
                    } else {
                        config.preSharedKey = '"' + password + '"';
                    }
                }
                break;
            // Only key management is set; no EAP identity or credentials are filled in.
            case 3:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
                break;
            default:
                break;
        }
    }

    public boolean isOpenNetwork(int security) {
        return security == 0;
    }
}
