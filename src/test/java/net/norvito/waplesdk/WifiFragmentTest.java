/*
 * Runs WapleActivity's Wi-Fi list fragment against Robolectric's shadowed Wi-Fi, connectivity,
 * alarm and notification services, with a local WapleServer answering HTTP. setUp registers a
 * user, loads the server's public key, clears the database tables and static stores, and seeds
 * four scan results. Helpers play the device: they broadcast scan, network and supplicant events,
 * read the list by binding every adapter position, tap rows with real touch events and finish
 * ripple animations by drawing them. The tests cover list order and filtering, pull to refresh,
 * connect and failure paths, key sharing, promotions and screen rotation.
 */
package net.norvito.waplesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.andexert.library.RippleView;

import net.norvito.waple.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import backend.Store;
import backend.WapleServer;

/** The Wi-Fi tab in WapleActivity, with the device's Wi-Fi played by Robolectric's WifiManager. */
@RunWith(RobolectricTestRunner.class)
public class WifiFragmentTest {
    /**
     * Access-point addresses for the three named networks. They are the keys used in WAPLE_DATA
     * rows and in the server's "wifi" object.
     */
    static final String CAFE = "00:11:22:33:44:01", FREE = "00:11:22:33:44:02", HOME = "00:11:22:33:44:03";
    /**
     * Capabilities that mark a scanned network as secured; the open networks get only "[ESS]".
     */
    static final String WPA = "[WPA2-PSK-CCMP][ESS]";

    Context app;
    WifiManager wm;
    ConnectivityManager cm;
    WapleActivity activity;
    WifiFragment fragment;

    @Before
    public void setUp() throws Exception {
        // The server must be running before the key request below.
        WapleServer.start();
        app = RuntimeEnvironment.getApplication();
        // a registered user and the server's key, as the launch leaves them
        Store.users().put("wifitestuserkey1", new JSONObject());
        SharedPrefs.putStringSharedPreference(app, "SP_USERKEY", "wifitestuserkey1");
        // The "\\A" delimiter makes the scanner read the whole reply body as one token.
        JSONObject key = new JSONObject(new Scanner(new URL("http://127.0.0.1:" + WapleServer.PORT + "/auth/server").openStream()).useDelimiter("\\A").next());
        WapleCrypto.setPublicKey(key.getString("m"), key.getString("e"));
        WapleDatabase.getInstance(app);
        WapleDatabase.updateTable();
        // local data of earlier tests in this process
        for (String table : new String[]{"WAPLE_DATA", "WAPLE_HISTORY", "WAPLE_ADS"})
            WapleDatabase.getInstance(app).delete(table, null, null);
        // These static stores and the connector outlive a single test, so they are reset here.
        WapleDataStore.Clear();
        WifiConnector.getInstance().disable();
        WifiResultStore.clearData();

        wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network first reads as full signal so none is filtered as weak; one test lowers
        // this to 0.
        ShadowWifiManager.setSignalLevelInPercent(1f);
        shadowOf(wm).setScanResults(Arrays.asList(scan("CafeNet", CAFE, WPA, -50), scan("FreeWifi", FREE, "[ESS]", -60),
                scan("HomeNet", HOME, WPA, -55), scan("ollehWiFi", "00:11:22:33:44:04", "[ESS]", -40)));
        // Each test starts with the device not linked to any network.
        shadowOf(wm).setConnectionInfo(info(null, null, SupplicantState.DISCONNECTED));
    }

    @After
    public void tearDown() {
        WapleServer.stop();
        // Restores the proxy port that shareWithoutInternetKeepsTheKeyOnTheDevice sets to 1.
        System.setProperty("http.proxyPort", "" + WapleServer.PORT);
    }

    static ScanResult scan(String ssid, String bssid, String caps, int level) {
        // Every scan result uses the same frequency, 2412.
        return ShadowScanResult.newInstance(ssid, bssid, caps, level, 2412);
    }

