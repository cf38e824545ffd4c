// Stand-in for the Kakao SDK's Logger: writes to the Android log.
package com.kakao.util.helper.log;

import android.util.Log;

public class Logger {
    public static void e(Throwable t) {
        Log.e("Kakao", String.valueOf(t.getMessage()), t);
    }
}
