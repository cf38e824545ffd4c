/*
 * Runs on the main looper and forwards each message's what code to
 * AccountActivity.sendExtraCoinEvent as the event type.
 */
package net.norvito.waple;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ActionHandler extends Handler {
    final AccountActivity activity;

    ActionHandler(AccountActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        activity.sendExtraCoinEvent(msg.what);
    }
}
