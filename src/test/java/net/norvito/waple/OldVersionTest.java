/*
 * Drives the older version's screens under Robolectric against backend.WapleServer. The screens
 * are dialog fragments hosted in a plain FragmentActivity, the WifiMgrFragment network list, and
 * WifiInfoResendIntentService. setUp registers a user key in Store and saves it to shared
 * preferences, loads the server's public key into WapleCrypto and empties WAPLE_DATA. It then
 * gives the shadow WifiManager two scan results, an open FreeWifi and a WPA2 HomeNet, before
 * building the host activity. Tests chain the helpers in a fixed order: openList shows the list,
 * join taps a row and confirms its dialog, link makes the device report its connection, and toast
 * reads back what the app said.
 */
package net.norvito.waple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import backend.Store;
import backend.WapleServer;
import net.norvito.waplesdk.SharedPrefs;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.WapleDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/** The older version's screens, which no route opens: its dialogs, Wi-Fi list (WifiMgrFragment) and resend service. */
@RunWith(RobolectricTestRunner.class)
public class OldVersionTest {
    /**
     * BSSIDs of the scanned networks; LOBBY only appears in the rescan of the open-network sharing
     * test.
     */
    static final String FREE = "00:11:22:33:44:02", HOME = "00:11:22:33:44:03", LOBBY = "00:11:22:33:44:05";
    /**
     * Capabilities of a secured network; the open networks get "[ESS]" alone.
     */
    static final String WPA = "[WPA2-PSK-CCMP][ESS]";

    Context app;
    WifiManager wm;
    ActivityController<FragmentActivity> host;
    /**
     * Set by openList; row and join read its view, so they only work after openList has run.
     */
    WifiMgrFragment list;

