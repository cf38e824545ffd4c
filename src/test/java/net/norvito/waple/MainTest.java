/*
 * Tests MainActivity on a later start, when the user key is stored in preferences but not yet
 * loaded. It checks the three tabs, the five menu screens and the push id reaching the server with
 * that key. It also checks that a push id whose post failed is not stored and is sent again later.
 * Static state in UserKeyHolder and GcmRegistrar is reset first, so registration runs anew in each
 * test.
 */
package net.norvito.waple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import net.norvito.waplesdk.SharedPrefs;
import net.norvito.waplesdk.UserKeyHolder;
import net.norvito.waplesdk.WifiFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void mainScreenShowsTabsOpensMenuScreensAndRegistersForPush() throws Exception {
        backend.WapleServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // a next start: the user key is stored, and nothing in this new process has loaded it yet
        SharedPrefs.putStringSharedPreference(app, "SP_USERKEY", "maintestuserkey0123456789abcdef0");
        ReflectionHelpers.setStaticField(UserKeyHolder.class, "userKey", "");
        // With no GcmRegistrar instance left, creating the main screen starts push registration
        // again.
        ReflectionHelpers.setStaticField(GcmRegistrar.class, "instance", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        // Tab i must show a resumed fragment of tabScreens[i]. The loop ORs over all fragments,
        // because the pager also keeps fragments of other tabs.
        Class<?>[] tabScreens = {WifiFragment.class, WapleSpotFragment.class, ShopFragment.class};
        assertEquals(tabScreens.length, tabs.getTabCount());
        for (int i = 0; i < tabScreens.length; i++) {
            tabs.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            boolean shown = false;
            for (Fragment f : main.getSupportFragmentManager().getFragments()) shown |= tabScreens[i].isInstance(f) && f.isResumed();
            assertTrue(tabScreens[i].getSimpleName(), shown);
        }

        int[] items = {R.id.menu_account, R.id.menu_setting, R.id.menu_notice, R.id.menu_event, R.id.menu_gifticon};
        Class<?>[] screens = {AccountActivity.class, SettingActivity.class, FaqActivity.class, EventActivity.class, GifticonActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Cleared before each click, so getNextStartedActivity returns only the intent of this
            // click.
            shadowOf(app).clearNextStartedActivities();
            // clickMenuItem returns true only if the activity handled the item.
            assertTrue(shadowOf(main).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }

        // the push token GCM handed out reaches the server with the user key
        JSONObject tokens = backend.Store.data.getJSONObject("push").getJSONObject("tokens");
        // Two waits, each up to 200 rounds of 25 ms: first for the token in preferences, then for
        // the same token on the server.
        for (int i = 0; i < 200 && SharedPrefs.getStringSharedPreference(main, "SP_GCM_WAPLE_ID").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        String token = SharedPrefs.getStringSharedPreference(main, "SP_GCM_WAPLE_ID");
        for (int i = 0; i < 200 && !tokens.has(token); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The server stores the token with mode "0" and the user key set above.
        assertEquals("0", tokens.getJSONObject(token).getString("mode"));
        assertEquals("maintestuserkey0123456789abcdef0", tokens.getJSONObject(token).getString("userkey"));
    }

    /** A push id the server never got is not kept, so the next start sends it again. */
    @Test
    public void pushIdIsSentAgainAfterAFailedPost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPrefs.putStringSharedPreference(app, "SP_USERKEY", "maintestuserkey0123456789abcdef0");
        ReflectionHelpers.setStaticField(GcmRegistrar.class, "instance", null);
        // With the server down, the post of the push id fails.
        backend.WapleServer.stop();
        GcmRegistrar.getInstance(app);
        // About 1 s of looper rounds, long enough for the failed post to end.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The id is not kept after the failed post, so a later start sends it again.
        assertEquals("", SharedPrefs.getStringSharedPreference(app, "SP_GCM_WAPLE_ID"));

        backend.WapleServer.start();
        // GcmRegistrar.getInstance is called again without resetting instance, and it must still
        // post the id now that the server is up.
        GcmRegistrar.getInstance(app);
        JSONObject tokens = backend.Store.data.getJSONObject("push").getJSONObject("tokens");
        for (int i = 0; i < 200 && SharedPrefs.getStringSharedPreference(app, "SP_GCM_WAPLE_ID").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // The id stored locally must be one the server received.
        assertTrue(tokens.has(SharedPrefs.getStringSharedPreference(app, "SP_GCM_WAPLE_ID")));
    }
}
