// Stand-in for the ShallWeAd BnA ad SDK: holds the current ad push, the carrier name and the installed-app check.
package com.shallwead.bna;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.shallwead.bna.object.AdGcmMsg;

public class BnA {
    public static AdGcmMsg gcmMsg;
    public String TelecomServiceName;

    public BnA(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        TelecomServiceName = tm == null ? "" : String.valueOf(tm.getNetworkOperatorName());
    }

    public static boolean isInstall(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
