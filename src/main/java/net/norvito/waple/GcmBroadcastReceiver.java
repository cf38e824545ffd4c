/*
 * Routes each received broadcast by a single test: an intent with a push_type extra goes to
 * PushNotificationHandler, and every other intent goes to GcmMsgProcessor, both with the same
 * context and intent.
 */
package net.norvito.waple;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GCM push messages (com.google.android.c2dm.intent.RECEIVE): the app's own pushes carry
 * push_type and become its notification, the rest are ad pushes.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("push_type")) PushNotificationHandler.handlemessage(context, intent);
        else GcmMsgProcessor.handlemessage(context, intent);
    }
}
