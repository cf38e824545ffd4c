/*
 * Checks the main screen's map tab against a local server: the spots and shops sent for the
 * device's area are written to the local database and drawn as markers, tapping a marker opens the
 * drawer and then the detail screen, and dragging the map fetches the next area. Before any screen
 * opens, setUp starts the server, registers one user key both in the server's Store and in shared
 * prefs, and hands the server's public key to WapleCrypto. The helpers work as follows: open
 * places the device and selects the tab, waitFor lets background work reach the UI, and rows,
 * clicks and markers read the database, the server's data and the map.
 */
package net.norvito.waple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.net.URL;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import backend.Store;
import backend.WapleServer;
import net.norvito.waplesdk.SharedPrefs;
import net.norvito.waplesdk.WapleCrypto;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpotMapTest {
    /**
     * The application context, also used to resolve the server URL string.
     */
    private Context ctx;
    /**
     * Set by open and null before it runs; each JUnit test gets a new instance, so it never
     * carries over between tests.
     */
    private WapleSpotFragment tab;

    @Before
    public void setUp() throws Exception {
        // Must run before the key fetch below, which reads from this server's URL; tearDown stops
        // it after each test.
        WapleServer.start();
        ctx = RuntimeEnvironment.getApplication();
        // a user who passed the key exchange
        Store.users().put("mapuser0000000000000000000000001", new JSONObject());
        // The same key string as the one put into Store.users just above; the two must match.
        SharedPrefs.putStringSharedPreference(ctx, "SP_USERKEY", "mapuser0000000000000000000000001");
        // The "\A" delimiter matches only at the start of input, so next() returns the whole
        // response body as one token; its "m" and "e" fields become the public key.
        JSONObject key = new JSONObject(new Scanner(new URL(ctx.getString(R.string.waple_server_url) + "auth/server").openStream()).useDelimiter("\\A").next());
        WapleCrypto.setPublicKey(key.getString("m"), key.getString("e"));
    }

    @After
    public void tearDown() {
        WapleServer.stop();
    }

    /** Opens the main screen's map tab with the device at (lat, lng). */
    private MainActivity open(double lat, double lng) {
        // Permission and a network fix are in place before setupActivity, so a location lookup
        // made while the activity starts already finds (lat, lng).
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        // If no WapleSpotFragment is attached, tab stays as it was, and later calls on it throw.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof WapleSpotFragment) tab = (WapleSpotFragment) f;
        }
        return activity;
    }

    /**
     * Polls at most 200 times with 50 ms sleeps, about 10 s, and idles the main looper each round
     * so results posted from background threads are applied. It never fails on timeout: the
     * caller's asserts report that. The last idle flushes anything posted after the condition
     * turned true.
     */
    private void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The argument is pasted into the SQL, so callers can append a where clause, as in "waple_data
     * where lat < 37".
     */
    private int rows(String table) {
        Cursor c = SecretDBProxy.getInstance(ctx).rawQuery("select * from " + table, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Looks up the shop by "idx" in the server's own data. It returns -1 when no shop has that
     * idx, and 0 when the shop has no "clicks" field, because optInt defaults to 0.
     */
    private int clicks(int shop) throws Exception {
        JSONArray shops = Store.data.getJSONArray("shops");
        for (int i = 0; i < shops.length(); i++) {
            if (shops.getJSONObject(i).getInt("idx") == shop) return shops.getJSONObject(i).optInt("clicks");
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private List<Object> markers() throws Exception {
        GoogleMap map = ((SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        java.lang.reflect.Field f = GoogleMap.class.getDeclaredField("markers");
        f.setAccessible(true);
        return (List<Object>) f.get(map);
    }

    private void touch(View map, int action, float x, float y) {
        // Down time and event time are both "now" and meta state is 0. A matching DOWN/UP pair at
        // one point acts as a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void spotsOfTheAreaComeOnTheMapAndOpenTheirDetails() throws Exception {
        // At this position the map ends with 5 markers: 3 spot rows plus 2 shop rows.
        MainActivity activity = open(37.497, 127.0287);
        waitFor(() -> markers().size() == 5);
        assertEquals(3, rows("waple_data"));   // the riverside spot is outside the view
        assertEquals(2, rows("waple_shop"));
        assertEquals(5, markers().size());

        // tap the spot under the centre: the drawer shows its details
        View wrapper = (View) tab.getChildFragmentManager().findFragmentById(R.id.map).getView().getParent();
        touch(wrapper, MotionEvent.ACTION_DOWN, wrapper.getWidth() / 2f, wrapper.getHeight() / 2f);
        touch(wrapper, MotionEvent.ACTION_UP, wrapper.getWidth() / 2f, wrapper.getHeight() / 2f);
        waitFor(() -> ((MultipleOrientationSlidingDrawer) tab.getView().findViewById(R.id.slidingViewer)).isOpened());
        View drawer = tab.getView().findViewById(R.id.contentTabContent);
        assertEquals("Green Table Bistro", ((TextView) drawer.findViewById(R.id.tvPlaceName)).getText().toString());
        assertEquals("30 Gangnam-daero 94-gil, Seoul", ((TextView) drawer.findViewById(R.id.tvPlaceAddress)).getText().toString());
        // The Wi-Fi line is the connect_string resource followed by the network name.
        assertEquals(ctx.getString(R.string.connect_string) + "bistro2015", ((TextView) drawer.findViewById(R.id.tvWifiName)).getText().toString());

        // from the drawer to the shop's detail screen
        drawer.findViewById(R.id.ivWallpaper).performClick();
        // getNextStartedActivity removes the intent from the queue, so it can be read only once.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("102", detail.getStringExtra("id"));
        assertEquals(1, detail.getIntExtra("calltype", 0));
        // The id extra is the string "102", while the server counts clicks on shop idx 102. The
        // count is updated by an asynchronous request, so the test waits for it to go from 0 to 1.
        waitFor(() -> clicks(102) == 1);
        assertEquals(1, clicks(102));

        // drag the map east: the spots there come from the server too
        float y = wrapper.getHeight() / 2f;
        touch(wrapper, MotionEvent.ACTION_DOWN, 300, y);
        for (int x = 270; x >= 0; x -= 30) touch(wrapper, MotionEvent.ACTION_MOVE, x, y);
        touch(wrapper, MotionEvent.ACTION_UP, 0, y);
        // After the drag there is one more spot row, 3 becoming 4, and the marker list holds only
        // the one spot of the new view.
        waitFor(() -> rows("waple_data") == 4 && markers().size() == 1);
        assertEquals(4, rows("waple_data"));
        assertEquals(1, markers().size());
    }

    @Test
    public void shopReplyMissingAFieldStillLeavesTheSpots() throws Exception {
        // Removes "phone" from the first shop before the screen opens, so the server's shop reply
        // lacks that field.
        Store.data.getJSONArray("shops").getJSONObject(0).remove("phone");
        open(37.497, 127.0287);
        waitFor(() -> markers().size() == 3);
        // the spots are stored and shown; the shops' failed write is rolled back and closed
        assertEquals(3, markers().size());
        assertEquals(0, rows("waple_shop"));
        // No transaction may be left open on the shared database after the failed shop write.
        assertFalse(SecretDBProxy.getInstance(ctx).inTransaction());
    }

    @Test
    public void gpsIsAskedWhenTheNetworkIsOff() throws Exception {
        // Same provider setup as open, but LocationUtil is called directly with no activity.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location net = new Location(LocationManager.NETWORK_PROVIDER);
        net.setLatitude(37.497);
        net.setLongitude(127.0287);
        shadowOf(lm).simulateLocation(net);
        // With NETWORK on and GPS off, the network fix at latitude 37.497 is returned.
        assertEquals(37.497, LocationUtil.getBestCurrentLocation(ctx).getLatitude(), 1e-9);

        // Swapping providers, with NETWORK off and GPS on, makes the GPS fix at 37.5665 the
        // answer.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(37.5665);
        gps.setLongitude(126.978);
        shadowOf(lm).simulateLocation(gps);
        assertEquals(37.5665, LocationUtil.getBestCurrentLocation(ctx).getLatitude(), 1e-9);
    }

    @Test
    public void areaWithoutSpotsLeavesTheMapEmpty() throws Exception {
        open(36.2, 127.9);
        // Nothing is expected to appear, so there is no condition to poll. This is a fixed 40 × 50
        // ms, about 2 s, for any request to finish.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(0, rows("waple_data where lat < 37"));   // none around (36.2, 127.9)
        assertEquals(0, markers().size());
        assertFalse(((MultipleOrientationSlidingDrawer) tab.getView().findViewById(R.id.slidingViewer)).isOpened());
        // The zoom-level hint view must not be VISIBLE; both GONE and INVISIBLE pass.
        assertTrue(tab.getView().findViewById(R.id.llViewZoomLevelHide).getVisibility() != View.VISIBLE);
    }
}
