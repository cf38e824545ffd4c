/*
 * Shows one venue's detail screen as a dragger activity that enters from the right. All its input
 * comes from intent extras ("id", "name", "address", "position", "tel", "calltype", and optionally
 * "introduce", "url" and "push_idx"). onCreate picks the venue source from the id's shape. Ids
 * containing '-' or made only of digits take the WAPLE path: encrypted shop-detail and review
 * POSTs, a menu summary and a floating ad button. Every other id takes the Foursquare path: a
 * venue GET plus a user-text GET, and both must finish before tips are drawn. Network callbacks
 * write into fields the nested pager adapter and reviewLayout read live, and a delayed handler
 * message records a conversion two seconds after creation unless onStop cancels it first.
 */
package net.norvito.waple;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.github.ppamorim.dragger.DraggerActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.security.PublicKey;

import net.norvito.waple.util.UrlUtils;
import net.norvito.waplesdk.WapleSDKJniManager;
import net.norvito.waplesdk.CommonUtils;
import net.norvito.waplesdk.RequestManager;
import net.norvito.waplesdk.UserKeyHolder;
import net.norvito.waplesdk.WapleDatabase;
import net.norvito.waplesdk.ToastHelper;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.WifiLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends DraggerActivity {
    /**
     * Holds only a weak reference back to this activity. The message 0 that onCreate posts reaches
     * handleMessage through it.
     */
    private final MessageHandler messageHandler = new MessageHandler(this);
    private LinearLayout reviewLayout;
    /**
     * Each of these two flags becomes true when its Foursquare-path request finishes, whether it
     * succeeds or fails. showReviews draws tips only once both are true.
     */
    private boolean foursquareLoaded;
    private boolean reviewsLoaded;
    /**
     * Starts as FOURSQUARE. onCreate switches it to WAPLE from the id's shape before any request
     * is sent, and every later branch reads it.
     */
    private SourceType venueSource = SourceType.FOURSQUARE;
    private String venueId;
    private String venueName;
    private String venueAddress;
    private LatLng venuePosition;

    /**
     * The values 3, 4 and 5 trigger extra work in onCreate and stop loadShopDetail from loading
     * the ad image. The value 1 makes showPhone look the number up for Foursquare venues.
     */
    private int callType;
    private DetailActivity.ImagePagerAdapter imagePagerAdapter = new DetailActivity.ImagePagerAdapter();
    /**
     * Backing list for imagePagerAdapter. showVenueInfo replaces it wholesale and loadShopDetail
     * appends to it, so the adapter must read this field each time rather than keep a copy.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    /**
     * onCreate overwrites this with the "tel" extra, which is null when that extra is absent.
     */
    private String telephone = "-";
    /**
     * Raw menu text from the shop detail reply, passed unchanged to MenuActivity. The literal
     * "none" means there is no menu.
     */
    private String menuString="";
    /**
     * Parallel lists: menuItems.get(i) holds the entries of the category stored at
     * menuCategories.get(i).
     */
    private ArrayList<StringHolder> menuCategories = new ArrayList<>();
    private ArrayList<ArrayList<StringPair>> menuItems = new ArrayList<>();

    /**
     * Last scroll offset accepted by the FAB scroll listener. scrollThresholdPx is 2dp converted
     * to pixels and is set only on the WAPLE path.
     */
    private int lastScrollY;
    private int scrollThresholdPx;

    /**
     * Runs when the delayed message 0 fires. Foursquare venues send an Analytics "shop_conversion"
     * event, while WAPLE venues POST shop_idx and conversion=1 and ignore both the reply and any
     * error.
     */
    public void handleMessage(Message msg) {
        if (venueSource.equals(SourceType.FOURSQUARE)) {
            Tracker tracker = ((GoogleAnalyticsV4)getApplication()).getTracker(GoogleAnalyticsV4.TrackerName.APP_TRACKER);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("shop")
                    .setAction("conversion")
                    .setLabel("shop_conversion")
                    .build());
        } else {
            com.android.volley.RequestQueue queue = RequestManager.getRequestQueue();
            final String premiumStaticUrl = WapleSDKJniManager.getPremiumStaticUrl(this);
            com.android.volley.toolbox.StringRequest statisticPostRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, premiumStaticUrl,
                    new com.android.volley.Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                        }
                    },
                    new com.android.volley.Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(com.android.volley.VolleyError error) {
                        }
                    }
            ) {
                // Volley calls getParams while building the form body, so venueId is read at send
                // time, not when the request is created.
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("shop_idx", venueId);
                    params.put("conversion", String.valueOf(1));
                    return params;
                }
            };
            queue.add(statisticPostRequest);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Pairs with reportActivityStop in onStop so Analytics sees when this screen starts and
        // stops.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancels a conversion that is still pending, so leaving the screen within two seconds of
        // creation records nothing. onStart never re-posts the message, so a restarted screen does
        // not record one either.
        if (messageHandler.hasMessages(0)) {
            messageHandler.removeMessages(0);
        }
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onBackPressed() {
        final FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.Floating_btn);

        // A FAB that is VISIBLE or GONE means no ad overlay is open, so back closes the screen and
        // clears the shared tip list. Any other visibility (INVISIBLE) is treated as the FAB
        // having been turned into the ad image, so back reverses that instead. It also makes the
        // overlay stop catching clicks.
        if (fab.getVisibility() == View.VISIBLE || fab.getVisibility() == View.GONE) {
            super.onBackPressed();
            // Empties the tip list held by the object FoursquareVenues.getDetailVenue() returns.
            // loadVenueData empties the same list before loading.
            FoursquareVenues.getDetailVenue().mTips.clear();
        } else {
            com.konifar.fab_transformation.FabTransformation.with(fab)
                    .setOverlay(findViewById(R.id.Ad_bg))
                    .transformFrom(findViewById(R.id.Ad_img));
            findViewById(R.id.Ad_bg).setClickable(false);
        }
    }

    /**
     * Returns true when every char is a digit. "12345" gives true and "4a5" gives false. An empty
     * string gives true because the loop never runs. Character.isDigit also accepts non-ASCII
     * digits.
     */
    private boolean isNumeric(String str) {
        for (char c : str.toCharArray())
        {
            if (!Character.isDigit(c)) return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate to turn off the default transition animation for this
        // window.
        overridePendingTransition(0, 0);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detail);

        setDraggerPosition(com.github.ppamorim.dragger.DraggerPosition.RIGHT);
        setSlideEnabled(false);
        // Posts message 0 to run after 2000 ms; it reaches handleMessage through MessageHandler,
        // and onStop removes it if it is still queued.
        messageHandler.sendEmptyMessageDelayed(0, 2000);

        Tracker tracker = ((GoogleAnalyticsV4)getApplication()).getTracker(GoogleAnalyticsV4.TrackerName.APP_TRACKER);
        tracker.setScreenName("DetailActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        Intent intent = getIntent();
        // Everything after this depends on the "id" extra. If it is missing, venueId is null and
        // the contains call below throws NullPointerException.
        venueId = intent.getStringExtra("id");
        venuePosition = intent.getParcelableExtra("position");
        venueAddress = intent.getStringExtra("address");
        venueName = intent.getStringExtra("name");
        callType = intent.getIntExtra("calltype", 0);
        telephone = intent.getStringExtra("tel");

        // Only calltypes 3, 4 and 5 do extra work here. Every other value passes through the
        // switch unchanged.
        switch (callType) {
            // Reports the push id back with a POST; the result is ignored.
            case 5: {
                com.android.volley.RequestQueue queue = RequestManager.getRequestQueue();
                final String url = WapleSDKJniManager.getPushbackUrl(this);
                final String push_idx = intent.getStringExtra("push_idx");
                com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, url,
                        new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                            }
                        },
                        new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(com.android.volley.VolleyError error) {

                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("push_idx", push_idx);
                        return params;
                    }
                };
                queue.add(stringRequest);
                break;
            }
            case 4:
                WifiLogger.write(this, 12);
                break;
            case 3:
                WifiLogger.write(this, 14);
                break;
        }

        // An id such as "1042" or "a-b" is treated as WAPLE, while "4b1f2c" stays FOURSQUARE. This
        // check must run before showPhone and the loaders, because they all branch on venueSource.
        if (venueId.contains("-") || isNumeric(venueId)) {
            venueSource = SourceType.WAPLE;
        }

        TextView desc = (TextView)findViewById(R.id.Desc_txt);
        String name = intent.getStringExtra("name");
        if (name != null) {
            desc.setText(name);
        }

        // If Play services are unavailable, the user gets a system notification and the map
        // fragment is never asked for a map. The map overlay click below is still wired either
        // way.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());

        if (resultCode != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().showErrorNotification(getApplicationContext(), resultCode);
        } else {
            SupportMapFragment fragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
            fragment.getMapAsync(new OnMapReadyCallback() {

                @Override
                public void onMapReady(GoogleMap googleMap) {
                    if (googleMap != null) {
                        googleMap.getUiSettings().setRotateGesturesEnabled(false);
                        googleMap.getUiSettings().setMapToolbarEnabled(false);
                        googleMap.addMarker(new MarkerOptions().
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin_shop))
                                .position(venuePosition));
                        // Centres the camera 0.001 degrees north and 0.002 degrees west of the
                        // venue at zoom 15, so the pin sits below and to the right of the centre.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(venuePosition.latitude + 0.001, venuePosition.longitude - 0.002), 15));
                    }
                }
            });
        }

        View view = findViewById(R.id.MapOverlay_view);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WifiLogger.write(DetailActivity.this, 6);

                // Opens the Google Maps app only if it is installed. For a venue at 10.0,20.0
                // named Cafe, the URI becomes geo:10.0,20.0?q=10.0,20.0(Cafe), which puts a
                // labelled pin on the venue. Without the app, a toast is shown instead.
                if (getPackageManager().getLaunchIntentForPackage("com.google.android.apps.maps") != null) {
                    Uri gmmIntentUri = Uri.parse("geo:" + venuePosition.latitude + "," + venuePosition.longitude
                            + "?q=" + venuePosition.latitude + "," + venuePosition.longitude + "(" + venueName + ")");
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                } else {
                    ToastHelper.getInstance(DetailActivity.this).showToast(getString(R.string.err_googlemap));
                }
            }
        });

        View back = findViewById(R.id.Back_btn);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeActivity();
            }
        });

        // Reads callType and venueSource, so it must run after both have been set above.
        showPhone();

        TextView address = (TextView)findViewById(R.id.Address_txt);
        address.setText(this.venueAddress);

        // reviewLayout has to be assigned before the loaders start, because their callbacks add
        // rows to it.
        reviewLayout = (LinearLayout)findViewById(R.id.review_layout);
        View btnDetail = findViewById(R.id.btn_review_detail);
        btnDetail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Forwards this screen's venue fields and callType unchanged to ReviewActivity.
                Intent intent = new Intent(DetailActivity.this, ReviewActivity.class);
                intent.putExtra("id", venueId);
                intent.putExtra("name", venueName);
                intent.putExtra("address", venueAddress);
                intent.putExtra("position", venuePosition);
                intent.putExtra("tel", telephone);
                intent.putExtra("calltype", callType);
                startActivity(intent);
            }
        });

        ViewPager imagePager = (ViewPager)findViewById(R.id.Image_pager);
        imagePager.setAdapter(imagePagerAdapter);
        imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                TextView count = (TextView)findViewById(R.id.img_cnt);
                // Page positions start at zero, so selecting index 2 of five images shows "3/5".
                count.setText((position + 1) + "/" + imageUrls.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The WAPLE path shows the "introduce" extra and fetches shop detail and premium reviews.
        // The Foursquare path fetches the venue and its user texts and collapses the menu block.
        if (venueSource.equals(SourceType.WAPLE)) {
            TextView introduce = (TextView)findViewById(R.id.introduce);
            introduce.setText(intent.getStringExtra("introduce"));
            loadShopDetail();
            getPremiumReviewData();
        } else {
            loadVenueData();
            hideMenuViews();
        }

        final FloatingActionButton fab = (FloatingActionButton)findViewById(R.id.Floating_btn);
        final View overlay = findViewById(R.id.Ad_bg);
        // Tapping the dimmed overlay while the FAB is not VISIBLE turns the ad image back into the
        // FAB. The overlay then lets clicks pass through again.
        overlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fab.getVisibility() != View.VISIBLE) {
                    com.konifar.fab_transformation.FabTransformation.with(fab)
                            .setOverlay(overlay)
                            .transformFrom(findViewById(R.id.Ad_img));
                    overlay.setClickable(false);
                }
            }
        });

        // Foursquare venues never show the FAB. On WAPLE venues the scroll listener hides it when
        // scrolling down and shows it when scrolling up.
        if (venueSource == SourceType.FOURSQUARE) {
            fab.setVisibility(View.GONE);
        } else {
            scrollThresholdPx = CommonUtils.dpToPx(this, 2);
            ((ParallaxScrollView) findViewById(R.id.main_scroll)).setOnScrollChangedListener(new ParallaxScrollView.OnScrollChangedListener() {
                @Override
                public void onScrollChanged(ScrollView scrollView, int x, int y, int oldx, int oldy) {
                    // Moves smaller than 2dp change nothing but still update lastScrollY. With a
                    // 4px threshold, scrolling from 10 to 20 hides a visible FAB and stores 20. If
                    // the FAB was already hidden, the early return leaves lastScrollY at 10.
                    boolean scrollThresholdReached = (Math.abs(y - lastScrollY) > scrollThresholdPx);
                    if (scrollThresholdReached) {
                        if (y > lastScrollY) {
                            if (fab.getVisibility() != View.VISIBLE) {
                                return;
                            }
                            fab.hide();
                        } else {
                            if (fab.getVisibility() == View.VISIBLE) {
                                return;
                            }
                            fab.show();
                        }
                    }
                    lastScrollY = y;
                }
            });

            fab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Only a VISIBLE FAB expands into the ad image. The overlay then becomes
                    // clickable, so a tap on it or a back press can reverse the expansion.
                    if (v.getVisibility() == View.VISIBLE) {
                        WifiLogger.write(DetailActivity.this, 15);

                        com.konifar.fab_transformation.FabTransformation.with(fab)
                                .setOverlay(overlay)
                                .transformTo(findViewById(R.id.Ad_img));
                        overlay.setClickable(true);
                    }
                }
            });
        }

        // A "url" extra shows the ad at once: the image is loaded into Ad_img and the FAB is
        // transformed into it without any tap.
        if (intent.hasExtra("url")) {
            ImageView adImage = (ImageView)findViewById(R.id.Ad_img);
            Glide.with(this)
                    .load(intent.getStringExtra("url"))
                    .centerCrop()
                    .crossFade()
                    .into(adImage);

            com.konifar.fab_transformation.FabTransformation.with(fab)
                    .setOverlay(overlay)
                    .transformTo(adImage);
            overlay.setClickable(true);
        }
    }

    /**
     * Collapses the menu block. menu_line, menu_text, menu_all, img_no_menu and imageView29 get
     * zero height and zero top margin, while menu_text1 and menu_detail_txt are only made
     * INVISIBLE and keep their space. The casts require each view's parent to be a RelativeLayout,
     * otherwise they throw ClassCastException.
     */
    @SuppressLint("WrongViewCast")
    private void hideMenuViews() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.menu_line).getLayoutParams();
        // Changing the view's own LayoutParams and setting them back requests a new layout with
        // the zero size.
        lp.height = 0;
        lp.topMargin = 0;
        findViewById(R.id.menu_line).setLayoutParams(lp);
        RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) findViewById(R.id.menu_text).getLayoutParams();
        lp1.height = 0;
        lp1.topMargin = 0;
        findViewById(R.id.menu_text).setVisibility(View.INVISIBLE);
        findViewById(R.id.menu_text).setLayoutParams(lp1);
        findViewById(R.id.menu_text1).setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) findViewById(R.id.menu_all).getLayoutParams();
        lp2.height = 0;
        lp2.topMargin = 0;
        findViewById(R.id.menu_all).setVisibility(View.INVISIBLE);
        findViewById(R.id.menu_all).setLayoutParams(lp2);
        RelativeLayout.LayoutParams lp3 = (RelativeLayout.LayoutParams) findViewById(R.id.img_no_menu).getLayoutParams();
        lp3.height = 0;
        lp3.topMargin = 0;
        findViewById(R.id.img_no_menu).setVisibility(View.INVISIBLE);
        findViewById(R.id.img_no_menu).setLayoutParams(lp3);
        findViewById(R.id.menu_detail_txt).setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams lp4 = (RelativeLayout.LayoutParams) findViewById(R.id.imageView29).getLayoutParams();
        lp4.height = 0;
        lp4.topMargin = 0;
        findViewById(R.id.imageView29).setVisibility(View.INVISIBLE);
        findViewById(R.id.imageView29).setLayoutParams(lp4);
    }

    /**
     * POSTs the venue id and the default locale's country code (sent under "lang") through the
     * encrypted request scheme. It then lists up to five returned reviews in reviewLayout.
     */
    public void getPremiumReviewData(){
        final JSONObject dataObj = new JSONObject();
        String lang;
        try {
            // A JSONException here is only printed. The request is still sent with whatever fields
            // were set.
            dataObj.put("idx", venueId);
            lang = Locale.getDefault().getCountry();
            dataObj.put("lang", lang);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        com.android.volley.RequestQueue queue = RequestManager.getRequestQueue();
        final String url = WapleSDKJniManager.getSCOMSUrl(this);
        com.android.volley.toolbox.StringRequest getPremiumReviews = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            try {
                                JSONObject obj = new JSONObject(response);
                                // The reply is JSON whose "i" field holds the result encrypted
                                // with the same user key sent in getParams. It decrypts to JSON
                                // holding the review array under "a".
                                String result = WapleCrypto.decrypt(DetailActivity.this, UserKeyHolder.getUserKey(DetailActivity.this), obj.getString("i"));
                                JSONObject resultObj = new JSONObject(result);

                                JSONArray reviewArray = resultObj.getJSONArray("a");
                                int len = reviewArray.length();
                                // Caps the list at five entries. A reply with eight reviews adds
                                // five rows, and a reply with none adds the empty-state line
                                // instead.
                                len = Math.min(5, len);

                                for (int i = 0; i < len; i++) {
                                    JSONObject review = reviewArray.getJSONObject(i);

                                    View item_view = View.inflate(DetailActivity.this, R.layout.content_item, null);
                                    TextView talkText = (TextView)item_view.findViewById(R.id.Usermsg_txt);
                                    TextView timeText = (TextView)item_view.findViewById(R.id.Timestamp_txt);
                                    talkText.setText(review.getString("talk"));
                                    // Replaces dashes with dots, so a YYYY-MM-DD date shows as
                                    // YYYY.MM.DD.
                                    timeText.setText(review.getString("regdate").replaceAll("-","."));
                                    reviewLayout.addView(item_view);
                                }

                                if (len == 0) {
                                    TextView ct = new TextView(DetailActivity.this);
                                    ct.setGravity(Gravity.CENTER);
                                    ct.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(DetailActivity.this, 50)));
                                    ct.setTextColor(getResources().getColor(R.color.waple_color_6));
                                    ct.setText(getResources().getString(R.string.review_empty));

                                    reviewLayout.addView(ct);
                                }
                            } catch (Exception e) {
                                // A parse or decrypt failure is only printed. reviewLayout keeps
                                // whatever rows were already added and gets no empty-state line.
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        // A network error shows the same 50dp empty-state line as an empty review
                        // list.
                        TextView ct = new TextView(DetailActivity.this);
                        ct.setGravity(Gravity.CENTER);
                        ct.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(DetailActivity.this, 50)));
                        ct.setTextColor(getResources().getColor(R.color.waple_color_6));
                        ct.setText(getResources().getString(R.string.review_empty));

                        reviewLayout.addView(ct);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Field "a" carries the user key, RSA-encrypted for the server. Field "b" carries
                // the JSON body encrypted with that user key. If the second encryption throws,
                // only "a" is sent.
                PublicKey pubKey = WapleCrypto.getServerSidePublicKey();
                params.put("a", WapleCrypto.rsaEncrypt(DetailActivity.this, pubKey, UserKeyHolder.getUserKey(DetailActivity.this)));

                try {
                    params.put("b", WapleCrypto.encrypt(DetailActivity.this, UserKeyHolder.getUserKey(DetailActivity.this), dataObj.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return params;
            }
        };

        queue.add(getPremiumReviews);
    }

    /**
     * Called by every callback in loadVenueData after that callback has set its flag. It receives
     * the response body, or "" on error.
     */
    private void showReviews(String response, SourceType placeProvider) {
        // While reviewsLoaded is true, the body passed in is parsed for an "info" array of tips. A
        // body without one, such as "", throws JSONException, which is printed and skipped.
        if (reviewsLoaded) {
            FoursquareVenues.VenueDetail venueDetail = FoursquareVenues.getDetailVenue();

            try {
                JSONObject result = new JSONObject(response);

                for (int i = 0; i < result.getJSONArray("info").length(); i++) {
                    // Each tip's text and timestamp are added to the shared venue detail, which
                    // later sorts and displays them.
                    venueDetail.addTips(result.getJSONArray("info").getJSONObject(i).getString("text"),
                                        result.getJSONArray("info").getJSONObject(i).getLong("timestamp"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Tips are drawn only in the callback that completes the pair. If the user-text reply
        // arrives first, its tips are stored and drawing waits for the venue reply, and the
        // reverse order works the same way.
        if (placeProvider.equals(SourceType.FOURSQUARE) && foursquareLoaded && reviewsLoaded) {
            // Sorting before the cut makes the five shown rows the first five in sortByTime's
            // order, not in arrival order.
            FoursquareVenues.getDetailVenue().sortByTime();

            int len = FoursquareVenues.getDetailVenue().mTips.size();
            len = Math.min(5, len);

            for (int i = 0; i < len; i++) {
                View item_view = View.inflate(this, R.layout.content_item, null);
                TextView talkText = (TextView)item_view.findViewById(R.id.Usermsg_txt);
                TextView timeText = (TextView)item_view.findViewById(R.id.Timestamp_txt);
                talkText.setText(FoursquareVenues.getDetailVenue().mTips.get(i).mText);
                // Tip times are stored as longs and turned into display text by
                // CommonUtils.convertTimeWithTimeZone.
                timeText.setText(CommonUtils.convertTimeWithTimeZone(FoursquareVenues.getDetailVenue().mTips.get(i).mTime));

                reviewLayout.addView(item_view);
            }

            if (len == 0) {
                TextView ct = new TextView(DetailActivity.this);
                ct.setGravity(Gravity.CENTER);
                ct.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dpToPx(this, 50)));
                ct.setTextColor(getResources().getColor(R.color.waple_color_6));
                ct.setText(getResources().getString(R.string.review_empty));

                reviewLayout.addView(ct);
            }
        } else if (placeProvider.equals(SourceType.WAPLE) && reviewsLoaded) {
            try {
                JSONObject result = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For Foursquare, builds the venue detail from the raw response, swaps in its image list and
     * shows its category name in the introduction view. After notifyDataSetChanged the adapter
     * re-reads imageUrls.
     */
    private void showVenueInfo(String response, SourceType source) {
        if (source == SourceType.FOURSQUARE) {
            FoursquareVenues.VenueDetail venueDetail = FoursquareVenues.getFoursquareDetailVenue(response);

            imageUrls = venueDetail.mImgs;
            imagePagerAdapter.notifyDataSetChanged();

            // The counter is set only when there are images. If the venue has none, the text from
            // the layout stays.
            if (imageUrls.size() > 0) {
                TextView pagerCount = (TextView) findViewById(R.id.img_cnt);
                pagerCount.setText("1/" + imageUrls.size());
            }
            TextView description = (TextView)findViewById(R.id.introduce);
            description.setText(venueDetail.mCategoryName);
        } else {
            // The WAPLE branch queries the local database for the most recent place_name stored
            // for this id. If the cursor has no PLACE_NAME column, a sorry toast is shown and the
            // method returns.
            String tmpQuery = "select place_name from waple_data where foursquare_id = ? order by timestamp desc limit 1";
            Cursor result = WapleDatabase.getInstance(this).rawQuery(tmpQuery, new String[]{venueId});

            int name_index = result.getColumnIndex("PLACE_NAME");

            if (name_index == -1) {
                ToastHelper.getInstance(DetailActivity.this).showToast(String.format("%s", getResources().getString(R.string.sorry_txt)));
                // The cursor is closed on both ways out of this branch.
                result.close();
                return;
            }

            while (result.moveToNext()) {
                String rtName = result.getString(name_index);
            }
            result.close();
        }
    }

    /**
     * Foursquare venues fire two independent GETs: one for the venue itself and one for the user
     * texts stored under foursquareId. WAPLE venues read the local name first and fire only the
     * user-text GET.
     */
    private void loadVenueData() {
        GregorianCalendar date = new GregorianCalendar();

        if (venueSource.equals(SourceType.FOURSQUARE)) {
            // Empties the shared tip list first, so tips already held there are not shown again
            // for this venue.
            FoursquareVenues.getDetailVenue().mTips.clear();
            com.android.volley.RequestQueue queue = RequestManager.getRequestQueue();

            Map<String, String> params1 = new HashMap<>();
            params1.put("client_id", WapleSDKJniManager.getFoursquareClientId(this));
            params1.put("client_secret", WapleSDKJniManager.getFoursquareSecretKey(this));

            // Builds Foursquare's "v" version parameter as today's date in yyyyMMdd form.
            // GregorianCalendar months start at 0, hence the +1, and %02d pads, so month index 2
            // and day 7 give "0307". Locale.US keeps the digits ASCII.
            String now_YmD = String.format(Locale.US, "%d%02d%02d",
                    date.get(GregorianCalendar.YEAR),
                    date.get(GregorianCalendar.MONTH)+1,
                    date.get(GregorianCalendar.DATE));
            params1.put("v", now_YmD);

            String url = UrlUtils.makeParamUrl(WapleSDKJniManager.getFoursquareUrl(this) + venueId + "?", params1);

            com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(
                    com.android.volley.Request.Method.GET, url,new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The flag is set before showReviews runs, so showReviews sees this request as
                    // finished.
                    foursquareLoaded = true;
                    showVenueInfo(response, venueSource);
                    showReviews(response, venueSource);
                }
            }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    // An error still counts as finished, so a failed venue call cannot hold back
                    // tips from the other request. The "" body makes the tip parse fail and be
                    // skipped.
                    foursquareLoaded = true;
                    showReviews("", venueSource);
                }
            }
            );

            queue.add(request);

            Map<String, String> params2 = new HashMap<>();
            params2.put("foursquareId", venueId);

            url = UrlUtils.makeParamUrl(WapleSDKJniManager.getUserTextGetUrl(this), params2);

            request = new com.android.volley.toolbox.StringRequest(
                    com.android.volley.Request.Method.GET, url, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    reviewsLoaded = true;
                    showReviews(response, venueSource);
                }
            }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    reviewsLoaded = true;
                    showReviews("", venueSource);
                }
            }
            );

            queue.add(request);
        } else {
            // null is accepted here because the WAPLE branch of showVenueInfo never reads the
            // response.
            showVenueInfo(null, venueSource);

            com.android.volley.RequestQueue queue = RequestManager.getRequestQueue();

            Map<String, String> params = new HashMap<>();
            params.put("foursquareId", venueId);

            String url = UrlUtils.makeParamUrl(WapleSDKJniManager.getUserTextGetUrl(this), params);

            com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(
                    com.android.volley.Request.Method.GET, url,  new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    reviewsLoaded = true;
                    showReviews(response, venueSource);
                }
            }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                    reviewsLoaded = true;
                    showReviews("", venueSource);
                }
            }
            );

            queue.add(request);
        }
    }

    /**
     * With callType 1 and a Foursquare id, asks Foursquare for the venue and shows its
     * contact.formattedPhone. Every other case shows the "tel" extra directly.
     */
    private void showPhone() {
        if (callType == 1 && venueSource == SourceType.WAPLE) {
            TextView phone = (TextView)findViewById(R.id.Tel_txt);
            phone.setText(telephone);
        } else if (callType == 1 && venueSource == SourceType.FOURSQUARE) {
            GregorianCalendar date = new GregorianCalendar();

            com.android.volley.RequestQueue queue = RequestManager.getRequestQueue();

            Map<String, String> params1 = new HashMap<>();
            params1.put("client_id", WapleSDKJniManager.getFoursquareClientId(this));
            params1.put("client_secret", WapleSDKJniManager.getFoursquareSecretKey(this));

            // Same yyyyMMdd version string as in loadVenueData, but formatted with the default
            // locale.
            String now_YmD = String.format("%d%02d%02d",
                    date.get(GregorianCalendar.YEAR),
                    date.get(GregorianCalendar.MONTH)+1,
                    date.get(GregorianCalendar.DATE));
            params1.put("v", now_YmD);

            String url = UrlUtils.makeParamUrl(WapleSDKJniManager.getFoursquareUrl(this) + venueId + "?", params1);

            com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(
                    com.android.volley.Request.Method.GET, url,new com.android.volley.Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    // A venue without contact.formattedPhone throws JSONException, which is
                    // printed, and Tel_txt keeps the text the layout gave it. A network error
                    // likewise changes nothing.
                    try {
                        JSONObject data = new JSONObject(response);
                        TextView phone = (TextView)findViewById(R.id.Tel_txt);
                        phone.setText(data.getJSONObject("response").getJSONObject("venue")
                                .getJSONObject("contact").getString("formattedPhone"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {

                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                }
            }
            );

            queue.add(request);
        } else {
            TextView phone = (TextView)findViewById(R.id.Tel_txt);
            phone.setText(telephone);
        }
    }

    /**
     * Fetches WAPLE shop detail with the same encrypted request scheme as getPremiumReviewData. It
     * then fills, in order, the image pager, the menu summary and the ad image. One exception
     * anywhere in handling the reply skips every later step.
     */
    private void loadShopDetail() {
        final JSONObject dataObj = new JSONObject();
        String lang;
        try {
            dataObj.put("idx", venueId);
            lang = Locale.getDefault().getCountry();
            dataObj.put("lang", lang);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        com.android.volley.RequestQueue queue = RequestManager.getRequestQueue();
        final String url = WapleSDKJniManager.getSDINUrl(this);
        com.android.volley.toolbox.StringRequest getShopDetail = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response != null) {
                            try {
                                JSONObject obj = new JSONObject(response);
                                String result = WapleCrypto.decrypt(DetailActivity.this, UserKeyHolder.getUserKey(DetailActivity.this), obj.getString("i"));
                                JSONObject resultObj = new JSONObject(result);

                                JSONArray imgUrlArray = resultObj.getJSONArray("a");
                                // Each element of "a" contributes its "url", appended to imageUrls
                                // before the counter and adapter are refreshed.
                                for (int i = 0; i < imgUrlArray.length(); i++) {
                                    JSONObject tmpObj = imgUrlArray.getJSONObject(i);
                                    imageUrls.add(tmpObj.getString("url"));
                                }

                                if (imageUrls.size() > 0) {
                                    TextView pagerCount = (TextView) findViewById(R.id.img_cnt);
                                    pagerCount.setText("1/" + imageUrls.size());
                                }
                                imagePagerAdapter.notifyDataSetChanged();

                                menuString = resultObj.getString("menu");
                                // The literal "none" collapses the menu block and removes the
                                // detail click listener. Any other text is parsed as a menu.
                                if (menuString.equals("none")) {
                                    hideMenuViews();
                                    findViewById(R.id.menu_detail_txt).setOnClickListener(null);
                                } else {
                                    // sections are separated by '#', entries by '/', an entry's two parts by '?'
                                    String[] tmpMenuSection = menuString.split("#");

                                    // Section 0 is skipped. For example,
                                    // "x#Drinks/Coffee?3000/Tea?2500#Food/Rice?5000" gives the
                                    // categories Drinks and Food. Drinks holds (Coffee,3000) and
                                    // (Tea,2500), and Food holds (Rice,5000).
                                    for (int i = 1; i < tmpMenuSection.length; i++) {
                                        String[] tmpMenu = tmpMenuSection[i].split("\\/");

                                        StringHolder tmpStringHolder = new StringHolder();
                                        tmpStringHolder.value = tmpMenu[0];
                                        menuCategories.add(tmpStringHolder);

                                        ArrayList<StringPair> tmpMenuItems = new ArrayList<>();
                                        for (int j = 1; j < tmpMenu.length; j++) {
                                            String[] tmpString = tmpMenu[j].split("\\?");
                                            StringPair tmpPair = new StringPair();
                                            tmpPair.first = tmpString[0];
                                            // An entry without '?' has no index 1, so this line
                                            // throws. The outer catch swallows the exception,
                                            // which skips the summary, the click listener and the
                                            // ad image.
                                            tmpPair.second = tmpString[1];

                                            tmpMenuItems.add(tmpPair);
                                        }
                                        menuItems.add(tmpMenuItems);
                                    }

                                    // Joins the category names with '/' and no leading slash, so
                                    // the example above shows "Drinks/Food".
                                    String menuText = "";
                                    for (int i = 0; i < menuCategories.size(); i++) {
                                        if (i == 0) {
                                            menuText = menuText + menuCategories.get(i).value;
                                        } else {
                                            menuText = menuText + "/" + menuCategories.get(i).value;
                                        }

                                    }
                                    TextView menuText1 = (TextView) findViewById(R.id.menu_all);
                                    menuText1.setText(menuText);

                                    // MenuActivity receives the raw menu string, not the parsed
                                    // lists.
                                    findViewById(R.id.menu_detail_txt).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            WifiLogger.write(DetailActivity.this, 7);
                                            Intent intent = new Intent(DetailActivity.this, MenuActivity.class);
                                            intent.putExtra("total_menu", menuString);

                                            startActivity(intent);
                                        }
                                    });
                                }

                                // Field "c" is loaded into Ad_img with 3dp rounded corners, but
                                // only when the screen was not opened with callType 3, 4 or 5.
                                if (resultObj.has("c") && callType != 4 && callType != 3 && callType != 5) {
                                    final ImageView adImage = (ImageView)findViewById(R.id.Ad_img);
                                    Glide.with(DetailActivity.this)
                                            .load(resultObj.getString("c"))
                                            .asBitmap()
                                            .centerCrop()
                                            .placeholder(R.drawable.event_loading)
                                            .into(new BitmapImageViewTarget(adImage) {
                                                @Override
                                                protected void setResource(Bitmap resource) {
                                                    RoundedBitmapDrawable roundedBitmapDrawable =
                                                            RoundedBitmapDrawableFactory.create(DetailActivity.this.getResources(), resource);
                                                    roundedBitmapDrawable.setCornerRadius(CommonUtils.dpToPx(DetailActivity.this, 3));
                                                    adImage.setImageDrawable(roundedBitmapDrawable);
                                                }
                                            });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    // Errors are ignored. The pager stays empty and the menu views keep their
                    // layout state.
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                PublicKey pubKey = WapleCrypto.getServerSidePublicKey();
                params.put("a", WapleCrypto.rsaEncrypt(DetailActivity.this, pubKey, UserKeyHolder.getUserKey(DetailActivity.this)));

                try {
                    params.put("b", WapleCrypto.encrypt(DetailActivity.this, UserKeyHolder.getUserKey(DetailActivity.this),dataObj.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return params;
            }
        };

        queue.add(getShopDetail);
    }

    /**
     * Pages over whatever list imageUrls holds at the time. Callers must call notifyDataSetChanged
     * after changing the list or replacing it.
     */
    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // instantiateItem returns the page view itself as the key, so an identity check
            // matches a page to its key.
            return (v == obj);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page is a new centre-cropped ImageView. Glide fills it from imageUrls at this
            // position and shows a placeholder until the image loads.
            ImageView view = new ImageView(DetailActivity.this);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setBackgroundColor(getResources().getColor(R.color.waple_color_6));
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A tap logs an Analytics photo click and a WifiLogger event. It then opens
                    // PhotoViewerDialog with the whole list and the tapped index.
                    Tracker tracker = ((GoogleAnalyticsV4)getApplication()).getTracker(GoogleAnalyticsV4.TrackerName.APP_TRACKER);
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("shop")
                            .setAction("click")
                            .setLabel("photo")
                            .build());

                    WifiLogger.write(DetailActivity.this, 5);

                    PhotoViewerDialog dialog = new PhotoViewerDialog(DetailActivity.this,
                            imageUrls, position, venueName);
                    dialog.show();
                }
            });

            Glide.with(DetailActivity.this)
                    .load(imageUrls.get(position))
                    .centerCrop()
                    .placeholder(R.drawable.shop_image_loading_detail1)
                    .crossFade()
                    .into(view);

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem returned as the key for this page.
            container.removeView((View)object);
        }
    }

    /**
     * A static nested handler that holds the activity only weakly, so a queued message does not
     * keep a finished activity alive. If the activity has already been collected, the message is
     * dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<DetailActivity> activityRef;

        private MessageHandler(DetailActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            DetailActivity activity = activityRef.get();

            if (activity != null) {
                activity.handleMessage(msg);
            }
        }
    }
}
