/*
 * Checks that locally recorded Wi-Fi usage and ad events are uploaded and then counted by the test
 * server, and that a country-data download reports progress and finishes. Each test signs in a
 * user, writes rows through WifiLogger and AdTracker, and waits for both tables to empty. It then
 * compares the server's counters with values taken before the run, and finally checks the totals
 * that WifiStats reads back. The download test drives a shadowed DownloadManager request and
 * watches the percent label and the listener callbacks on HostActivity.
 */
package net.norvito.waplesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import net.norvito.waple.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** The usage log reaches the server at the app's start; ad tracking and totals reach the server; a download followed on its progress bar. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    static final String USER_KEY = "stats0123456789abcdef0123456789a";
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BackgroundServiceTest.signedIn(app, USER_KEY);
    }

    /**
     * Polls the condition for up to 30 seconds. Between checks it runs the main looper's pending
     * tasks, so posted callbacks happen, and sleeps 50 ms so background threads can progress. It
     * fails with "timed out" once the deadline passes.
     */
    void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Counts all rows of a table in the app's database. A table reaching 0 is the sign that its
     * rows were sent and removed.
     */
    int rows(String table) {
        return (int) android.database.DatabaseUtils.queryNumEntries(WapleDatabase.getInstance(app), table);
    }

    @Test
    public void logsAndAdCountsReachTheServerAndTotalsComeBack() throws Exception {
        // Takes a copy of the server counters through a string round trip, so later updates to the
        // store don't change this baseline. When nothing was stored yet it uses an empty object,
        // so optLong yields 0. The assertions below compare differences, so counts left by earlier
        // tests have no effect.
        JSONObject before = new JSONObject(backend.Store.data.optJSONObject("stat_events") == null ? "{}" : backend.Store.data.getJSONObject("stat_events").toString());
        ContentValues yesterday = new ContentValues();  // a row left from an earlier day
        yesterday.put("KIND", 26);
        yesterday.put("TIMESTAMP", "2020-01-01");
        WapleDatabase.getInstance(app).insert("WAPLE_LOG", null, yesterday);
        // With the earlier-day row, KIND 26 is written three times in all, and the assertion below
        // expects auto_succ to grow by exactly 3; the single KIND 25 is expected as one auto_try.
        WifiLogger.write(app, 26);
        WifiLogger.write(app, 26);
        WifiLogger.write(app, 25);
        // By the assertions below, code 100 counts as an impression and 101 as a click for the
        // given id: id 7 ends with imp 2 and click 1, id 8 with imp 1.
        AdTracker.write(app, 100, 7);
        AdTracker.write(app, 100, 7);
        AdTracker.write(app, 101, 7);
        AdTracker.write(app, 100, 8);

        Robolectric.buildActivity(net.norvito.waple.MainActivity.class).setup();  // the app's start sends the log
        AdTracker.send(app);
        // Both tables must be empty before the server data is read, otherwise the counters may not
        // include every row yet.
        waitFor(() -> rows("WAPLE_LOG") == 0 && rows("WAPLE_ADL") == 0);

        JSONObject events = backend.Store.data.getJSONObject("stat_events");
        assertEquals(3, events.getLong("auto_succ") - before.optLong("auto_succ"));
        assertEquals(1, events.getLong("auto_try") - before.optLong("auto_try"));
        JSONObject ads = backend.Store.data.getJSONObject("ad_track");
        assertEquals(2, ads.getJSONObject("7").getLong("imp"));
        assertEquals(1, ads.getJSONObject("7").getLong("click"));
        assertEquals(1, ads.getJSONObject("8").getLong("imp"));

        final boolean[] told = {false};
        WifiStats.addObserverObj(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                told[0] = true;
            }
        });
        // Getting the instance starts the fetch whose completion notifies the observer registered
        // above.
        WifiStats.getInstance(app);
        waitFor(() -> told[0]);
        long uses = 0;
        // The use count is expected to be the sum of these four success counters, reading 0 for
        // any key the server lacks.
        for (String k : new String[]{"free_wifi_succ", "pw_wifi_succ", "auto_succ", "manual_succ"}) uses += events.optLong(k);
        assertEquals(uses, WifiStats.getWifiUseCount());
    }

    /**
     * Appends each callback to one string, so the test can see whether a callback came more than
     * once or whether more than one kind arrived.
     */
    public static class HostActivity extends Activity implements CountryDataDownloader.DownloadListener {
        String outcome = "";

        public void downloadSuccessful() { outcome += "done;"; }
        public void downloadCancelled() { outcome += "cancelled;"; }
        public void downloadFailed(int reason) { outcome += "failed " + reason + ";"; }
    }

    @Test
    public void downloadIsFollowedOnItsProgressBar() throws Exception {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        FrameLayout cui = new FrameLayout(host);
        ContentLoadingProgressBar bar = new ContentLoadingProgressBar(host);
        bar.setId(R.id.net_norvito_waplesdk_progressBar);
        TextView percent = new TextView(host);
        percent.setId(R.id.net_norvito_waplesdk_Percent_txt);
        cui.addView(bar);
        cui.addView(percent);
        host.setContentView(cui);

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = dm.enqueue(new DownloadManager.Request(Uri.parse(app.getString(R.string.waple_server_url) + "country/kr")));
        ShadowDownloadManager.ShadowRequest req = shadowOf(shadowOf(dm).getRequest(id));
        req.setTotalSize(200);
        // Having 50 of 200 bytes gives 50 * 100 / 200 = 25, which the percent label must show as
        // "25%".
        req.setBytesSoFar(50);
        req.setStatus(DownloadManager.STATUS_RUNNING);
        CountryDataDownloader.downloadCountryData(host, cui, id);
        waitFor(() -> "25%".contentEquals(percent.getText()));

        req.setBytesSoFar(200);
        req.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitFor(() -> !host.outcome.isEmpty());
        // Waits a little longer and drains the looper, so a late duplicate callback would show up
        // in the equality check below.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("done;", host.outcome);
        assertEquals(View.GONE, percent.getVisibility());
    }
}