    static WifiInfo info(String ssid, String bssid, SupplicantState state) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A null SSID leaves the shadow's default in place; a COMPLETED link also gets a local
        // address, as a connected device would report.
        if (ssid != null) shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(state);
        if (state == SupplicantState.COMPLETED) shadowOf(info).setInetAddress(InetAddress.getByName("192.168.0.10"));
        return info;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void waitFor(Callable<Boolean> done) throws Exception {
        // Tries up to 300 rounds of 50 ms, about 15 seconds, running looper tasks each round, and
        // asserts the condition only at the end.
        for (int i = 0; i < 300 && !done.call(); i++) {
            idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    void open() {
        ActivityController<WapleActivity> c = Robolectric.buildActivity(WapleActivity.class).setup();
        activity = c.get();
        // The fragment is looked up at the content root, where WapleActivity places it.
        fragment = (WifiFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The device reports a finished scan. */
    void scanned() {
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
    }

    /** The device reports the link to a network (CONNECTED) or its loss (DISCONNECTED). */
    void link(String ssid, String bssid, NetworkInfo.DetailedState state) throws Exception {
        boolean up = state == NetworkInfo.DetailedState.CONNECTED;
        // Both WifiManager's connection info and ConnectivityManager's network info are set before
        // the broadcast, so code that queries them while handling it sees the same state the
        // intent carries.
        shadowOf(wm).setConnectionInfo(info(ssid, bssid, up ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED));
        NetworkInfo ni = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
        shadowOf(cm).setActiveNetworkInfo(ni);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
        idle();
    }

    void supplicant(SupplicantState state, boolean authError) {
        // The cast makes putExtra take the Parcelable overload for the supplicant state.
        Intent i = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state);
        if (authError) i.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
        app.sendBroadcast(i);
        idle();
    }

    RecyclerView list() {
        return (RecyclerView) fragment.getView().findViewById(R.id.net_norvito_waplesdk_wifilist);
    }

    /** The rows as the list shows them: "SSID | sub text | status" or the separator text. */
    List<String> screen() {
        RecyclerView rv = list();
        RecyclerView.Adapter a = rv.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int p = 0; p < a.getItemCount(); p++) {
            // A fresh holder is created and bound for every position instead of reading laid-out
            // children, so rows off the screen are included too. A row without the SSID view is a
            // separator.
            RecyclerView.ViewHolder h = a.onCreateViewHolder(rv, a.getItemViewType(p));
            a.onBindViewHolder(h, p);
            TextView ssid = (TextView) h.itemView.findViewById(R.id.net_norvito_waplesdk_wifiText);
            if (ssid == null) {
                rows.add(text(h.itemView, R.id.net_norvito_waplesdk_Separator_txt));
                continue;
            }
            TextView sub = (TextView) h.itemView.findViewById(R.id.net_norvito_waplesdk_subText);
            // Sub text counts only while it is visible, so a hidden one gives an empty middle
            // part, as in "HomeNet |  | status".
            rows.add(ssid.getText() + " | " + (sub.getVisibility() == View.VISIBLE ? sub.getText() : "") + " | " + text(h.itemView, R.id.net_norvito_waplesdk_stateText));
        }
        return rows;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    String row(String ssid) {
        for (String r : screen())
            if (r.startsWith(ssid + " |")) return r;
        return null;
    }

    /** A finger taps the row of the given network (a while after any earlier tap). */
    void tap(String ssid) {
        // Moves the clock one second forward so this tap lands well after any earlier one.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        RecyclerView rv = list();
        // Lays the list out at 480 by 2000 pixels so its rows exist as children with positions to
        // touch.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            TextView t = (TextView) child.findViewById(R.id.net_norvito_waplesdk_wifiText);
            if (t != null && t.getText().toString().equals(ssid)) {
                long now = SystemClock.uptimeMillis();
                float x = child.getLeft() + 10, y = child.getTop() + child.getHeight() / 2f;
                // Touches 10 pixels in from the row's left edge at its vertical middle, with the
                // finger lifted 50 ms later.
                rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                rv.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + ssid);
    }

    DialogFragment dialog() {
        List<Fragment> shown = fragment.getChildFragmentManager().getFragments();
        // The most recently added child fragment is taken as the dialog now showing; null when
        // none was ever added.
        return shown.isEmpty() ? null : (DialogFragment) shown.get(shown.size() - 1);
    }

    /** A finger presses a ripple button; its listener runs when the ripple has been drawn out. */
    void press(DialogFragment d, int id) {
        RippleView button = (RippleView) d.getView().findViewById(id);
        // Starts the ripple at point (1, 1); drawing it 100 times onto a small throwaway bitmap
        // carries the animation to its end.
        button.animateRipple(1, 1);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 100; i++) button.draw(canvas);
        idle();
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Toasts with a custom view are read from that view's text field; plain toasts are read
        // through the shadow.
        return t.getView() != null ? text(t.getView(), R.id.net_norvito_waplesdk_textView) : ShadowToast.getTextOfLatestToast();
    }

    int count(String sql) {
        Cursor c = WapleDatabase.getInstance(app).rawQuery(sql, null);
        int n = c.getCount();
        // The cursor is closed once its row count has been taken.
        c.close();
        return n;
    }

    String s(int id) {
        return app.getString(id);
    }

    Notification lastNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    static Intent target(Notification n) {
        Intent[] intents = shadowOf(n.contentIntent).getSavedIntents();
        // A notification's target is the last intent saved in its content PendingIntent.
        return intents[intents.length - 1];
    }

    /** Tap a row, then Connect in the dialog that opens (stored key or open network). */
    void connectKnown(String ssid) {
        tap(ssid);
        assertTrue(dialog() instanceof WifiConnectDialog);
        press(dialog(), R.id.net_norvito_waplesdk_Positive_ripple);
    }

    @Test
    @Config(qualifiers = "mcc450-mnc05")
    public void listShowsKnownAndOpenFirstHidesCarrierAndWeakNetworks() throws Exception {
        open();
        scanned();
        // The masked key "coffee****" arrives from the server after the scan, so the layout is
        // checked only once it appears.
        waitFor(() -> row("CafeNet") != null && row("CafeNet").contains("coffee****"));
        // Expected order: the first header, the known CafeNet with its masked key and the open
        // FreeWifi, then the second header and the secured, unknown HomeNet. ollehWiFi does not
        // appear at first.
        assertEquals(Arrays.asList(s(R.string.net_norvito_waplesdk_waple_list_string),
                "CafeNet | " + s(R.string.net_norvito_waplesdk_available_internet) + " / coffee**** | ",
                "FreeWifi | " + s(R.string.net_norvito_waplesdk_wifi_status_string3) + " | ",
                s(R.string.net_norvito_waplesdk_wifi_list_string),
                "HomeNet |  | " + s(R.string.net_norvito_waplesdk_wifi_status_string2)), screen());

        // Once SP_AGENCY_HIDE is set to true and the list is scanned again, ollehWiFi is listed.
        SharedPrefs.putbooleanSharedPreference(app, "SP_AGENCY_HIDE", true);
        scanned();
        assertNotNull(row("ollehWiFi"));

        // At 0 percent signal CafeNet drops out of the list, and SP_WEAK_SIGNAL_ON brings it back.
        ShadowWifiManager.setSignalLevelInPercent(0f);
        scanned();
        assertNull(row("CafeNet"));
        SharedPrefs.putbooleanSharedPreference(app, "SP_WEAK_SIGNAL_ON", true);
        scanned();
        assertNotNull(row("CafeNet"));
    }

    @Test
    public void emptyScanShowsOnlyThePlaceholderRows() throws Exception {
        shadowOf(wm).setScanResults(new ArrayList<ScanResult>());
        open();
        scanned();
        // With no scan results, the list holds just the first header and a placeholder row.
        assertEquals(Arrays.asList(s(R.string.net_norvito_waplesdk_waple_list_string), s(R.string.net_norvito_waplesdk_dummystring)), screen());
    }

    @Test
    public void pullToRefreshStoresTheServersKeysAndAds() throws Exception {
        open();
        fragment.onRefresh();
        idle();
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) fragment.getView().findViewById(R.id.net_norvito_waplesdk_swipe_refresh);
        // Refresh is done when ad 41 is stored and the spinner has stopped. CafeNet's row is then
        // stored with shop 7, and HomeNet's is not.
        waitFor(() -> count("select * from waple_ads where idx = 41") == 1 && !swipe.isRefreshing());
        assertEquals(1, count("select * from WAPLE_DATA where BSSID = '" + CAFE + "' and SHOP_IDX = 7"));
        assertEquals(0, count("select * from WAPLE_DATA where BSSID = '" + HOME + "'"));
        assertTrue(row("CafeNet").contains("coffee****"));
    }

    @Test
    public void tapAndConnectShowsRowStatusAndWritesHistory() throws Exception {
        open();
        scanned();
        waitFor(() -> row("CafeNet").contains("coffee****"));
        // A saved configuration for CafeNet with the quoted SSID, which connecting is expected to
        // replace.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"CafeNet\"";
        wm.addNetwork(saved);
        tap("CafeNet");
        // The connect dialog shows the full key, while the list only shows it masked.
        assertEquals("coffee1234", text(dialog().getView(), R.id.net_norvito_waplesdk_WifiPW_txt));
        press(dialog(), R.id.net_norvito_waplesdk_Positive_ripple);
        assertEquals(s(R.string.net_norvito_waplesdk_wait_connected), toast());
        waitFor(() -> shadowOf(wm).getLastEnabledNetwork() != null);
        // the device's saved CafeNet is replaced by one pinned to the scanned access point
        assertEquals(1, wm.getConfiguredNetworks().size());
        assertEquals(CAFE, wm.getConfiguredNetworks().get(0).BSSID);

        supplicant(SupplicantState.ASSOCIATING, false);
        // ASSOCIATING shows the connecting status on the row before any link exists.
        assertTrue(row("CafeNet").endsWith(s(R.string.net_norvito_waplesdk_spl_connecting)));
        link("CafeNet", CAFE, NetworkInfo.DetailedState.CONNECTED);
        // A completed link writes exactly one history row for the network.
        assertEquals(1, count("select * from WAPLE_HISTORY where SSID = 'CafeNet'"));
        assertTrue(row("CafeNet").endsWith(s(R.string.net_norvito_waplesdk_wifi_status_string1)));

        // Tapping the connected network opens CurrentWifiDialog, while tapping a secured unknown
        // one opens the password dialog.
        tap("CafeNet");
        assertTrue(dialog() instanceof CurrentWifiDialog);
        tap("HomeNet");
        assertTrue(dialog() instanceof WifiPasswordDialog);
    }

    @Test
    public void wrongPasswordReopensThePasswordDialog() throws Exception {
        open();
        scanned();
        tap("HomeNet");
        DialogFragment pw = dialog();
        // Pressing OK with an empty field only shows the enter_pw toast.
        press(pw, R.id.net_norvito_waplesdk_Positive_ripple);
        assertEquals(s(R.string.net_norvito_waplesdk_enter_pw), toast());
        ((EditText) pw.getView().findViewById(R.id.net_norvito_waplesdk_Pw_Edit)).setText("wrongpass");
        press(pw, R.id.net_norvito_waplesdk_Positive_ripple);
        // After four authentication errors in a row, the test expects the connect_fail toast, a
        // new password dialog in place of the old one, and the connector stopped.
        for (int i = 0; i < 4; i++) supplicant(SupplicantState.DISCONNECTED, true);
        assertEquals(s(R.string.net_norvito_waplesdk_connect_fail), toast());
        assertTrue(dialog() instanceof WifiPasswordDialog && dialog() != pw);
        assertTrue(!WifiConnector.getInstance().isRunning());
    }

    @Test
    public void noLinkWithinTwentySecondsShowsTheTimeoutDialog() throws Exception {
        open();
        scanned();
        connectKnown("FreeWifi");
        // Moving the clock 21 seconds with no link brings up TimeoutDialog.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
        assertTrue(dialog() instanceof TimeoutDialog);
    }

    /** Tap the unknown HomeNet, type its password, tick "share" and press OK. */
    void joinHomeNetSharingItsKey() {
        open();
        scanned();
        tap("HomeNet");
        DialogFragment pw = dialog();
        ((EditText) pw.getView().findViewById(R.id.net_norvito_waplesdk_Pw_Edit)).setText("homepass1");
        ((CheckBox) pw.getView().findViewById(R.id.net_norvito_waplesdk_Showpw_check)).setChecked(true);
        press(pw, R.id.net_norvito_waplesdk_Positive_ripple);
    }

    @Test
    public void sharedKeyGoesToTheServerAndALaterRefreshFindsIt() throws Exception {
        joinHomeNetSharingItsKey();
        link("HomeNet", HOME, NetworkInfo.DetailedState.CONNECTED);
        // Waits for a snackbar that is attached to a view before checking the upload.
        waitFor(() -> SnackbarManager.getCurrentSnackbar() != null && SnackbarManager.getCurrentSnackbar().getParent() != null);
        waitFor(() -> Store.data.getJSONObject("wifi").has(HOME));
        assertEquals("homepass1", Store.data.getJSONObject("wifi").getJSONObject(HOME).getString("apkey"));
        // The key uploaded by the device comes back masked on the HomeNet row.
        waitFor(() -> row("HomeNet").contains("homepa***"));
    }

    @Test
    public void shareWithoutInternetKeepsTheKeyOnTheDevice() throws Exception {
        joinHomeNetSharingItsKey();
        // Port 1 makes every HTTP request fail, so the upload cannot reach the server.
        System.setProperty("http.proxyPort", "1");    // nothing answers: no internet behind the Wi-Fi
        link("HomeNet", HOME, NetworkInfo.DetailedState.CONNECTED);
        waitFor(() -> !WifiResultStore.mResult.isEmpty());
        // The key is kept on the device in WifiResultStore, and the server's "wifi" object gets no
        // HomeNet entry.
        assertEquals("homepass1", WifiResultStore.mResult.get(0).apkey);
        assertTrue(!Store.data.getJSONObject("wifi").has(HOME));
    }

    @Test
    public void promotionAfterConnectBecomesANotificationOpeningTheShop() throws Exception {
        open();
        scanned();
        waitFor(() -> row("CafeNet").contains("coffee****"));
        connectKnown("CafeNet");
        link("CafeNet", CAFE, NetworkInfo.DetailedState.CONNECTED);
        waitFor(() -> lastNotification() != null);
        // The notification opens DetailActivity with calltype 4 and shop id "7", the shop stored
        // for CafeNet.
        Intent detail = target(lastNotification());
        assertEquals("net.norvito.waple.DetailActivity", detail.getComponent().getClassName());
        assertEquals(4, detail.getIntExtra("calltype", 0));
        assertEquals("7", detail.getStringExtra("id"));
    }

    @Test
    public void alarmPromotionNotifiesLaterAndWifiLossCancelsIt() throws Exception {
        open();
        scanned();
        connectKnown("FreeWifi");
        link("FreeWifi", FREE, NetworkInfo.DetailedState.CONNECTED);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Connecting to FreeWifi schedules an alarm aimed at AlarmReceiver. Firing it by hand
        // gives a notification with calltype 3.
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarm.operation.send();
        waitFor(() -> lastNotification() != null);
        assertEquals(3, target(lastNotification()).getIntExtra("calltype", 0));

        // Losing the link must leave no scheduled alarm behind.
        link(null, null, NetworkInfo.DetailedState.DISCONNECTED);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    // a failed attempt, a turned screen
    @Test
    public void listFollowsScansAfterAFailedConnect() throws Exception {
        open();
        scanned();
        connectKnown("FreeWifi");
        // The connect attempt times out first. After that, scans must still update the list.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(21));
        List<ScanResult> all = wm.getScanResults();
        // Only the first scan result, CafeNet, is kept, so FreeWifi disappears and then returns
        // when the full list is restored.
        shadowOf(wm).setScanResults(Arrays.asList(all.get(0)));    // FreeWifi out of range
        scanned();
        assertNull(row("FreeWifi"));
        shadowOf(wm).setScanResults(all);
        scanned();
        assertNotNull(row("FreeWifi"));
    }

    @Test
    public void connectDialogsStillConnectAfterTheScreenTurns() throws Exception {
        ActivityController<WapleActivity> c = Robolectric.buildActivity(WapleActivity.class).setup();
        fragment = (WifiFragment) c.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        scanned();
        tap("HomeNet");
        // Recreating the activity builds a new fragment, so it is looked up again. The dialog must
        // survive and still connect.
        c.recreate();
        fragment = (WifiFragment) c.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        DialogFragment pw = dialog();
        assertTrue(pw instanceof WifiPasswordDialog);
        ((EditText) pw.getView().findViewById(R.id.net_norvito_waplesdk_Pw_Edit)).setText("homepass1");
        press(pw, R.id.net_norvito_waplesdk_Positive_ripple);
        assertEquals(s(R.string.net_norvito_waplesdk_wait_connected), toast());

        // Stops the first attempt and clears toasts, so the second check sees a toast from the
        // second attempt only.
        WifiConnector.getInstance().disable();
        ShadowToast.reset();
        scanned();
        tap("FreeWifi");
        c.recreate();
        fragment = (WifiFragment) c.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(dialog() instanceof WifiConnectDialog);
        press(dialog(), R.id.net_norvito_waplesdk_Positive_ripple);
        assertEquals(s(R.string.net_norvito_waplesdk_wait_connected), toast());
        assertTrue(WifiConnector.getInstance().isRunning());
    }

    @Test
    public void showWifiViewOpensTheSdkScreen() throws Exception {
        WapleSdkManager.getInstance().showWifiView(app);
        // showWifiView only starts the activity. Building that intent's activity shows the Wi-Fi
        // fragment at its root.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WapleActivity.class.getName(), started.getComponent().getClassName());
        WapleActivity screen = Robolectric.buildActivity(WapleActivity.class, started).setup().get();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof WifiFragment);
    }

    // the server's Wi-Fi index is kept; a reply with a row the app can't read is reported and rolled back
    @Test
    public void pullToRefreshKeepsTheWifiIndexAndReportsAnUnreadableReply() throws Exception {
        open();
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) fragment.getView().findViewById(R.id.net_norvito_waplesdk_swipe_refresh);
        fragment.onRefresh();
        waitFor(() -> count("select * from WAPLE_DATA where BSSID = '" + CAFE + "'") == 1 && !swipe.isRefreshing());
        // The index stored for CafeNet after refresh must be 301.
        assertEquals(301, WapleDataStore.getWifiIndex(app, CAFE));

        // The local rows are removed first, so an empty table after the failed refresh shows that
        // nothing from the bad reply was kept.
        WapleDatabase.getInstance(app).delete("WAPLE_DATA", null, null);
        // Without "type", CafeNet's server row can't be read. The refresh must show err_server,
        // leave no transaction open and write no rows.
        Store.data.getJSONObject("wifi").getJSONObject(CAFE).remove("type");
        fragment.onRefresh();
        waitFor(() -> ShadowToast.getLatestToast() != null && s(R.string.net_norvito_waplesdk_err_server).equals(toast()));
        assertTrue(!WapleDatabase.getInstance(app).inTransaction());
        assertEquals(0, count("select * from WAPLE_DATA"));
    }
}
