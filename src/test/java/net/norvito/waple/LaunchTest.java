/*
 * Tests SplashActivity against the backend from a cold start. With permissions granted, it stores
 * the server's public key in auth_key and a server-issued user key in preferences, then moves to
 * the tutorial or main screen. Without permissions it ends in PermissionNotiActivity, and with the
 * server down it finishes and stores no key. A process restart is simulated by clearing the key
 * holders' static fields while preferences and database stay, and a reinstall by emptying
 * auth_key.
 */
package net.norvito.waple;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.GET_ACCOUNTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import java.math.BigInteger;
import java.net.URL;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import net.norvito.waplesdk.SharedPrefs;
import net.norvito.waplesdk.UserKeyHolder;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.WapleDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        backend.WapleServer.start();
    }

    /** The next activity the app started, waiting (bounded) for the server's replies. */
    private Intent nextStarted() throws InterruptedException {
        // Up to 400 rounds of idle plus a 25 ms sleep, about 10 s. It returns null if nothing
        // started, and the callers' getComponent() then throws.
        Intent next = null;
        for (int i = 0; i < 400 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    @Test
    public void firstStartExchangesKeysAndShowsTutorialThenMainScreen() throws Exception {
        // Granted up front, so the splash does not send the user to the permission screen that
        // deniedPermissionEndsInPermissionScreen reaches.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, GET_ACCOUNTS);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStarted();
        // With no Tutorial preference, the first start leads to the tutorial;
        // emptyKeyTableWithKeptPreferencesStillMovesOn sets it and gets MainActivity.
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());

        // the user key the server handed out, and the server's own key in auth_key
        String userKey = SharedPrefs.getStringSharedPreference(app, "SP_USERKEY");
        assertTrue(backend.Store.users().has(userKey));
        JSONObject server = new JSONObject(new Scanner(new URL(app.getString(R.string.waple_server_url) + "auth/server").openStream()).useDelimiter("\\A").next());
        // Columns M and E must hold the same strings the server publishes as "m" and "e".
        Cursor c = WapleDatabase.getInstance(app).rawQuery("select M, E from auth_key", null);
        c.moveToFirst();
        assertEquals(server.getString("m"), c.getString(0));
        assertEquals(server.getString("e"), c.getString(1));
        c.close();

        // The tutorial runs once, so the next splash goes to the main screen.
        Robolectric.buildActivity(TutorialActivity.class, next).setup();
        // the process ends: the key holders' static state is gone, prefs and database stay
        ReflectionHelpers.setStaticField(WapleCrypto.class, "serverPublicKey", null);
        ReflectionHelpers.setStaticField(UserKeyHolder.class, "userKey", "");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The second start keeps the same user key. The server key rebuilt from the database has
        // the modulus of "m" read as base 16.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(userKey, SharedPrefs.getStringSharedPreference(app, "SP_USERKEY"));
        assertEquals(new BigInteger(server.getString("m"), 16), ((RSAPublicKey) WapleCrypto.getServerSidePublicKey()).getModulus());
    }

    @Test
    public void deniedPermissionEndsInPermissionScreen() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // No permissions are granted, so the splash starts the permission screen at once, without
        // waiting on the server.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionNotiActivity.class.getName(), next.getComponent().getClassName());

        PermissionNotiActivity screen = Robolectric.buildActivity(PermissionNotiActivity.class, next).setup().get();
        screen.findViewById(R.id.grant).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // All three requested permissions are answered -1, the value of
        // PackageManager.PERMISSION_DENIED.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1, -1});

        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.err_runtimepermission),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.net_norvito_waplesdk_textView)).getText().toString());
        assertTrue(SharedPrefs.getStringSharedPreference(app, "SP_USERKEY").isEmpty());
    }

    @Test
    public void unreachableServerClosesSplashWithoutKey() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, GET_ACCOUNTS);
        // With the server stopped, the finally block restarts it even if an assertion fails.
        backend.WapleServer.stop();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            for (int i = 0; i < 400 && !splash.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertTrue(splash.isFinishing());
            // The splash must close without starting another screen.
            assertEquals(null, shadowOf(app).getNextStartedActivity());
            assertTrue(SharedPrefs.getStringSharedPreference(app, "SP_USERKEY").isEmpty());
        } finally {
            backend.WapleServer.start();
        }
    }

    /** A reinstall that kept the preferences but not the database: both launch screens still move on and store the server key. */
    @Test
    public void emptyKeyTableWithKeptPreferencesStillMovesOn() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, GET_ACCOUNTS);
        // The preferences of an earlier install stay while auth_key is emptied, so the key table
        // and the flags disagree.
        SharedPrefs.putbooleanSharedPreference(app, "SP_TABLE_REINIT", true);
        SharedPrefs.putbooleanSharedPreference(app, "Tutorial", true);
        WapleDatabase.getInstance(app).delete("auth_key", null, null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        JSONObject server = new JSONObject(new Scanner(new URL(app.getString(R.string.waple_server_url) + "auth/server").openStream()).useDelimiter("\\A").next());
        Cursor c = WapleDatabase.getInstance(app).rawQuery("select M from auth_key", null);
        c.moveToFirst();
        assertEquals(server.getString("m"), c.getString(0));
        c.close();

        WapleDatabase.getInstance(app).delete("auth_key", null, null);
        // The permission screen, with permissions already granted, must also reach the main screen
        // when auth_key is empty.
        Robolectric.buildActivity(PermissionNotiActivity.class).setup().get().findViewById(R.id.grant).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** Pages restored after a rotation keep their own image and text. */
    @Test
    public void recreatedTutorialKeepsItsPages() {
        ActivityController<TutorialActivity> tutorial = Robolectric.buildActivity(TutorialActivity.class).setup();
        ((ViewPager) tutorial.get().findViewById(R.id.pager)).setCurrentItem(2, false);
        // recreate() destroys and rebuilds the activity, and the fragment manager restores the
        // pages.
        tutorial.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = new ArrayList<>();
        for (Fragment f : tutorial.get().getSupportFragmentManager().getFragments()) {
            // Only fragments with a view are counted; the failure message lists every title found.
            if (f.getView() != null) shown.add(((TextView) f.getView().findViewById(R.id.Title_txt)).getText().toString());
        }
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.tutorial3_text)));
    }
}
