// Stand-in for the Facebook SDK's FacebookSdk: keeps the application context; nothing is sent anywhere.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context context;

    public static void sdkInitialize(Context c) {
        context = c.getApplicationContext();
    }

    public static boolean isInitialized() {
        return context != null;
    }
}
