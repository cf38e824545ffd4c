/*
 * Turns an alarm broadcast into a notification about a place. onReceive copies the message, title,
 * thumbnail, link and place details out of the intent, then asks the shared Volley image loader
 * for the thumbnail. The listener's onResponse picks what a tap opens and posts the notification
 * through NotificationHelper, so no notification appears until the loader calls back.
 */
package net.norvito.waplesdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.model.LatLng;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final String message = intent.getStringExtra("message");
        final String title = intent.getStringExtra("title");
        final String thumb = intent.getStringExtra("thumb");
        final String url = intent.getStringExtra("url");
        // idx falls back to 0 when the extra is missing, and is passed on as the string extra
        // "id".
        final int idx = intent.getIntExtra("idx", 0);
        final String name = intent.getStringExtra("name");
        final String address = intent.getStringExtra("address");
        final String introduce = intent.getStringExtra("introduce");
        final String phone = intent.getStringExtra("phone");
        final LatLng location = intent.getParcelableExtra("location");

        // The notification is posted from this image callback. Volley calls it at once, without the
        // bitmap unless it is cached, and again once the thumbnail has loaded; a failed load leaves
        // the notification without its picture.
        RequestManager.getImageLoader().get(thumb, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                PendingIntent pendingIntent;
                // In private mode a tap opens the detail screen, which is looked up by class name
                // at run time, with its parent activities placed beneath it on the back stack;
                // otherwise the tap target comes from WapleSdkManager.
                if (WapleSDKJniManager.isPrivateMode(context)) {
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);


                    try {
                        stackBuilder.addParentStack(Class.forName("net.norvito.waple.DetailActivity"));

                        Intent intent = new Intent(context, Class.forName("net.norvito.waple.DetailActivity"));
                        intent.putExtra("id", "" + idx);
                        intent.putExtra("position", location);
                        intent.putExtra("name", name);
                        intent.putExtra("address", address);
                        intent.putExtra("tel", phone);
                        intent.putExtra("calltype", WapleSdkConstants.WAPLE_TIMEAD_ID);

                        intent.putExtra("introduce", introduce);
                        intent.putExtra("url", url);
                        stackBuilder.addNextIntent(intent);
                    } catch (ClassNotFoundException e) {
                    }


                    // Request code 9866 with FLAG_CANCEL_CURRENT cancels any earlier pending
                    // intent under that code, so a tap always carries the extras of the latest
                    // alarm rather than an older one.
                    pendingIntent = stackBuilder.getPendingIntent(9866,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                } else
                    pendingIntent = WapleSdkManager.getInstance().getTargetPendingIntent(context);

                NotificationHelper helper = NotificationHelper.getInstance(context);
                helper.setBigPicture(response.getBitmap());
                helper.setBigNotiTitle(title);
                helper.setSummaryDesc(message);
                // Only the default sound is requested; default vibration and lights are not part
                // of these defaults.
                helper.setDefaults(Notification.DEFAULT_SOUND);
                helper.setPendingIntent(pendingIntent);
                helper.notify(title, message);
            }

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });


    }


}
