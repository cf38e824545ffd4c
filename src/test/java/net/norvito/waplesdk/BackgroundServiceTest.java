/*
 * Tests the SDK's background Wi-Fi work under Robolectric with a local server: the settings dialog
 * that turns alert mode on and off, passes of WapleServiceEx that upload unknown networks, notify
 * or auto-connect and then reschedule, the older WapleService, the snackbar prompt, host-supplied
 * notification texts and target, and the shared location listener. Before each test, setUp signs
 * in, stores an encrypted password for KNOWN, and shows a scan of three networks. runUntil stands
 * in for the system: it builds and starts every service the app asked for and idles the main
 * looper until a condition holds. After every test, passesEnd waits until each of those services
 * has stopped itself, so a pass that never ends fails the test. The notification is found by its
 * id and the next-pass alarm by its request code.
 */
package net.norvito.waplesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;

import net.norvito.waple.MainActivity;
import net.norvito.waple.R;
import net.norvito.waple.SettingActivity;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;

/** Alert mode, the background pass (notify / auto-connect), the snackbar prompt, host texts and target; the SDK's location lookup. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
    /**
     * Registered in the server's Store and stored as SP_USERKEY by signedIn.
     */
    static final String USER_KEY = "bgtest0123456789abcdef0123456789";
    /**
     * KNOWN has a stored password from setUp, UNKNOWN has none until a pass uploads it, and OPEN
     * is scanned with no security flags.
     */
    static final String KNOWN = "0a:00:00:00:00:01", UNKNOWN = "02:1a:11:00:00:03", OPEN = "0a:00:00:00:00:03";

    Application app;
    WifiManager wifi;
    NotificationManager nm;
    /**
     * Every service runUntil has built, in start order; tests reach the first one as
     * services.get(0).
     */
    final List<Service> services = new ArrayList<>();

    /** The device after the launch screen's key exchange: a user key the server knows, the server key in auth_key, a fresh waple.db. */
    static void signedIn(Application app, String userKey) throws Exception {
        backend.WapleServer.start();
        backend.Store.users().put(userKey, new JSONObject());
        SharedPrefs.putStringSharedPreference(app, "SP_USERKEY", userKey);
        UserKeyHolder.syncUserkey(app);
        // Closes the database and clears the static "instance" and "database" fields by
        // reflection, so the getInstance below opens a new database instead of returning one kept
        // from an earlier test in the same JVM.
        WapleDatabase.getInstance(app).close();
        for (String f : new String[]{"instance", "database"}) {
            Field field = WapleDatabase.class.getDeclaredField(f);
            field.setAccessible(true);
            field.set(null, null);
        }
        WapleDataStore.Clear();
        WapleDatabase.getInstance(app);
        // Creates the tables, including AUTH_KEY, that the insert below writes into.
        WapleDatabase.updateTable();
        JSONObject key = new JSONObject(new Scanner(new URL(app.getString(R.string.waple_server_url) + "auth/server").openStream()).useDelimiter("\\A").next());
        ContentValues cv = new ContentValues();
        cv.put("M", key.getString("m"));
        cv.put("E", key.getString("e"));
        // The server key goes both into the AUTH_KEY table and into WapleCrypto.
        // serviceWithoutServerKeyDropsItsActivityReceiver deletes this row to start from a device
        // with no key.
        WapleDatabase.getInstance(app).insert("AUTH_KEY", null, cv);
        WapleCrypto.setPublicKey(key.getString("m"), key.getString("e"));
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        signedIn(app, USER_KEY);
        // a key this device learned earlier, for the secured network "Cafe"
        WapleDataStore.putData(KNOWN, Base64.encodeToString(WapleSDKJniManager.encrypt("cafe-pass".getBytes(), app), 0));

        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // A DISCONNECTED supplicant state means a pass starts with no current connection.
        shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf(wifi).setConnectionInfo(info);
        // Frequencies 2412, 2437 and 2462 MHz are 2.4 GHz channels 1, 6 and 11. CornerBooks, at
        // -40, has the strongest signal.
        scan(ShadowScanResult.newInstance("Cafe", KNOWN, "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                ShadowScanResult.newInstance("CornerBooks", UNKNOWN, "[WPA2-PSK-CCMP][ESS]", -40, 2437),
                ShadowScanResult.newInstance("Street", OPEN, "[ESS]", -60, 2462));
    }

    void scan(ScanResult... results) {
        shadowOf(wifi).setScanResults(Arrays.asList(results));
    }

    /** Plays the system: starts each service the app asked for and runs the main thread, until done holds. */
    void runUntil(Callable<Boolean> done) throws Exception {
        // A 40 s wall-clock limit; when it is reached, the assert fails with "timed out".
        long end = System.currentTimeMillis() + 40000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent started;
            // Each round drains every pending start. Each request builds a new service instance,
            // with startId services.size()+1 (1, 2, …). Tests that need a later start to reach the
            // same instance call onStartCommand on services.get(0) themselves.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Service s = Robolectric.buildService(cls, started).create().startCommand(0, services.size() + 1).get();
                services.add(s);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @After
    public void passesEnd() throws Exception {
        runUntil(() -> {
            // True once every built service has stopped itself, and at once when none was built.
            for (Service s : services) if (!shadowOf(s).isStoppedBySelf()) return false;
            return true;
        });
    }

    Notification usable() {
        // Tests find the usable-network notification under id 20141203.
        return shadowOf(nm).getNotification(20141203);
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The 5-minute alarm that starts the next pass. */
    ShadowAlarmManager.ScheduledAlarm retry() {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // The retry alarm is picked out by its PendingIntent request code 5310. Returns null
            // when no such alarm is scheduled.
            if (shadowOf(a.operation).getRequestCode() == 5310) return a;
        }
        return null;
    }

    String text(Notification n, String extra) {
        // String.valueOf turns a missing extra into the text "null", so a failing assert shows it
        // instead of throwing.
        return String.valueOf(n.extras.getCharSequence(extra));
    }

    void screenOn() throws Exception {
        // The USER_PRESENT broadcast is the event that starts a pass in the tests below.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
    }

    void chooseAlertMode(Activity settings, int radio) {
        settings.findViewById(R.id.AutoConn_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(radio).performClick();
        // The confirm button is found by its text in the dialog's decor view.
        find((ViewGroup) dialog.getWindow().getDecorView(), settings.getString(R.string.dialog_confirm)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertModeStartsAndStopsTheService() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        chooseAlertMode(settings, R.id.auto_full);
        assertTrue(SharedPrefs.getbooleanSharedPreference(app, WapleSdkConstants.AUTO_CONNECT));
        // getNextStartedService takes the start request off the queue, so passesEnd's runUntil
        // never builds this service.
        assertEquals(WapleServiceEx.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        chooseAlertMode(settings, R.id.auto_none);
        assertTrue(SharedPrefs.getbooleanSharedPreference(app, WapleSdkConstants.DONOT_NOTI));
        // Choosing the "none" radio both sets DONOT_NOTI and queues a stop of the same service.
        assertEquals(WapleServiceEx.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void screenOnPassUploadsUnknownAndNotifiesUsable() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();  // the user started the app once
        WapleSdkManager.getInstance().setAutoConnect(app, false);
        screenOn();
        // The pass has ended its work once three things hold: the notification is posted, the
        // retry alarm is set, and the announced network is stored.
        runUntil(() -> usable() != null && retry() != null && WapleDataStore.getCC(app) != null);

        Notification n = usable();
        assertEquals("Cafe is available", text(n, Notification.EXTRA_TITLE));
        assertEquals("Tap to connect to this free Wi-Fi.", text(n, Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Cafe", SharedPrefs.getStringSharedPreference(app, "SP_LAST_NOTI"));
        // getCC holds the network last announced; the snackbar test reads it back later.
        assertEquals("Cafe", WapleDataStore.getCC(app).SSID);
        // the unknown network was asked for and its key stored; the known one was not sent
        assertTrue(WapleDataStore.isExistsDB(app, UNKNOWN));
    }

    @Test
    public void passWithNoCandidateOnlyReschedules() throws Exception {
        // Only the open network is in range, so nothing qualifies for a notification.
        scan(ShadowScanResult.newInstance("Street", OPEN, "[ESS]", -60, 2462));
        WapleSdkManager.getInstance().setAutoConnect(app, false);
        runUntil(() -> retry() != null);
        assertNull(usable());
        assertNull(WapleDataStore.getCC(app));

        // five minutes on, the alarm starts the next pass; "Cafe" is in range now
        scan(ShadowScanResult.newInstance("Cafe", KNOWN, "[WPA2-PSK-CCMP][ESS]", -50, 2412));
        // fireAlarm sends the alarm's PendingIntent, which queues a service start that runUntil
        // then builds.
        alarms().fireAlarm(retry());
        runUntil(() -> usable() != null);
    }

    @Test
    public void modeOffPassDoesNothing() throws Exception {
        // Alert mode is turned off before the screen-on event. The service is still started, but
        // it stops itself without notifying or scheduling a retry.
        WapleSdkManager.getInstance().stopWapleService(app);
        screenOn();
        runUntil(() -> !services.isEmpty() && shadowOf(services.get(0)).isStoppedBySelf());
        assertNull(usable());
        assertNull(retry());
    }

    @Test
    public void autoConnectPassJoinsBestAndForgetsEarlierDays() throws Exception {
        WifiConfiguration old = new WifiConfiguration();
        // WifiConfiguration SSIDs are stored in double quotes; WifiUtil is queried with the bare
        // name.
        old.SSID = "\"Home\"";
        wifi.addNetwork(old);
        ContentValues h = new ContentValues();
        h.put("SSID", "Home");
        h.put("TIMESTAMP", "2020-01-01");
        // A history row for "Home" from an earlier day; the pass removes that saved configuration.
        WapleDatabase.getInstance(app).insert("WAPLE_HISTORY", null, h);

        WapleSdkManager.getInstance().setAutoConnect(app, true);
        // getWifiConfigurationId returns -1 while no configuration with that SSID exists.
        runUntil(() -> WifiUtil.getWifiConfigurationId(wifi, "Cafe") != -1);
        assertEquals(-1, WifiUtil.getWifiConfigurationId(wifi, "Home"));
        WifiConfiguration joined = shadowOf(wifi).getWifiConfiguration(WifiUtil.getWifiConfigurationId(wifi, "Cafe"));
        // The stored password is decrypted and written quoted, as WPA passphrases are.
        assertEquals("\"cafe-pass\"", joined.preSharedKey);

        // the device reports the connection
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Cafe");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        // The connection info is set before the broadcast, so the receiver reads SSID "Cafe" in
        // state COMPLETED.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, 1, 0, true, NetworkInfo.State.CONNECTED)));
        runUntil(() -> usable() != null && retry() != null);
        assertEquals("Cafe connected automatically", text(usable(), Notification.EXTRA_TITLE));
        assertEquals(1, WapleDataStore.getHistory(app).length);  // "Home" stays in the history; today's join is not listed
    }

    @Test
    public void laterAutoConnectWithNoAnswerTimesOut() throws Exception {
        WifiConnector.getInstance().disable();  // an earlier attempt in this process has ended
        WapleSdkManager.getInstance().setAutoConnect(app, true);
        runUntil(() -> WifiUtil.getWifiConfigurationId(wifi, "Cafe") != -1);
        // the device never answers: 20 s on, the attempt times out and the pass ends with its retry alarm
        runUntil(() -> {
            // Each poll moves the looper clock forward 1 s, so the 20 s timeout runs out after
            // about 20 polls of 50 ms real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return retry() != null;
        });

        // a later start reaches the same service: its attempt, too, is waited out before the next retry
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(retry().operation);
        // A start on the running instance with startId 2, as the system delivers to a service that
        // is already up.
        services.get(0).onStartCommand(new Intent(app, WapleServiceEx.class), 0, 2);
        runUntil(() -> WifiConnector.getInstance().isRunning());
        // uptimeMillis follows Robolectric's clock, which idleFor advances, so the check below
        // measures the simulated timeout, not real time.
        long started = SystemClock.uptimeMillis();
        runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return retry() != null;
        });
        assertTrue(SystemClock.uptimeMillis() - started >= 20000);
    }

    @Test
    public void laterStartsOfTheSameServiceRunWholePasses() throws Exception {
        // a pass with nothing usable: its upload ends, and it lets its locks go
        scan(ShadowScanResult.newInstance("Street", OPEN, "[ESS]", -60, 2462));
        WapleSdkManager.getInstance().setAutoConnect(app, false);
        runUntil(() -> !services.isEmpty() && shadowOf(services.get(0)).isStoppedBySelf());
        assertNotNull(retry());
        // After the pass, the latest wake lock is released and no Wi-Fi locks remain held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());

        // the next start reaches the same service; "CornerBooks" is new: the pass waits for its upload's answer
        scan(ShadowScanResult.newInstance("CornerBooks", UNKNOWN, "[WPA2-PSK-CCMP][ESS]", -40, 2437));
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(retry().operation);
        services.get(0).onStartCommand(new Intent(app, WapleServiceEx.class), 0, 2);
        runUntil(() -> retry() != null);
        assertTrue(WapleDataStore.isExistsDB(app, UNKNOWN));
    }

    @Test
    public void serviceWithoutServerKeyDropsItsActivityReceiver() throws Exception {
        // With no server key, the service must still undo on destroy what it registered on create.
        WapleDatabase.getInstance(app).delete("AUTH_KEY", null, null);  // before the first key exchange
        // Reads LocalBroadcastManager's private receiver map by reflection. Creating the service
        // adds exactly one entry and destroying it removes that entry, so the size returns to what
        // it was.
        Field f = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        f.setAccessible(true);
        Map<?, ?> receivers = (Map<?, ?>) f.get(LocalBroadcastManager.getInstance(app));
        int before = receivers.size();
        ServiceController<WapleServiceEx> service = Robolectric.buildService(WapleServiceEx.class).create();
        assertEquals(before + 1, receivers.size());
        service.destroy();
        assertEquals(before, receivers.size());
    }

    Object field(Object o, String name) throws Exception {
        // Only fields declared by the object's own class are found, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The older service's history holds one list per scan batch, with each SSID once, for its "in 70% of batches" rule. */
    @Test
    @SuppressWarnings("unchecked")
    public void oldServiceKeepsOneListPerScanBatch() throws Exception {
        // CornerBooks gets a stored password too, so both networks in the batches below are known.
        WapleDataStore.putData(UNKNOWN, Base64.encodeToString(WapleSDKJniManager.encrypt("corner1234".getBytes(), app), 0));
        WapleService s = Robolectric.buildService(WapleService.class).create().get();
        ScanResult cafe = ShadowScanResult.newInstance("Cafe", KNOWN, "[WPA2-PSK-CCMP][ESS]", -50, 2412);
        ScanResult books = ShadowScanResult.newInstance("CornerBooks", UNKNOWN, "[WPA2-PSK-CCMP][ESS]", -40, 2437);
        ((List<List<ScanResult>>) field(s, "scanBatches")).addAll(Arrays.asList(Arrays.asList(cafe), Arrays.asList(cafe, books)));
        Method collect = WapleService.class.getDeclaredMethod("collectScanResults");
        collect.setAccessible(true);
        collect.invoke(s);

        List<List<String>> slots = new ArrayList<>();
        for (List<WifiNetwork> batch : (List<List<WifiNetwork>>) field(s, "entryHistory")) {
            List<String> ssids = new ArrayList<>();
            for (WifiNetwork n : batch) ssids.add(n.mInternalResult.SSID);
            slots.add(ssids);
        }
        assertEquals(Arrays.asList(Arrays.asList("Cafe"), Arrays.asList("CornerBooks", "Cafe")), slots);
    }

    @Test
    public void oldServiceLetsItsLocksGoWhenTheAppIsRunning() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // RUNNING set to true means the app counts as running while the service works.
        SharedPrefs.putbooleanSharedPreference(app, WapleSdkConstants.RUNNING, true);
        ServiceController<WapleService> service = Robolectric.buildService(WapleService.class).create();
        // one run, its minute-long pauses between the three scans cut short
        Thread worker = new Thread(() -> service.get().onHandleIntent(new Intent()));
        worker.start();
        while (worker.isAlive()) {
            for (StackTraceElement e : worker.getStackTrace()) if (e.getMethodName().startsWith("sleep")) worker.interrupt();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void locationLookupsShareOneListener() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Two different lookups, both through the network provider, must register only one
        // listener between them.
        LocationTracker.getBestCurrentLocation(app);
        LocationTracker.getDistanceFromLastLocation(app, new LatLng(37.5665, 126.978));
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void snackbarConnectsToLastAnnouncedNetwork() throws Exception {
        // Stores Cafe as the last announced network; checkWifiConnectable registers a scan-results
        // receiver.
        WapleDataStore.putCC(ShadowScanResult.newInstance("Cafe", KNOWN, "[WPA2-PSK-CCMP][ESS]", -50, 2412));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WapleSdkManager.getInstance().checkWifiConnectable(host);
        // the scan ends: Android hands the receiver the context it was registered on, the host activity
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // Only receivers whose filter has SCAN_RESULTS_AVAILABLE_ACTION are called, each with
            // the host activity as context.
            if (w.getIntentFilter().hasAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) w.getBroadcastReceiver().onReceive(host, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The snackbar text has a line break between the SSID and " is available".
        assertNotNull(find((ViewGroup) host.findViewById(android.R.id.content), "Cafe\n is available"));
        View action = find((ViewGroup) host.findViewById(android.R.id.content), "Connect");
        assertNotNull(action);
        action.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The toast uses a custom layout, so its text is read from the SDK's TextView inside it.
        assertEquals("Connecting, please wait…", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.net_norvito_waplesdk_textView)).getText().toString());
        WifiConfiguration joined = shadowOf(wifi).getWifiConfiguration(WifiUtil.getWifiConfigurationId(wifi, "Cafe"));
        assertEquals("\"cafe-pass\"", joined.preSharedKey);
        // After the connect, the announced network is cleared.
        assertNull(WapleDataStore.getCC(app));
    }

    View find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
            // Depth-first search that returns the first TextView whose text equals the given
            // string, or null. A subgroup that matches is searched a second time to return the
            // view.
            if (v instanceof ViewGroup && find((ViewGroup) v, text) != null) return find((ViewGroup) v, text);
        }
        return null;
    }

    @Test
    public void hostTextAndTargetAreUsed() throws Exception {
        // The host's title and text, and its target activity, replace the defaults that
        // screenOnPassUploadsUnknownAndNotifiesUsable checks.
        WapleSdkManager.getInstance().setNotiMessage(app, "Free Wi-Fi", "Host title", "Host content");
        WapleSdkManager.getInstance().setTargetPendingIntent(app, new Intent[]{new Intent(app, WapleActivity.class)});
        WapleSdkManager.getInstance().setAutoConnect(app, false);
        runUntil(() -> usable() != null);

        Notification n = usable();
        assertEquals("Host title", text(n, Notification.EXTRA_TITLE));
        assertEquals("Host content", text(n, Notification.EXTRA_TEXT));
        assertEquals(WapleActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
