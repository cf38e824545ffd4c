/*
 * Sets up each account and settings test so the app starts as it would after a successful launch.
 * setUp starts the in-process backend and fetches the server's public key over HTTP, then installs
 * it. It registers one fixed user key on both the server and the device, opens the database and
 * empties the local account row. Helpers let subclasses seed a signed-in Kakao account, open a
 * screen through the main menu, and pump the main looper until asynchronous server replies arrive.
 * setUp must run before any helper that talks to the server, and tearDown clears both sign-in
 * sources so no account carries into the next test.
 */
package net.norvito.waple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.plus.Plus;
import com.kakao.auth.Session;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import net.norvito.waplesdk.SharedPrefs;
import net.norvito.waplesdk.UserKeyHolder;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.WapleDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Base of the account and settings tests: the device as SplashActivity leaves it (server key, user key, tables), HTTP, waiting. */
abstract class AccountSetup {
    /**
     * Fixed user key known to both the backend's users table and SP_USERKEY. Server requests made
     * under it find a user, and signedIn and the tests look that user up by this key.
     */
    static final String KEY = "0123456789abcdef0123456789abcdef";
    Context c;

    @Before
    public void setUp() throws Exception {
        backend.WapleServer.start();
        c = RuntimeEnvironment.getApplication();
        // Real HTTP to the backend that was just started; the JSON carries the strings "m" and "e"
        // that setPublicKey takes.
        JSONObject k = new JSONObject(get(c.getString(R.string.waple_server_url) + "auth/server"));
        WapleCrypto.setPublicKey(k.getString("m"), k.getString("e"));
        // The user gets an empty record on the server before the device stores the same key;
        // signedIn later adds a userid to this record.
        backend.Store.users().put(KEY, new JSONObject());
        SharedPrefs.putStringSharedPreference(c, "SP_USERKEY", KEY);
        UserKeyHolder.syncUserkey(c);
        SharedPrefs.putStringSharedPreference(c, "SP_STAMP_LANGUAGE", "kr");
        WapleDatabase.getInstance(c);
        WapleDatabase.updateTable();
        // Removes any stored account, so a test starts logged out unless it calls signedIn.
        AccountDao.getInstance().delete(c);
    }

    @After
    public void tearDown() {
        // Both sign-in sources are reset, so a profile set by one test is never seen by the next
        // one.
        Session.setLocalAccount(null);
        Plus.setAccount(null, null, null);
        backend.WapleServer.stop();
    }

    /** A Kakao user already signed in: the server's account and the app's WAPLE_ACC row. */
    static JSONObject signedIn(Context c, int coins) throws Exception {
        // Returns this live server object, so tests can add rewards before the app reads it and
        // check coins after the app changes it. For example, signedIn(c, 250) makes the account
        // screen show "250".
        JSONObject acc = new JSONObject().put("type", 0).put("coins", coins).put("rewards", new JSONArray());
        // Replaces the whole accounts object, so account 1001 is the only one on the server.
        backend.Store.data.put("accounts", new JSONObject().put("1001", acc));
        backend.Store.users().getJSONObject(KEY).put("userid", "1001");
        AccountDao.AccountInfo info = new AccountDao.AccountInfo();
        info.name = "Kim";
        info.accountId = "1001";
        info.profileUrl = "";
        AccountDao.getInstance().setAccount(c, info);
        SharedPrefs.putStringSharedPreference(c, "SP_WAPLE_LOGIN", "KA");
        return acc;
    }

    /** The screen that the main screen's menu item opens. */
    static <T extends Activity> T fromMenu(int item, Class<T> screen) {
        // Only create() runs here, which is enough for the menu click to start the next screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        shadowOf(main).clickMenuItem(item);
        Intent opened = shadowOf(main).getNextStartedActivity();
        // Fails the test if the menu item opened a different screen than expected.
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        // The screen is built from the intent it was started with, so any extras MainActivity put
        // there reach it.
        return Robolectric.buildActivity(screen, opened).setup().get();
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // body; an empty body makes Scanner throw NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Runs the main looper (and the clock) until done holds, at most 10 s. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Each round advances the looper's clock by 100 ms and also sleeps 100 ms of real time, so
        // HTTP threads can answer. The limit is 100 rounds, about 10 s.
        for (int i = 0; i < 100 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // The condition is checked once more after the loop, so a state reached in the last round
        // still passes.
        if (!done.call()) throw new AssertionError("timed out");
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /** The first view under root showing text. */
    static View withText(View root, String text) {
        // A depth-first, pre-order search; contentEquals compares the characters of any
        // CharSequence. It returns null when no view matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