    @Before
    public void setUp() throws Exception {
        // Started before anything else in setUp, because the public-key fetch below goes to it.
        WapleServer.start();
        app = RuntimeEnvironment.getApplication();
        // The user key must exist in Store, as ShopTest shows by removing it and getting the
        // user-key failure.
        Store.users().put("oldversionuser01", new JSONObject());
        SharedPrefs.putStringSharedPreference(app, "SP_USERKEY", "oldversionuser01");
        JSONObject key = new JSONObject(AccountSetup.get(app.getString(R.string.waple_server_url) + "auth/server"));
        // WapleCrypto needs the server's public key parts m and e before any request made in the
        // tests is sent.
        WapleCrypto.setPublicKey(key.getString("m"), key.getString("e"));
        WapleDatabase.getInstance(app);
        // Opening the database and updating its table first means WAPLE_DATA exists even on a
        // fresh database, so the delete below can run and each test starts with no stored rows.
        WapleDatabase.updateTable();
        WapleDatabase.getInstance(app).delete("WAPLE_DATA", null, null);
        // No location is known, which joinWithoutSharingNeedsNoLocation relies on.
        LocationUtil.setLocation(null);
        wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Every scanned network reports full signal.
        ShadowWifiManager.setSignalLevelInPercent(1f);
        shadowOf(wm).setScanResults(Arrays.asList(scan("FreeWifi", FREE, "[ESS]", -60), scan("HomeNet", HOME, WPA, -55)));
        // An empty connection info: the device starts with no network joined.
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance());
        host = Robolectric.buildActivity(FragmentActivity.class).setup();
    }

    @After
    public void tearDown() {
        WapleServer.stop();
    }

    static ScanResult scan(String ssid, String bssid, String caps, int level) {
        // Every scan is on frequency 2412, so networks differ only in ssid, bssid, capabilities
        // and level; level is in dBm, where -30 is stronger than -60.
        return ShadowScanResult.newInstance(ssid, bssid, caps, level, 2412);
    }

    void idle() {
        // Runs only what is queued on the main looper, such as broadcast receivers and posted UI
        // work; background threads are not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    String s(int id) {
        return app.getString(id);
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Some of the app's toasts use a custom view with the text in R.id.alert_content, others
        // are plain text; both are read here the same way.
        return t.getView() != null ? AccountSetup.text(t.getView(), R.id.alert_content) : ShadowToast.getTextOfLatestToast();
    }

    FragmentManager fm() {
        return host.get().getSupportFragmentManager();
    }

    View view(String tag) {
        // Throws if no fragment has the tag, and returns null if that fragment has no view.
        return fm().findFragmentByTag(tag).getView();
    }

    /** WifiMgrFragment on the screen, after the device's first scan. */
    void openList() {
        list = WifiMgrFragment.newInstance();
        // commitNow attaches the fragment synchronously, so its view exists before the scan
        // broadcast is sent.
        fm().beginTransaction().add(android.R.id.content, list).commitNow();
        // Sent as the system would after a scan; idle then delivers it to the list.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();
    }

    /** The row of the given network in the old list, or -1. */
    int row(String ssid) {
        ListView lv = (ListView) list.getView().findViewById(R.id.wifimgr_listview);
        // Each row's view is built from the adapter, so rows count even if the ListView never laid
        // them out; rows without a wifiname text are skipped.
        for (int p = 0; p < lv.getAdapter().getCount(); p++) {
            TextView t = (TextView) lv.getAdapter().getView(p, null, lv).findViewById(R.id.wifiname);
            if (t != null && t.getText().toString().equals(ssid)) return p;
        }
        return -1;
    }

    /** Tap a network's row, then OK in the dialog that opens; a password is typed first when given. */
    void join(String ssid, String password) {
        ListView lv = (ListView) list.getView().findViewById(R.id.wifimgr_listview);
        // row must find the network, or no dialog opens and the view lookup below throws.
        lv.performItemClick(null, row(ssid), 0);
        idle();
        // The dialog tag follows only from whether a password is given: none expects the
        // known-or-open dialog, a password the new-or-fail dialog.
        View dlg = view(password == null ? "Waple.knownopen" : "Waple.newfail");
        if (password != null) ((EditText) dlg.findViewById(R.id.dlg_new_pw_edit)).setText(password);
        // dlg_new_1 is the confirm button in both dialogs.
        dlg.findViewById(R.id.dlg_new_1).performClick();
        idle();
    }

    /** The device reports its link to a network. */
    void link(String ssid, String bssid, NetworkInfo.DetailedState state) throws Exception {
        // Any state other than CONNECTED is reported as associating and connecting.
        boolean up = state == NetworkInfo.DetailedState.CONNECTED;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(up ? SupplicantState.COMPLETED : SupplicantState.ASSOCIATING);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.0.10"));
        shadowOf(wm).setConnectionInfo(info);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the Wi-Fi entry and the active network are set before the broadcast, so the app
        // sees the same state whether it reads the intent extra or asks ConnectivityManager.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
        shadowOf(cm).setActiveNetworkInfo(ni);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, ni));
        idle();
    }

    @Test
    public void dialogsComeBackAfterRotationAndTheStampDialogMayCloseBeforeTheServerAnswers() throws Exception {
        // Six dialogs are shown at once under distinct tags; the two Wi-Fi dialogs get null for
        // their second argument, plus the WifiManager and a single scan result.
        ShowTermsDlgFragment.newInstance(host.get(), "Terms", "The terms text").show(fm(), "terms");
        HistoryDlgFragment.newInstance(app).show(fm(), "history");
        StampDlgFragment.newInstance(app).show(fm(), "stamp");
        StampDummyFragment.newInstance(app).show(fm(), "dummy");
        KnownOrOpenDlgFragment.newInsatnce(app, null, wm, scan("FreeWifi", FREE, "[ESS]", -60)).show(fm(), "open");
        NewOrFailDlgFragment.newInsatnce(app, null, wm, scan("HomeNet", HOME, WPA, -55)).show(fm(), "new");
        idle();

        // recreate destroys and rebuilds the activity, so each dialog must restore itself; every
        // check below reads the restored views.
        host.recreate();
        idle();
        assertEquals("The terms text", AccountSetup.text(view("terms"), R.id.content));
        assertTrue(view("history") != null && view("stamp") != null && view("dummy") != null);
        assertEquals(s(R.string.dlg_wifiinfo_fail_onox), AccountSetup.text(view("open"), R.id.dlg_new_4));
        // Confirming the restored dialogs still acts: the open-network one reports a system save
        // failure, and the new-network one, with no password typed, asks for one.
        view("open").findViewById(R.id.dlg_new_1).performClick();
        assertEquals(s(R.string.save_wifiinfo_fail_system), toast());
        view("new").findViewById(R.id.dlg_new_1).performClick();
        assertEquals(s(R.string.save_wifiinfo_pw_null), toast());

        // the store-review stamp is reported, and the dialog is closed before the server refuses it
        WapleServer.route("dareho", r -> "{\"status\":-3}");
        view("stamp").findViewById(R.id.market_btn).performClick();
        ((DialogFragment) fm().findFragmentByTag("stamp")).dismiss();
        // Only the start of the toast is compared with the error text.
        AccountSetup.waitFor(() -> toast().startsWith(s(R.string.error_facebook_post)));
    }

    @Test
    public void joinedOpenNetworkIsSharedThoughTheListMovesAndTheScreenCloses() throws Exception {
        // asked tells the test that the share request reached the server; answer holds that
        // request open until the screen is gone.
        final CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        WapleServer.route("younf", r -> {
            asked.countDown();
            // Blocks the server's handler for up to 20 seconds, so the reply only comes after the
            // activity is destroyed below.
            answer.await(20, TimeUnit.SECONDS);
            return r.reply(new JSONObject());
        });
        openList();
        join("FreeWifi", null);
        // a stronger open network comes into range: the list rebuilt on the link puts it above FreeWifi
        shadowOf(wm).setScanResults(Arrays.asList(scan("Lobby", LOBBY, "[ESS]", -30), scan("FreeWifi", FREE, "[ESS]", -60), scan("HomeNet", HOME, WPA, -55)));
        link("FreeWifi", FREE, NetworkInfo.DetailedState.CONNECTED);
        AccountSetup.waitFor(() -> asked.getCount() == 0);
        // The host is torn down while the share request is still waiting on answer.
        host.pause().stop().destroy();
        answer.countDown();
        // The success toast must still appear after the screen has closed.
        AccountSetup.waitFor(() -> s(R.string.toast_youngf_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void joinWithoutSharingNeedsNoLocation() throws Exception {
        openList();
        // HomeNet is secured, so join types the password into the new-network dialog.
        join("HomeNet", "homepass1");
        link("HomeNet", HOME, NetworkInfo.DetailedState.CONNECTED);
        // No location was set in setUp, yet the connected toast shows right after the link.
        assertEquals("'HomeNet' " + s(R.string.str_wifi_connected), toast());
    }

    @Test
    public void keyRowWithoutItsTypeLeavesTheOldDatabaseFree() throws Exception {
        // The server's wifi entry for HomeNet carries ssid and apkey only, with no type field.
        Store.data.getJSONObject("wifi").put(HOME, new JSONObject().put("ssid", "HomeNet").put("apkey", "homepass1"));
        openList();
        // About a second of main-looper runs and real sleeps gives the list's background work time
        // to finish before the check.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(50);
        }
        // The query runs on another thread with a 5-second limit, so a database still held by the
        // list makes get throw TimeoutException rather than hang the test; no location row may
        // exist for HOME.
        assertFalse(Executors.newSingleThreadExecutor().submit(() -> WapleDataFactory.isLocationExists(app, HOME)).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void resendServiceShowsTheServersAnswer() throws Exception {
        // The network to share reaches the service only through the bssid, ssid and apkey extras.
        Intent share = new Intent(app, WifiInfoResendIntentService.class).putExtra("bssid", HOME).putExtra("ssid", "HomeNet").putExtra("apkey", "homepass1");
        ServiceController<WifiInfoResendIntentService> c = Robolectric.buildService(WifiInfoResendIntentService.class, share).create().startCommand(0, 1);
        // Polls up to 2000 times 5 ms, about ten seconds, until the shadow records that the
        // service stopped itself.
        for (int i = 0; i < 2000 && !shadowOf(c.get()).isStoppedBySelf(); i++) Thread.sleep(5);
        c.destroy();    // as the system does once onHandleIntent has returned: the worker thread's looper quits
        AccountSetup.waitFor(() -> s(R.string.notificationServiceSuccessTextMessage).equals(ShadowToast.getTextOfLatestToast()));
    }
}
