/*
 * Tests the shops tab, shop and venue details, the menu and the review screens against the seed
 * data that backend.WapleServer serves. setUp restarts the server, loads its public key, registers
 * KEY as a known user and syncs it into the app. It then places the device at a network-provided
 * position near Gangnam station with GPS off. The screens load over the network on background
 * threads, so each test builds one under Robolectric and polls with waitFor. shopIntent and
 * venueIntent give the two kinds of detail: an app shop with id 101 and a venue with a text id,
 * both calltype 2 unless a test changes it. Writes are checked by reading backend.Store after the
 * screen posts.
 */
package net.norvito.waple;

import static net.norvito.waple.AccountSetup.text;
import static net.norvito.waple.AccountSetup.waitFor;
import static net.norvito.waple.AccountSetup.withText;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.Callable;

import net.norvito.waplesdk.SharedPrefs;
import net.norvito.waplesdk.UserKeyHolder;
import net.norvito.waplesdk.WapleCrypto;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shops tab, shop/venue detail, menu, reviews, on the positions and shops of seed.json. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * The user key registered with the server in setUp; texts posted by the tests are stored under
     * it.
     */
    static final String KEY = "fedcba9876543210fedcba9876543210";
    Application app;

    @Before
    public void setUp() throws Exception {
        // Stopped and started again so each test talks to a newly started server.
        backend.WapleServer.stop();
        backend.WapleServer.start();
        app = RuntimeEnvironment.getApplication();
        JSONObject k = new JSONObject(get(app.getString(R.string.waple_server_url) + "auth/server"));
        // The app needs the server's public key parts m and e before it sends any request.
        WapleCrypto.setPublicKey(k.getString("m"), k.getString("e"));
        backend.Store.users().put(KEY, new JSONObject());
        SharedPrefs.putStringSharedPreference(app, "SP_USERKEY", KEY);
        // Synced after the preference is written, so the app's key holder picks up KEY.
        UserKeyHolder.syncUserkey(app);
        // The device stands near Gangnam station; the network knows where, GPS is off.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS disabled the shops tab covers itself with the location overlay, while the
        // network provider still gives a position.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(37.4979);
        here.setLongitude(127.0276);
        here.setTime(System.currentTimeMillis());
        // The tab's address and venue distances come from this fix.
        shadowOf(lm).simulateLocation(here);
    }

    @Test
    public void shopsTabShowsAddressCarouselAndVenues() throws Exception {
        // A plain FragmentActivity hosts the tab, and commitNow attaches it synchronously.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ShopFragment.newInstance()).commitNow();
        final View root = host.findViewById(android.R.id.content);
        final ListView list = (ListView) root.findViewById(R.id.near_listView);
        final AutoScrollViewPager pager = (AutoScrollViewPager) root.findViewById(R.id.moim_shop_pager);
        // Waits until the address, exactly three list rows and at least one carousel page have
        // loaded; the three rows are the carousel header plus the two venues in reach.
        waitFor(() -> text(root, R.id.MyLoc_txt).length() > 0 && list.getCount() == 3 && pager.getAdapter().getCount() > 0);

        assertEquals("396 Gangnam-daero, Gangnam-gu, Seoul", text(root, R.id.MyLoc_txt));
        // Venues within reach, nearest first, below the carousel header; Busan's park is not listed.
        assertEquals("Corner Bakery", FoursquareVenues.getParsedFoursquareVenues().get(0).getName());
        // The parsed venues are read straight from FoursquareVenues, which the tab filled.
        assertEquals("Station Books", FoursquareVenues.getParsedFoursquareVenues().get(1).getName());
        assertNotNull(withText(list, "Corner Bakery"));
        // GPS is off: the overlay covers the tab, its button opens the location settings.
        assertEquals(View.VISIBLE, root.findViewById(R.id.Blind_layout).getVisibility());
        root.findViewById(R.id.GPS_btn).performClick();
        // The button starts the system location settings, read as the next started activity.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());

        // The carousel shows (it has a height), holds the two nearby premium shops and turns by itself.
        assertTrue(pager.getHeight() > 0);
        assertNotNull(withText(pager, "Morning Cup Cafe"));
        // Starts on page 0, and waitFor then sees the auto scroll move to page 1.
        assertEquals(0, pager.getCurrentItem());
        waitFor(() -> pager.getCurrentItem() == 1);
        assertNotNull(withText(pager, "Green Table Bistro"));

        // A venue row opens its detail screen.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Position 1 is the first row after the header, Corner Bakery, whose id and calltype 2 go
        // into the detail intent.
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("4bfa01cafe", detail.getStringExtra("id"));
        assertEquals(2, detail.getIntExtra("calltype", 0));
    }

    @Test
    public void shopsTabWithUnknownUserKeyTellsSo() throws Exception {
        // Without KEY in Store the server refuses the user, the app shows the userkey_fail toast
        // and the carousel stays empty.
        backend.Store.users().remove(KEY);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ShopFragment.newInstance()).commitNow();
        waitFor(() -> ShadowToast.showedCustomToast(app.getString(R.string.userkey_fail), R.id.net_norvito_waplesdk_textView));
        // The carousel adapter exists but has no pages.
        assertEquals(0, ((AutoScrollViewPager) host.findViewById(R.id.moim_shop_pager)).getAdapter().getCount());
    }

    @Test
    public void detailOfWapleShop() throws Exception {
        // calltype 5 with a push_idx makes the detail report the push open, which is checked at
        // the end.
        Intent intent = shopIntent().putExtra("calltype", 5).putExtra("push_idx", "77");
        final DetailActivity screen = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        final ViewGroup reviews = (ViewGroup) screen.findViewById(R.id.review_layout);
        // "1/3" is the first of the shop's three photos.
        waitFor(() -> reviews.getChildCount() > 0 && text(screen.findViewById(android.R.id.content), R.id.img_cnt).equals("1/3"));

        assertEquals("02-555-0101", text(screen.findViewById(android.R.id.content), R.id.Tel_txt));
        // The menu summary joins the shop's menu groups with a slash.
        assertEquals("Coffee/Dessert", text(screen.findViewById(android.R.id.content), R.id.menu_all));
        // Five of the six reviews, newest first.
        assertEquals(5, reviews.getChildCount());
        assertEquals("Busy at lunch", text(reviews.getChildAt(0), R.id.Usermsg_txt));
        // Dates show as year.month.day.
        assertEquals("2026.12.09", text(reviews.getChildAt(0), R.id.Timestamp_txt));
        // The map pin: the camera frames the shop at zoom 15.
        SupportMapFragment map = (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map);
        // The camera target sits 0.001 north of the shop's latitude 37.4985, that is 37.4995,
        // checked to 1e-9.
        assertEquals(37.4985 + 0.001, map.getMap().getCameraPosition().target.latitude, 1e-9);
        assertEquals(15f, map.getMap().getCameraPosition().zoom, 0f);

        // A photo opens the photo viewer at that photo.
        ((ViewGroup) screen.findViewById(R.id.Image_pager)).getChildAt(0).performClick();
        // The viewer is a dialog, so it is found through ShadowDialog and closed before the next
        // step.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PhotoViewerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // The floating button opens the ad over the screen.
        screen.findViewById(R.id.Floating_btn).performClick();
        // Once the ad shows, its background takes clicks over the screen beneath it.
        assertTrue(screen.findViewById(R.id.Ad_bg).isClickable());

        // After two seconds on the screen one conversion is counted; the push open was reported.
        final JSONObject shop = backend.Store.data.getJSONArray("shops").getJSONObject(0);
        // The conversions counter of the first shop in Store, the shop with id 101.
        waitFor(() -> shop.optInt("conversions") == 1);
        waitFor(() -> backend.Store.data.getJSONObject("push").getJSONObject("opened").has("77"));
    }

    @Test
    public void detailOfFoursquareVenue() throws Exception {
        // A venue detail, with calltype 2 and no push_idx.
        final DetailActivity screen = Robolectric.buildActivity(DetailActivity.class, venueIntent()).setup().get();
        final ViewGroup reviews = (ViewGroup) screen.findViewById(R.id.review_layout);
        waitFor(() -> reviews.getChildCount() > 0);

        // Tips and the users' text, newest first; photos and category from the venue search.
        assertEquals(3, reviews.getChildCount());
        assertEquals("Bread sells out by noon", text(reviews.getChildAt(0), R.id.Usermsg_txt));
        assertEquals("Opens at 7", text(reviews.getChildAt(1), R.id.Usermsg_txt));
        assertEquals("Try the salt bread", text(reviews.getChildAt(2), R.id.Usermsg_txt));
        // "1/2" is the first of the venue's two photos.
        assertEquals("1/2", text(screen.findViewById(android.R.id.content), R.id.img_cnt));
        assertEquals("Bakery", text(screen.findViewById(android.R.id.content), R.id.introduce));
        assertEquals("02-555-0301", text(screen.findViewById(android.R.id.content), R.id.Tel_txt));
        // The floating ad button is hidden on venue details.
        assertEquals(View.GONE, screen.findViewById(R.id.Floating_btn).getVisibility());
    }

    @Test
    public void menuShowsItemsAndPrices() throws Exception {
        final DetailActivity screen = Robolectric.buildActivity(DetailActivity.class, shopIntent()).setup().get();
        waitFor(() -> text(screen.findViewById(android.R.id.content), R.id.menu_all).length() > 0);
        screen.findViewById(R.id.menu_detail_txt).performClick();
        // Tapping the menu text starts MenuActivity; Robolectric only records the intent, so the
        // test starts it itself.
        Intent menuIntent = shadowOf(screen).getNextStartedActivity();

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, menuIntent).setup().get();
        ExpandableListView list = (ExpandableListView) menu.findViewById(R.id.scroll);
        // Two menu groups, with the first expanded from the start so its Americano row is in the
        // list.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertTrue(list.isGroupExpanded(0));
        View americano = withText(list, "Americano");
        assertNotNull(americano);
        // The price is read from the row that holds the name, with a thousands comma.
        assertEquals("4,000", text((View) americano.getParent(), R.id.price));
    }

    @Test
    public void menuRowWithoutPriceShowsNoEarlierPrice() throws Exception {
        // The adapter is built directly: one group, and one child list of two items where the
        // second has an empty price.
        Menu coffee = new Menu();
        coffee.menu = "Coffee";
        MenuChild americano = new MenuChild(), water = new MenuChild();
        americano.name = "Americano";
        americano.price = "4,000";
        water.name = "Water";
        water.price = "";
        PremiumMenuAdapter adapter = new PremiumMenuAdapter(app, new ArrayList<>(Arrays.asList(coffee)),
                new ArrayList<>(Arrays.asList(new ArrayList<>(Arrays.asList(americano, water)))));
        // null convertView: the adapter inflates a new row.
        View row = adapter.getChildView(0, 0, false, null, null);
        assertEquals("4,000", text(row, R.id.price));
        // The same row, recycled for the item without a price.
        adapter.getChildView(0, 1, false, row, null);
        assertEquals("Water", text(row, R.id.menu_name));
        assertEquals("", text(row, R.id.price));
    }

    @Test
    public void venueRepliesWithMissingPartsAreRead() throws Exception {
        // A venue without a location is left out; the rest are listed.
        String explore = "{\"response\":{\"groups\":[{\"items\":[{\"venue\":{\"id\":\"a\",\"name\":\"Kiosk\"}},"
                + "{\"venue\":{\"id\":\"b\",\"name\":\"Corner Bakery\",\"location\":{\"address\":\"5 Seocho-daero\",\"distance\":120}}}]}]}}";
        // Kiosk has no location, so only the second item, Corner Bakery, is kept; true reports a
        // successful parse.
        assertTrue(FoursquareVenues.createFoursquareVenues(explore));
        assertEquals("Corner Bakery", FoursquareVenues.getParsedFoursquareVenues().get(0).getName());
        assertEquals(1, FoursquareVenues.getParsedFoursquareVenues().size());
        // FoursquareVenueFactory must read the same reply the same way.
        assertTrue(FoursquareVenueFactory.createFoursquareVenues(explore));
        assertEquals(1, FoursquareVenueFactory.getParsedFoursquareVenues().size());

        // A detail with an address but no contact, no category and no photos still gives its tips.
        String detail = "{\"response\":{\"venue\":{\"name\":\"Kiosk\",\"location\":{\"address\":\"1 Teheran-ro\"},\"categories\":[],"
                + "\"tips\":{\"groups\":[{\"items\":[{\"text\":\"Open late\",\"createdAt\":1765000000}]}]}}}}";
        // Tips are cleared before parsing, so index 0 can only come from this reply.
        FoursquareVenues.getDetailVenue().mTips.clear();
        assertEquals("Open late", FoursquareVenues.getFoursquareDetailVenue(detail).mTips.get(0).mText);
        FoursquareVenueFactory.getDetailVenue().mTips.clear();
        // The factory's detail parse must give the same tip.
        assertEquals("Open late", FoursquareVenueFactory.getFoursquareDetailVenue(detail).mTips.get(0).mText);
    }

    @Test
    public void reviewOfWapleShopIsPostedAndListed() throws Exception {
        // shopIntent's shop id 101 is the first shop in Store, the one whose posted texts are
        // checked below.
        final ReviewActivity screen = Robolectric.buildActivity(ReviewActivity.class, shopIntent()).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.scroll);
        // Six seeded texts for shop 101.
        waitFor(() -> list.getCount() == 6);

        ((TextView) screen.findViewById(R.id.Usermsg_edit)).setText("Lovely terrace");
        screen.findViewById(R.id.Upload_btn).performClick();
        // The new text goes to the top of review_val at once, before the server has stored it.
        assertEquals("Lovely terrace", screen.review_val.get(0).talk);
        final JSONArray stored = backend.Store.data.getJSONArray("shops").getJSONObject(0).getJSONArray("reviews");
        // On the server it is appended as the seventh, index 6, under the user KEY.
        waitFor(() -> stored.length() == 7);
        assertEquals(KEY, stored.getJSONObject(6).getString("user"));

        // Opened again, the screen lists it from the server, on top.
        final ReviewActivity again = Robolectric.buildActivity(ReviewActivity.class, shopIntent()).setup().get();
        // Opened again, the list comes from the server: seven entries, newest first.
        waitFor(() -> again.review_val.size() == 7);
        assertEquals("Lovely terrace", again.review_val.get(0).talk);
    }

    @Test
    public void textOnVenueIsPostedAndListed() throws Exception {
        final DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, venueIntent()).setup().get();
        // Three texts for the venue, as detailOfFoursquareVenue shows; the review button then
        // opens ReviewActivity.
        waitFor(() -> ((ViewGroup) detail.findViewById(R.id.review_layout)).getChildCount() == 3);
        detail.findViewById(R.id.btn_review_detail).performClick();
        // The recorded intent is started by hand, carrying the venue to the review screen.
        ReviewActivity screen = Robolectric.buildActivity(ReviewActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.scroll);
        assertEquals(3, list.getCount());

        ((TextView) screen.findViewById(R.id.Usermsg_edit)).setText("Good coffee too");
        screen.findViewById(R.id.Upload_btn).performClick();
        // Posting adds a row at once, 3 to 4, and puts the text first among the venue's tips.
        assertEquals(4, list.getCount());
        assertEquals("Good coffee too", FoursquareVenues.getDetailVenue().mTips.get(0).mText);
        final JSONArray texts = backend.Store.data.getJSONObject("venue_texts").getJSONArray("4bfa01cafe");
        // The venue's stored texts grow from one to two, with the new one last.
        waitFor(() -> texts.length() == 2);
        assertEquals("Good coffee too", texts.getJSONObject(1).getString("text"));
    }

    @Test
    public void emptyReviewIsRefused() throws Exception {
        final ReviewActivity screen = Robolectric.buildActivity(ReviewActivity.class, shopIntent()).setup().get();
        waitFor(() -> screen.review_val.size() == 6);
        // Tapped with nothing typed.
        screen.findViewById(R.id.Upload_btn).performClick();
        assertTrue(ShadowToast.showedCustomToast(app.getString(R.string.enter_msg), R.id.net_norvito_waplesdk_textView));
        assertEquals(6, screen.review_val.size());
        // Gives any post 100 ms on the looper and in real time to reach the server before the
        // stored count is read.
        idle();
        assertEquals(6, backend.Store.data.getJSONArray("shops").getJSONObject(0).getJSONArray("reviews").length());
    }

    static Intent shopIntent() {
        // Shop id 101 with calltype 2; tests add the calltype 5 and push_idx extras where they
        // need them.
        return new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("id", "101")
                .putExtra("name", "Morning Cup Cafe").putExtra("address", "12 Teheran-ro, Gangnam-gu, Seoul")
                .putExtra("position", new LatLng(37.4985, 127.0280)).putExtra("tel", "02-555-0101").putExtra("calltype", 2);
    }

    static Intent venueIntent() {
        // Corner Bakery, the venue the shops tab lists first and opens with this same id.
        return new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("id", "4bfa01cafe")
                .putExtra("name", "Corner Bakery").putExtra("address", "5 Seocho-daero 77-gil, Seoul")
                .putExtra("position", new LatLng(37.4990, 127.0265)).putExtra("tel", "02-555-0301").putExtra("calltype", 2);
    }

    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // \A matches only at the start of input, so next() returns the whole body; an empty
            // body throws NoSuchElementException.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    static void idle() throws Exception {
        // Runs the main looper through 100 ms of simulated time, then sleeps 100 ms of real time
        // for background threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
    }
}
