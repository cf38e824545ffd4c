/*
 * Tests the settings, notice, event and gifticon screens, each opened from the main screen's menu
 * through AccountSetup.fromMenu. The class inherits the context c and the helpers get, text,
 * waitFor, withText and signedIn from AccountSetup. settings walks the whole settings screen in
 * order: region spinner, the two switches, the version check against the server's app version, and
 * the cache delete with its confirm dialog. The other tests change server data in backend.Store or
 * the app's state before the screen opens, then read what it shows or loads.
 */
package net.norvito.waple;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.view.View;
import android.webkit.WebView;

import com.rey.material.widget.Spinner;
import com.rey.material.widget.Switch;

import java.util.Locale;

import net.norvito.waplesdk.SharedPrefs;
import net.norvito.waplesdk.WapleDatabase;
import net.norvito.waplesdk.WapleSDKJniManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AccountSetup {
    /** From the main screen's menu: region from the server's list, both switches, the version check and the cache delete. */
    @Test
    public void settings() throws Exception {
        // the region list as SplashActivity fills it from the server key reply
        SvcRegionMgr.parseSvcRegion(new JSONObject(get(WapleSDKJniManager.getAuth2Url(c))));
        // One row is put in WAPLE_DATA so the delete at the end has something to remove.
        ContentValues row = new ContentValues();
        row.put("BSSID", "00:11:22:33:44:55");
        row.put("TIMESTAMP", "20261215");
        WapleDatabase.getInstance(c).insert("WAPLE_DATA", null, row);
        final SettingActivity s = fromMenu(R.id.menu_setting, SettingActivity.class);

        Spinner spinner = s.findViewById(R.id.Country_spinner);
        spinner.performClick();
        // Position 2 of the region list parsed above stores the code "us".
        spinner.performItemClick(null, 2, 0);
        assertEquals("us", SharedPrefs.getStringSharedPreference(c, "SP_STAMP_LANGUAGE"));

        ((Switch) s.findViewById(R.id.Weak_switch)).toggle();
        ((Switch) s.findViewById(R.id.Agency_swtich)).toggle();
        // switch off: carrier networks are listed again, and the toast says so
        assertEquals(s.getString(R.string.agency_show), text(ShadowToast.getLatestToast().getView(), R.id.net_norvito_waplesdk_textView));
        assertTrue(SharedPrefs.getbooleanSharedPreference(c, "SP_WEAK_SIGNAL_ON"));
        assertTrue(SharedPrefs.getbooleanSharedPreference(c, "SP_AGENCY_HIDE"));

        // The version check finishes in the background; the server's 1.2.0 is newer than the app,
        // so an update is offered.
        waitFor(() -> text(s, R.id.Update_msg).equals(s.getString(R.string.setting_update_need)));
        assertEquals("1.2.0", text(s, R.id.Newver_txt));
        assertEquals(View.VISIBLE, s.findViewById(R.id.Update_btn).getVisibility());

        s.findViewById(R.id.Delete_btn).performClick();
        // The confirm dialog appears only after the click has been handled, hence the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog confirm = ShadowDialog.getLatestDialog();
        withText(confirm.getWindow().getDecorView(), s.getString(R.string.dialog_agree)).performClick();
        // No wait comes before this count, so agreeing must empty WAPLE_DATA at once.
        assertEquals(0, DatabaseUtils.queryNumEntries(WapleDatabase.getInstance(c), "WAPLE_DATA"));
    }

    /** A server version without three parts can't be compared: the screen stays and offers no update. */
    @Test
    public void shortServerVersion() throws Exception {
        // Changed before the screen opens, so the version reply it gets says 1.0.
        backend.Store.data.getJSONObject("app").put("version", "1.0");
        final SettingActivity s = fromMenu(R.id.menu_setting, SettingActivity.class);
        waitFor(() -> text(s, R.id.Newver_txt).equals("1.0"));
        assertEquals(View.GONE, s.findViewById(R.id.Update_btn).getVisibility());
    }

    /** A store link on the event page, on a device without a store app. */
    @Test
    public void storeLinkWithoutStoreApp() throws Exception {
        EventActivity event = fromMenu(R.id.menu_event, EventActivity.class);
        // With checkActivities on, startActivity throws when no activity matches the intent, as on
        // a device without a store app.
        shadowOf((android.app.Application) c).checkActivities(true);
        WebView web = event.findViewById(R.id.Notice_web);
        // no activity takes the link: the screen must not crash
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example.game");
    }

    /** From the main screen's menu: notice, event and gifticon screens load the pages the server builds for the country, user key and account. */
    @Test
    public void webPages() throws Exception {
        // 300 coins, the number the event and gifticon pages are expected to show.
        signedIn(c, 300);
        // The notice page title carries the device's country from the default locale.
        assertTrue(page(R.id.menu_notice, FaqActivity.class).contains("Notices (" + Locale.getDefault().getCountry() + ")"));
        assertTrue(page(R.id.menu_event, EventActivity.class).contains("Your coins: 300"));
        String gifticons = page(R.id.menu_gifticon, GifticonActivity.class);
        assertTrue(gifticons.contains("Your coins: 300") && gifticons.contains("Coffee - 150 coins (exchange)"));
    }

    /** The URL the screen's WebView loaded, fetched as a browser would (line breaks dropped). */
    static String page(int item, Class<? extends android.app.Activity> screen) throws Exception {
        WebView web = fromMenu(item, screen).findViewById(R.id.Notice_web);
        // Line breaks are dropped so a URL that spans lines in the app still fetches.
        return get(shadowOf(web).getLastLoadedUrl().replace("\n", ""));
    }
}
