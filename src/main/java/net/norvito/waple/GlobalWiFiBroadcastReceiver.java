/*
 * Cancels a pending alarm aimed at the SDK AlarmReceiver when a Wi-Fi network state broadcast
 * reports the connection as disconnected. Other actions and other detailed states do nothing.
 */
package net.norvito.waple;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import net.norvito.waplesdk.AlarmReceiver;

public class GlobalWiFiBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:

                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (info != null) {
                    switch (info.getDetailedState()) {
                        case DISCONNECTED:
                            // cancel the pending alarm once Wi-Fi is disconnected
                            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                            // FLAG_NO_CREATE returns the existing PendingIntent or null and never
                            // creates one; it matches only a PendingIntent made with request code
                            // 9866 and an equal AlarmReceiver intent.
                            PendingIntent pIntent = PendingIntent.getBroadcast(context, 9866, alarmIntent, PendingIntent.FLAG_NO_CREATE);
                            if(pIntent != null) {
                                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                alarmManager.cancel(pIntent);
                                // Cancelling the PendingIntent as well makes later FLAG_NO_CREATE
                                // lookups return null, so a second disconnect finds nothing to
                                // cancel.
                                pIntent.cancel();
                            }
                            break;
                    }
                }

                break;
        }
    }
}
