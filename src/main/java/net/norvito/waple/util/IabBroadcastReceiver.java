package net.norvito.waple.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for in-app billing. Used to detect when the Google Play service, with which we interface,
 * sends us messages about purchases.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface BroadcastListener {
        public void receivedBroadcast ();
    }

    public static final String ACTION = "com.android.vending.billing.PURCHASES_UPDATED";
    private final BroadcastListener listener;

    public IabBroadcastReceiver (BroadcastListener listener) {
        this.listener=listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener is allowed and makes the broadcast a no-op. The intent is not read;
        // listeners only learn that an update arrived.
        if (null!=listener)
            listener.receivedBroadcast();
    }
}
