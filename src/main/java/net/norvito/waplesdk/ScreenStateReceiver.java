/*
 * Starts WapleServiceEx when a broadcast arrives, unless it is already scheduled or running.
 */
package net.norvito.waplesdk;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenStateReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, WapleServiceEx.class);


        // FLAG_NO_CREATE only looks up an existing service PendingIntent with request code 5310
        // and a matching intent; non-null means one is already registered, so nothing is started.
        if (PendingIntent.getService(context, 5310, serviceIntent, PendingIntent.FLAG_NO_CREATE) != null)
            return;

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A running service whose class name matches also stops the start, so a second start
        // request is not sent.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (WapleServiceEx.class.getName().equals(service.service.getClassName())) {
                return;
            }
        }

        context.getApplicationContext().startService(serviceIntent);
    }
}
