// Stand-in for the ShallWeAd BnA SDK's Logger: writes to the Android log.
package com.shallwead.bna.util;

import android.util.Log;

public class Logger {
    public static void e(String msg) {
        Log.e("BnA", msg);
    }
}
