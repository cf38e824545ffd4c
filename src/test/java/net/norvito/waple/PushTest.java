/*
 * Delivers GCM messages to the app through the same broadcast Play services sends, and checks the
 * notifications posted and what opening them does. push builds and sends the message, runs the
 * main looper and returns the first notification. opened polls Store's push.opened record until
 * the server has logged an open for a push index. The app's own pushes carry push_type and
 * push_idx, and mode chooses the target: 0 opens NotiHandleActivity with a link, 2 a shop's
 * DetailActivity. Messages keyed pushIDX go to the ad SDK's GCM_Utils and post no notification.
 */
package net.norvito.waple;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.shallwead.bna.util.gcm.GCM_Utils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Opens are reported to this server, so it runs for every test.
        backend.WapleServer.start();
    }

    /** Broadcasts a GCM message as Play services delivers it and returns the notification it gave. */
    private Notification push(String... extras) {
        Intent msg = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        // Extras come as key, value pairs; an odd count leaves the last key without a value and
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) msg.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(msg);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // null when nothing was posted, which adPushGoesToTheAdSdk expects.
        return shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0);
    }

    private int opened(String pushIdx) throws Exception {
        JSONObject opened = backend.Store.data.getJSONObject("push").getJSONObject("opened");
        // Waits up to 200 rounds of 25 ms, about five seconds, for the server to log the open.
        for (int i = 0; i < 200 && !opened.has(pushIdx); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The count stored for the index, or 0 if no open was ever logged.
        return opened.optInt(pushIdx);
    }

    @Test
    public void linkPushNotifiesAndOpeningItIsReported() throws Exception {
        Notification n = push("push_type", "1", "push_idx", "901", "title", "Weekend offer", "content", "Free Wi-Fi at the market",
                "mode", "0", "mode_content", "http://127.0.0.1:18080/pages/event");
        assertEquals("Weekend offer", shadowOf(n).getContentTitle().toString());

        // The PendingIntent keeps the intent it will start; starting NotiHandleActivity with it is
        // what reports the open.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotiHandleActivity.class.getName(), open.getComponent().getClassName());
        Robolectric.buildActivity(NotiHandleActivity.class, open).setup();
        assertEquals(1, opened("901"));
    }

    @Test
    public void shopPushOpensDetailWhichReportsIt() throws Exception {
        Notification n = push("push_type", "1", "push_idx", "902", "title", "Bean Cafe", "content", "Two drinks for one",
                "mode", "2", "mode_content", "7", "name", "Bean Cafe", "address", "12 Market St", "introduce", "Coffee",
                "phone", "02-555-0101", "lat", "37.5665", "lng", "126.978");

        // The PendingIntent holds a stack of intents, and the last one is the screen on top, here
        // the shop detail.
        Intent open = shadowOf(n.contentIntent).getSavedIntents()[shadowOf(n.contentIntent).getSavedIntents().length - 1];
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        // calltype 5 is the same value ShopTest gives a detail started with a push_idx.
        assertEquals(5, open.getIntExtra("calltype", 0));
        Robolectric.buildActivity(DetailActivity.class, open).setup();
        assertEquals(1, opened("902"));
    }

    /** A push whose image can't be loaded is still shown, without the picture. */
    @Test
    public void pushWithUnloadableImageStillNotifies() throws Exception {
        push("push_type", "1", "push_idx", "903", "title", "Weekend offer", "content", "Free Wi-Fi at the market",
                "mode", "0", "mode_content", "http://127.0.0.1:18080/pages/event", "img", "http://127.0.0.1:18080/no-such-image.png");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This notification may come later than the one push returned, after the failed image
        // load, so it is polled for up to about five seconds.
        for (int i = 0; i < 200 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertEquals("Weekend offer", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());
    }

    @Test
    public void adPushGoesToTheAdSdk() {
        // SHOWN is static and outlives each test, so it is emptied before the push.
        GCM_Utils.SHOWN.clear();
        assertEquals(null, push("pushIDX", "55", "title", "Game", "content", "Play now", "linkType", "MK", "pkg", "com.example.game"));
        assertEquals("55", GCM_Utils.SHOWN.get(0).getPushIDX());
    }
}
