/*
 * Shows the signed-in user's profile, coin balance and history tabs, plus a floating action menu
 * for posting to KakaoStory, inviting through KakaoTalk, reviewing in the store and opening
 * rewards. Each sharing action stores a done flag in SharedPrefs, which keeps its button hidden
 * later. It then posts a delayed message to ActionHandler, which calls sendExtraCoinEvent to
 * report the event to the server. Server calls go through the Volley request queue: parameter "a"
 * is the RSA-encrypted user key, "b" is a JSON payload encrypted with that key, and replies carry
 * an encrypted "i" field. Login results, logout and coin events call DataSyncObservable.syncData,
 * and this activity, registered between onStart and onStop, reloads the profile and coins in
 * update.
 */
package net.norvito.waple;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.kakao.kakaolink.AppActionBuilder;
import com.kakao.kakaolink.AppActionInfoBuilder;
import com.kakao.kakaolink.KakaoLink;
import com.kakao.kakaolink.KakaoTalkLinkMessageBuilder;
import com.kakao.kakaostory.KakaoStoryService;
import com.kakao.kakaostory.callback.StoryResponseCallback;
import com.kakao.kakaostory.request.PostRequest;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.UnLinkResponseCallback;
import com.kakao.util.KakaoParameterException;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.security.PublicKey;

import net.norvito.waple.util.UrlUtils;
import net.norvito.waplesdk.CommonUtils;
import net.norvito.waplesdk.RequestManager;
import net.norvito.waplesdk.ToastHelper;
import net.norvito.waplesdk.UserKeyHolder;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.WapleSDKJniManager;
import net.norvito.waplesdk.SharedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the Google API client callbacks and the DataSyncObservable notifications itself; both
 * registrations are made in onStart and undone in onStop.
 */
public class AccountActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, Observer {

    /**
     * Only the array's length is read, as the page count in Korean mode; the tab titles shown come
     * from getPageTitle.
     */
    private int[] tabTitles = {R.string.share_history_title, R.string.share_fail_title,};

    private TabPagerAdapter pagerAdapter;

    private GoogleApiClient apiClient;
    /**
     * True while a Google resolution activity started with request code 0 is pending; it keeps
     * onConnectionFailed from starting a second one until onActivityResult clears it.
     */
    private boolean resolvingConnection;
    /**
     * Last failure that had a resolution; resolveConnectionFailure reads it right after
     * onConnectionFailed stores it.
     */
    private ConnectionResult connectionResult;

    /**
     * Offsets that put each action button on top of the menu button; they are measured once in the
     * pre-draw listener and then used by both slide animations.
     */
    private float kasTranslationY;
    private float talkTranslationY;
    private float reviewTranslationY;
    private float rewardTranslationY;

    private View kasButton;
    private View talkButton;
    private View reviewButton;
    private View rewardButton;

    private ImageButton fabMenuButton;

    /**
     * Flipped by every toggleFabMenu call; each action button toggles first, so the menu is closed
     * before its action runs.
     */
    private boolean menuOpen = false;

    /**
     * Main-looper handler whose message codes become extra-coin event types: 10 after a KakaoTalk
     * invite, 11 after a KakaoStory post (sent from StoryPostCallback), 12 after opening the store
     * review page.
     */
    Handler handler = new ActionHandler(this, Looper.getMainLooper());

    /**
     * The Google client is only built here and connected in onStart. The FAB offsets depend on
     * laid-out positions, so they are taken in a one-shot pre-draw listener set up last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Add a 'home' button to the Action Bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // build api client with google plus
        apiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Plus.API, Plus.PlusOptions.builder().build()).addScope(Plus.SCOPE_PLUS_LOGIN).addScope(Plus.SCOPE_PLUS_PROFILE).build();

        // Loads the profile, starts the coin request and refreshes the options menu before the
        // tabs are built.
        refreshUserInfo();

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // Page count and content come from the SP_STAMP_LANGUAGE preference, read inside the
        // adapter each time it is asked.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        pager.setAdapter(pagerAdapter);

        final ViewGroup tab = (ViewGroup) findViewById(R.id.tab);
        LayoutInflater inflater = LayoutInflater.from(this);

        // The tab strip layout is inflated without attaching and then added by hand, so the
        // SmartTabLayout inside it can be found by id on the next line.
        tab.addView(inflater.inflate(
                R.layout.smart_tab_layout1,
                tab,
                false));

        final SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        viewPagerTab.setViewPager(pager);
        // Every page event is ignored; the listener does nothing.
        viewPagerTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });

        //마켓 리뷰 초기화
        SharedPrefs.putbooleanSharedPreference(getApplicationContext(), "SP_MARKET_REVIEW", true);

        final ViewGroup fabContainer = (ViewGroup) findViewById(R.id.fab_container);

        fabMenuButton = (ImageButton) findViewById(R.id.fabMenu);
        kasButton = findViewById(R.id.fab_action_kas);

        // Closes the menu, then asks for confirmation; only the positive button copies the image
        // and posts it to KakaoStory.
        kasButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFabMenu((ImageButton) findViewById(R.id.fabMenu), fabContainer);

                AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this).setMessage(getString(R.string.confirm_kas)).setTitle(getString(R.string.confirm_post)).setPositiveButton(getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        postToKakaoStory();
                        dialog.dismiss();
                    }
                }).setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.show();
            }
        });

        talkButton = findViewById(R.id.fab_action_talk);

        talkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFabMenu((ImageButton) findViewById(R.id.fabMenu), fabContainer);

                // An empty SP_WAPLE_LOGIN means nobody is logged in, so the invite first offers a
                // login. That offer is only made when the KakaoTalk package is installed.
                String waple_login = SharedPrefs.getStringSharedPreference(getApplicationContext(), "SP_WAPLE_LOGIN");
                if (waple_login.isEmpty()) {
                    //카카오톡인지 체크
                    if(CommonUtils.isPackageInstalled(getApplicationContext(), "com.kakao.talk")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this).
                                setMessage(getString(R.string.confirm_review)).
                                setTitle(getString(R.string.login_title)).
                                setPositiveButton(getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Request code 9866 with JustFinish set; onActivityResult
                                        // syncs data and rebuilds the menu when the login returns
                                        // result code 50.
                                        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                        intent.putExtra("JustFinish", true);
                                        startActivityForResult(intent, 9866);
                                        dialog.dismiss();
                                    }
                                }).
                                setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.show();
                    } else {
                        ToastHelper.getInstance(getApplicationContext()).showToast(getString(R.string.talk_not_install));
                    }
                } else {
                    if(CommonUtils.isPackageInstalled(getApplicationContext(), "com.kakao.talk")) {
                        // The invite flag is written before sending, so toggleFabMenu hides the
                        // talk button from then on even if sending throws.
                        SharedPrefs.putbooleanSharedPreference(getApplicationContext(), "SP_KAKAO_INVITE", true);
                        try {
                            sendKakaoTalkInvite();
                        } catch (KakaoParameterException e) {
                            e.printStackTrace();
                        }
                    } else {
                        ToastHelper.getInstance(getApplicationContext()).showToast(getString(R.string.talk_not_install));
                    }
                }
            }
        });

        reviewButton = findViewById(R.id.fab_action_review);

        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFabMenu((ImageButton) findViewById(R.id.fabMenu), fabContainer);

                // Same login gate as the invite: without a login the user is sent to LoginActivity
                // instead of the store.
                String waple_login = SharedPrefs.getStringSharedPreference(getApplicationContext(), "SP_WAPLE_LOGIN");
                if (waple_login.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AccountActivity.this).
                            setMessage(getString(R.string.confirm_review)).
                            setTitle(getString(R.string.login_title)).
                            setPositiveButton(getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                    intent.putExtra("JustFinish", true);
                                    startActivityForResult(intent, 9866);
                                    dialog.dismiss();
                                }
                            }).
                            setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    builder.show();
                } else {
                    // Marks the review done before leaving for the store. Event 12 is reported
                    // three seconds later whether or not a review is written.
                    SharedPrefs.putbooleanSharedPreference(getApplicationContext(), "SP_MARKET_REVIEW", true);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.norvito.waple"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    handler.sendEmptyMessageDelayed(12, 3000);
                }
            }
        });

        rewardButton = findViewById(R.id.fab_action_reward);
        rewardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFabMenu((ImageButton) findViewById(R.id.fabMenu), fabContainer);

                Intent intent = new Intent(getApplicationContext(), RewardActivity.class);
                // Uses the shared request code 9866, so a result of 50 from RewardActivity also
                // triggers a data sync.
                startActivityForResult(intent, 9866);

            }
        });

        fabMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFabMenu((ImageButton) view, fabContainer);
            }
        });

        // Runs once, because the listener removes itself first. For each button it stores menuY
        // minus buttonY; for example, the menu at y=900 and a button at y=600 gives 300, which
        // moves the button down onto the menu button. All four are then hidden until the menu
        // opens.
        fabContainer.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                fabContainer.getViewTreeObserver().removeOnPreDrawListener(this);

                kasTranslationY = ViewHelper.getY(fabMenuButton) - ViewHelper.getY(kasButton);
                ViewHelper.setTranslationY(kasButton, kasTranslationY);

                talkTranslationY = ViewHelper.getY(fabMenuButton) - ViewHelper.getY(talkButton);
                ViewHelper.setTranslationY(talkButton, talkTranslationY);

                reviewTranslationY = ViewHelper.getY(fabMenuButton) - ViewHelper.getY(reviewButton);
                ViewHelper.setTranslationY(reviewButton, reviewTranslationY);

                rewardTranslationY = ViewHelper.getY(fabMenuButton) - ViewHelper.getY(rewardButton);
                ViewHelper.setTranslationY(rewardButton, rewardTranslationY);

                kasButton.setVisibility(View.GONE);
                talkButton.setVisibility(View.GONE);
                reviewButton.setVisibility(View.GONE);

                rewardButton.setVisibility(View.GONE);

                // Returning true lets this first frame draw with the buttons already moved and
                // hidden.
                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the calls in onStop, so connection callbacks and update only arrive while
        // the activity is visible.
        apiClient.connect();

        DataSyncObservable.getInstance().addObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        apiClient.disconnect();

        DataSyncObservable.getInstance().deleteObserver(this);
    }

    /**
     * When opening, it hides buttons whose action is already done and fades in the dark overlay;
     * at fade start it shows the remaining actions while showFabItems slides them out. Closing
     * fades out, turns visible buttons INVISIBLE at fade end, and hideFabItems slides them back.
     * The parameter shadows the field; callers pass the same menu view.
     */
    private void toggleFabMenu(ImageButton fabMenuButton, final ViewGroup fabContainer) {
        menuOpen = !menuOpen;
        if (menuOpen) {

            // The KakaoStory button stays hidden once a post succeeded or when the KakaoStory app
            // is not installed.
            if (SharedPrefs.getbooleanSharedPreference(getApplicationContext(), "SP_KAKAO_STORY_POST") || !CommonUtils.isPackageInstalled(getApplicationContext(), "com.kakao.story")) {
                kasButton.setVisibility(View.GONE);
            }
            if (SharedPrefs.getbooleanSharedPreference(getApplicationContext(), "SP_KAKAO_INVITE")) {
                talkButton.setVisibility(View.GONE);
            }
            if (SharedPrefs.getbooleanSharedPreference(getApplicationContext(), "SP_MARKET_REVIEW")) {
                reviewButton.setVisibility(View.GONE);
            }

            Animation fadeAnimation = new AlphaAnimation(0f, 1f);
            fadeAnimation.setInterpolator(new
                    DecelerateInterpolator());
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Making the overlay clickable lets it take touches meant for views behind the
                    // open menu.
                    findViewById(R.id.fab_container).setBackgroundResource(R.color.black_overlay);
                    findViewById(R.id.fab_container).setClickable(true);


                    // The KakaoStory button reappears only for Kakao logins ("KA") that have not
                    // posted yet.
                    String waple_login = SharedPrefs.getStringSharedPreference(getApplicationContext(), "SP_WAPLE_LOGIN");
                    if (waple_login.equalsIgnoreCase("KA") && !SharedPrefs.getbooleanSharedPreference(getApplicationContext(), "SP_KAKAO_STORY_POST")) {
                        kasButton.setVisibility(View.VISIBLE);
                    }

                    if (!SharedPrefs.getbooleanSharedPreference(getApplicationContext(), "SP_KAKAO_INVITE")) {
                        talkButton.setVisibility(View.VISIBLE);
                    }

                    if (!SharedPrefs.getbooleanSharedPreference(getApplicationContext(), "SP_MARKET_REVIEW")) {
                        reviewButton.setVisibility(View.VISIBLE);
                    }

                    // Reward has no done flag, so it shows every time the menu opens.
                    rewardButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            // Fade and slide both use the platform's medium animation time, so the overlay and
            // buttons finish together.
            fadeAnimation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
            fabContainer.startAnimation(fadeAnimation);
            fabMenuButton.setImageResource(R.drawable.ic_floating_close);

            showFabItems();

        } else {

            Animation fadeAnimation = new AlphaAnimation(1f, 0f);
            fadeAnimation.setInterpolator(new
                    DecelerateInterpolator());
            fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    findViewById(R.id.fab_container).setBackgroundColor(Color.TRANSPARENT);
                    findViewById(R.id.fab_container).setClickable(false);

                    // Buttons left GONE when the menu opened stay GONE; only the shown ones switch
                    // to INVISIBLE.
                    if (kasButton.getVisibility() == View.VISIBLE) {
                        kasButton.setVisibility(View.INVISIBLE);
                    }

                    if (talkButton.getVisibility() == View.VISIBLE) {
                        talkButton.setVisibility(View.INVISIBLE);
                    }

                    if (reviewButton.getVisibility() == View.VISIBLE) {
                        reviewButton.setVisibility(View.INVISIBLE);
                    }

                    rewardButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            fadeAnimation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
            fabContainer.startAnimation(fadeAnimation);
            fabMenuButton.setImageResource(R.drawable.ic_floating);

            hideFabItems();
        }
    }

    /**
     * Menus appear only in Korean mode: the login menu when SP_WAPLE_LOGIN is empty, the account
     * menu otherwise. It returns true even when nothing was inflated, so other languages get an
     * empty menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (SharedPrefs.getStringSharedPreference(getApplicationContext(), "SP_STAMP_LANGUAGE").equalsIgnoreCase("kr")) {
            // Inflate the menu; this adds items to the action bar if it is present.
            String waple_login = SharedPrefs.getStringSharedPreference(getApplicationContext(), "SP_WAPLE_LOGIN");
            if (waple_login.isEmpty()) {
                getMenuInflater().inflate(R.menu.menu_account_login, menu);
            } else {
                getMenuInflater().inflate(R.menu.menu_account, menu);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            // Same login entry as the FAB dialogs, with request code 9866 for the result-50
            // refresh.
            case R.id.menu_login:
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                intent.putExtra("JustFinish", true);
                startActivityForResult(intent, 9866);
                return true;
            case R.id.menu_logout:
                // The stored login type picks the provider: "KA" for Kakao, "GP" for Google. Any
                // other value does nothing but still consumes the click.
                String waple_login = SharedPrefs.getStringSharedPreference(getApplicationContext(), "SP_WAPLE_LOGIN");
                if (waple_login.equalsIgnoreCase("KA")) {
                    showKakaoLogoutDialog();
                } else if (waple_login.equalsIgnoreCase("GP")) {
                    showGoogleLogoutDialog();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Return from the Google resolution started with code 0, or from the error dialog
            // shown in onConnectionFailed; it clears the flag and reconnects unless a connect is
            // already running.
            case 0:
                resolvingConnection = false;
                if (!apiClient.isConnecting()) {
                    apiClient.connect();
                }
                break;
            // Result 50 from login or rewards triggers syncData, which reaches this activity's
            // update and calls refreshUserInfo, and the menu is rebuilt for the new login state.
            case 9866:
                if (resultCode == 50) {
                    //UI 갱신
                    DataSyncObservable.getInstance().syncData();
                    invalidateOptionsMenu();
                }
                break;
        }
    }

    /**
     * Korean mode only: shows the stored account's picture and name, then fetches the coin balance
     * with a GET request. Other languages hide the coin area. The options menu is refreshed in
     * both cases.
     */
    private void refreshUserInfo() {
        if (SharedPrefs.getStringSharedPreference(getApplicationContext(), "SP_STAMP_LANGUAGE").equalsIgnoreCase("kr")) {
            //insert profile
            AccountDao.AccountInfo info = AccountDao.getInstance().getAccount(getApplicationContext());
            if (info != null) {
                // Glide loads the profile URL asynchronously and crops it to a circle before
                // placing it.
                Glide.with(getApplicationContext()).load(info.profileUrl).bitmapTransform(new CropCircleTransform(getApplicationContext())).into((ImageView) findViewById(R.id.imageView20));
                ((TextView) findViewById(R.id.Name_txt)).setText(info.name);
            }

            Map<String, String> params = new HashMap<String, String>();

            if (SharedPrefs.getStringSharedPreference(getApplicationContext(), "SP_STAMP_LANGUAGE").equalsIgnoreCase("kr")) {
                PublicKey publicKey = WapleCrypto.getServerSidePublicKey();
                String encryptedUserKey = WapleCrypto.rsaEncrypt(getApplicationContext(), publicKey, UserKeyHolder.getUserKey(getApplicationContext()));
                // Parameter "a" carries the user key RSA-encrypted with the server's public key,
                // so the server can decrypt "b".
                params.put("a", encryptedUserKey);
                try {
                    JSONObject inJson = new JSONObject();
                    // Without a stored account, "b" is left out and the request carries only "a";
                    // exceptions while building "b" are swallowed the same way.
                    if (info != null) {
                        inJson.put("userid", info.accountId);
                        String encrypted = WapleCrypto.encrypt(getApplicationContext(), UserKeyHolder.getUserKey(getApplicationContext()), inJson.toString());
                        params.put("b", encrypted);
                    }
                } catch (Exception e) {
                }
            }
            // The parameters are appended to the coin URL by UrlUtils.makeParamUrl, because this
            // is a GET request.
            com.android.volley.toolbox.StringRequest getCoinRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, UrlUtils.makeParamUrl(WapleSDKJniManager.getCoinUrl(getApplicationContext()), params), new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String result) {
                    try {
                        //{"i":"JSON OBJ"}
                        JSONObject resultObj = new JSONObject(result);

                        String encData = resultObj.getString("i");
                        // The reply field "i" is decrypted with the same user key, and the
                        // decrypted JSON's "a" field is the coin count shown.
                        String decData = WapleCrypto.decrypt(getApplicationContext(), UserKeyHolder.getUserKey(getApplicationContext()), encData);
                        JSONObject decObj = new JSONObject(decData);
                        ((TextView) findViewById(R.id.Coin_txt)).setText(decObj.getString("a"));
                    } catch (org.json.JSONException e) {
                        ((TextView) findViewById(R.id.Coin_txt)).setText(R.string.unknown);
                    } catch (Exception e) {
                        // A JSON error shows the unknown text; any other exception is only logged
                        // and leaves the coin text as it was.
                        e.printStackTrace();
                    }

                }
            }, new com.android.volley.Response.ErrorListener() {
                // Network errors are ignored, so the coin text keeps its previous value.
                @Override
                public void onErrorResponse(com.android.volley.VolleyError error) {
                }
            });
            RequestManager.getRequestQueue().add(getCoinRequest);
        } else {
            // INVISIBLE rather than GONE, so the coin area keeps its space in the layout.
            findViewById(R.id.Coin_wrap).setVisibility(View.INVISIBLE);
        }


        // 로그인 메뉴 갱신
        invalidateOptionsMenu();

    }

    /**
     * Slides the action buttons from 0 back to their stored offsets, over the menu button.
     */
    private void hideFabItems() {
        // Runs alongside the closing fade from toggleFabMenu; the fade's end listener hides the
        // buttons once they are back over the menu button.
        com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();
        set.playTogether(
                createSlideInAnimator(kasButton, kasTranslationY),
                createSlideInAnimator(talkButton, talkTranslationY),
                createSlideInAnimator(reviewButton, reviewTranslationY),
                createSlideInAnimator(rewardButton, rewardTranslationY)
        );
        set.start();
    }

    /**
     * Slides the action buttons from their offsets to 0, their layout positions.
     */
    private void showFabItems() {
        // Started together with the opening fade, whose start listener has just made the available
        // buttons visible.
        com.nineoldandroids.animation.Animator animator1 = createSlideOutAnimator(kasButton, kasTranslationY);
        com.nineoldandroids.animation.Animator animator2 = createSlideOutAnimator(talkButton, talkTranslationY);
        com.nineoldandroids.animation.Animator animator3 = createSlideOutAnimator(reviewButton, reviewTranslationY);
        com.nineoldandroids.animation.Animator animator4 = createSlideOutAnimator(rewardButton, rewardTranslationY);

        com.nineoldandroids.animation.AnimatorSet set = new com.nineoldandroids.animation.AnimatorSet();
        set.playTogether(
                animator1, animator2, animator3, animator4
        );
        set.start();
    }

    /**
     * Animates translationY from 0 to the stored offset, for example 0 to 300, moving the button
     * back onto the menu button. The caller starts it.
     */
    private com.nineoldandroids.animation.Animator createSlideInAnimator(final View view, float toYDelta) {
        final com.nineoldandroids.animation.Animator animator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(
                view,
                "translationY",
                0, toYDelta);
        animator.setDuration(
                getResources().getInteger(
                        android.R.integer.config_mediumAnimTime
                )
        );

        return animator;
    }

    /**
     * Reverse of createSlideInAnimator: from the offset, for example 300, back to 0, the button's
     * laid-out position.
     */
    private com.nineoldandroids.animation.Animator createSlideOutAnimator(final View view, float fromYDelta) {
        final com.nineoldandroids.animation.Animator animator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(
                view,
                "translationY",
                fromYDelta, 0);

        animator.setDuration(
                getResources().getInteger(
                        android.R.integer.config_mediumAnimTime
                )
        );

        return animator;
    }

    /**
     * On confirm, it asks Kakao to unlink the app user. Session-closed, not-signed-up and success
     * all count as logged out and go on to requestLogout; only onFailure stops with a toast.
     */
    private void showKakaoLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).
                setMessage(getString(R.string.confirm_logout)).
                setTitle(getString(R.string.logout_title)).
                setPositiveButton(getString(R.string.com_kakao_ok_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        UserManagement.requestUnlink(new UnLinkResponseCallback() {
                            @Override
                            public void onFailure(ErrorResult errorResult) {
                                // Shows the error message from the Kakao result; local login data
                                // stays untouched.
                                ToastHelper.getInstance(getApplicationContext()).showToast(errorResult.getErrorMessage());
                            }

                            @Override
                            public void onSessionClosed(ErrorResult errorResult) {
                                onLogoutComplete();
                            }

                            @Override
                            public void onNotSignedUp() {
                                onLogoutComplete();
                            }

                            @Override
                            public void onSuccess(Long userId) {
                                onLogoutComplete();
                            }
                        });
                        dialog.dismiss();
                    }
                }).
                setNegativeButton(getString(R.string.com_kakao_cancel_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * Returns the lowercase suffix from the last dot up to a query "?" or the end. For example,
     * "img/pic.PNG" gives ".png" and "pic.jpg?v=2" gives ".jpg"; a name with no dot, a leading dot
     * or a trailing dot gives null.
     */
    public static String getExtension(String uri) {
        int dot = uri.lastIndexOf(".");
        int queryStart = uri.lastIndexOf("?");
        String ext = null;
        // dot > 0 rules out no dot (-1) and a leading dot; dot < length - 1 rules out a trailing
        // dot.
        if (dot > 0 && dot < uri.length() - 1) {
            ext = uri.substring(dot, queryStart < 0 ? uri.length() : queryStart).toLowerCase(Locale.getDefault());
        }
        return ext;
    }


    /**
     * Copies a raw resource into a new file under cache/story and returns its absolute path. The
     * resource's file path supplies the extension, falling back to ".jpg". Both streams are closed
     * in finally, and errors while closing are ignored.
     */
    private String saveRawResourceToCache(int resourceId) throws IOException {
        InputStream instream = null;
        FileOutputStream outstream = null;
        try {
            instream = getResources().openRawResource(resourceId);
            TypedValue typedValue = new TypedValue();
            // Resolves references so typedValue.string holds the resource's file path, which is
            // used only for its extension.
            getResources().getValue(resourceId, typedValue, true);
            final String filepath = (typedValue.string == null) ? null : typedValue.string.toString();
            String ext = null;
            if (filepath != null) {
                ext = getExtension(filepath);
            }
            if (ext == null) {
                ext = ".jpg";
            }
            final File dir = new File(getCacheDir(), "story");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // The current time in milliseconds keeps names apart, for example
            // temp_1700000000000.png; a second call within the same millisecond with the same
            // extension would reuse the name.
            final String cachedpath = dir.getAbsolutePath() + File.separator + "temp_" + System.currentTimeMillis() + ext;
            outstream = new FileOutputStream(cachedpath);
            byte[] buf = new byte[1024];
            int len;

            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = instream.read(buf)) != -1) {
                outstream.write(buf, 0, len);
            }

            return cachedpath;
        } finally {
            try {
                if (instream != null) {
                    instream.close();
                }
                if (outstream != null) {
                    outstream.close();
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * The story request needs a File list, so the drawable is first copied to a cache file. The
     * callback deletes that file when the request ends. Any exception along the way shows the
     * error toast.
     */
    private void postToKakaoStory() {
        try {
            List<File> uploading = new ArrayList<File>();
            final String filepath = saveRawResourceToCache(R.drawable.waffle_kakao_story);
            File file = new File(filepath);
            uploading.add(file);
            // StoryPostCallback receives the file so its onDidEnd can delete it; its onSuccess
            // sets the posted flag and schedules event 11.
            StoryResponseCallback cb = new StoryPostCallback(this, file);
            // Posts the image with its text as a public story; the result arrives on cb.
            KakaoStoryService.requestPostPhoto(cb, uploading, "데이트를 못하면 데이터라도 많아야지!!\n이제 WiFi+ 깔고 데이터 깡패가 되어보자!\n언제 어디서나 비밀번호 몰라도 WiFi를 쓸 수 있는 어플!!\nWiFi+로 무제한 데이터를 누려보자~!\n\nhttps://link.example/app", PostRequest.StoryPermission.PUBLIC, true, "place=1111", "place=1111", "referrer=kakaostory", "referrer=kakaostory");
        } catch (Exception e) {

            ToastHelper.getInstance(getApplicationContext()).showToast(getString(R.string.error_post));
        }
    }

    /**
     * 카카오톡 초대 메시지 전송
     *
     * @throws KakaoParameterException
     */
    private void sendKakaoTalkInvite() throws KakaoParameterException {
        // Builds a KakaoTalk link message with text, an image and an app button carrying Android
        // and iOS execute parameters plus an Android market parameter, then opens KakaoTalk to
        // send it.
        final KakaoLink kakaoLink = KakaoLink.getKakaoLink(getApplicationContext());
        final KakaoTalkLinkMessageBuilder kakaoTalkLinkMessageBuilder = kakaoLink.createKakaoTalkLinkMessageBuilder();

        try {

            kakaoTalkLinkMessageBuilder.addText("데이트를 못하면 데이터라도 많아야지!!\n이제 WiFi+ 깔고 데이터 깡패가 되어보자!\n언제 어디서나 비밀번호 몰라도 WiFi를 쓸 수 있는 어플!!\nWiFi+로 무제한 데이터를 누려보자~!")
                    .addImage
                            ("https://cdn.example/kakao_story.jpg", 950, 497)
                    .addAppButton("WiFi+ 받으러가기"
                            , new AppActionBuilder()
                            .addActionInfo(AppActionInfoBuilder.createAndroidActionInfoBuilder()
                                    .setExecuteParam("execparamkey1=1111")
                                    .setMarketParam("referrer=kakaotalklink").build())
                            .addActionInfo(AppActionInfoBuilder.createiOSActionInfoBuilder(AppActionBuilder.DEVICE_TYPE.PHONE)
                                    .setExecuteParam("execparamkey1=1111").build())
                            .build());
        } catch (KakaoParameterException e) {
            e.printStackTrace();
        }

        // Sent even if the builder threw part-way, with whatever content was added before the
        // exception.
        kakaoLink.sendMessage(kakaoTalkLinkMessageBuilder, this);
        // Reports event 10 three seconds after KakaoTalk opens, without waiting to learn whether
        // the message was sent.
        handler.sendEmptyMessageDelayed(10, 3000);
    }

    /**
     * Korean mode gets two pages (reward history, then share history); every other language gets a
     * single share-history page. The language check runs on every call.
     */
    public class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        FragmentManager fragmentManager = null;

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {
            // In Korean mode positions 0 and 1 map to the two fragments; other positions return
            // null. Outside Korean mode every position gets a share-history fragment.
            if (SharedPrefs.getStringSharedPreference(getApplicationContext(), "SP_STAMP_LANGUAGE").equalsIgnoreCase("kr")) {
                switch (position) {
                    case 0:
                        return RewardHistoryFragment.newInstance();
                    case 1:
                        return ShareHistoryFragment.newInstance();
                }
                return null;
            } else {
                return ShareHistoryFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // Korean mode returns 2, the tabTitles length; otherwise 1.
            if (SharedPrefs.getStringSharedPreference(getApplicationContext(), "SP_STAMP_LANGUAGE").equalsIgnoreCase("kr")) {
                return tabTitles.length;
            } else {
                return 1;
            }
        }

        @Override
        public int getItemPosition(Object object) {
            // Defers to FragmentPagerAdapter's default, which keeps existing fragments when
            // notifyDataSetChanged is called.
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position mapping as getItem, so tab 0 is the reward history
            // in Korean mode.
            if (SharedPrefs.getStringSharedPreference(getApplicationContext(), "SP_STAMP_LANGUAGE").equalsIgnoreCase("kr")) {
                switch (position) {
                    case 0:
                        return getString(R.string.reward_history_title);
                    case 1:
                        return getString(R.string.share_history_title);
                }
                return null;
            } else {
                return getString(R.string.share_history_title);
            }
        }
    }

    /**
     * On confirm, it clears the default account, revokes access and disconnects, but only when the
     * client is connected; otherwise it shows an error toast and the local login stays.
     */
    private void showGoogleLogoutDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this).
                setMessage(getString(R.string.confirm_logout)).
                setTitle(getString(R.string.logout_title)).
                setPositiveButton(getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (apiClient.isConnected()) {
                            Plus.AccountApi.clearDefaultAccount(apiClient);
                            Plus.AccountApi.revokeAccessAndDisconnect(apiClient);
                            apiClient.disconnect();

                            // Called right after disconnecting, without waiting for revocation to
                            // finish, and goes on to requestLogout.
                            onLogoutComplete();
                        } else {
                            ToastHelper.getInstance(getApplicationContext()).showToast(getString(R.string.unknown_err));
                        }

                        dialog.dismiss();
                    }
                }).
                setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * Shared end point for both providers' logout paths.
     */
    private void onLogoutComplete() {
        requestLogout();
    }

    /**
     * Connecting needs no action here; showGoogleLogoutDialog checks isConnected when it needs the
     * client.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // The error dialog uses request code 0, so closing it reaches onActivityResult case 0 and
        // a reconnect.
        if (!result.hasResolution()) {
            // show the localized error dialog.
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
            return;
        }


        // Skips a failure that arrives while a resolution is already running. Resolution is only
        // started for Google logins ("GP"), so other users never see a Google sign-in prompt.
        if (!resolvingConnection) {
            // Store the ConnectionResult for later usage
            connectionResult = result;

            if (SharedPrefs.getStringSharedPreference(getApplicationContext(), "SP_WAPLE_LOGIN").equalsIgnoreCase("GP")) {
                // Signed in with Google: start to resolve connection errors.
                resolveConnectionFailure();
            }
        }
    }

    /**
     * 구글 연결 실패시 다시 연결
     */
    private void resolveConnectionFailure() {
        // Sets resolvingConnection before launching the resolution activity with code 0. If it
        // cannot be launched, the flag is cleared and a plain reconnect is tried.
        if (connectionResult.hasResolution()) {
            try {
                resolvingConnection = true;
                connectionResult.startResolutionForResult(AccountActivity.this, 0);
            } catch (IntentSender.SendIntentException e) {
                // Unable to resolve, try connecting again
                resolvingConnection = false;
                apiClient.connect();
            }
        }
    }

    /**
     * Only DataSyncObservable notifications reload the profile and coin balance; update from any
     * other observable is ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (observable instanceof DataSyncObservable) {
            refreshUserInfo();
        }
    }

    /**
     * POSTs a logout and receives a fresh user key. On success it stores the key, deletes the
     * local account, clears the login type, resets the profile views and syncs. On any error,
     * network or parsing, SP_USERKEY is cleared instead.
     */
    private void requestLogout() {

        // Read before the request is queued, because the success path deletes the account;
        // getParams uses this captured copy.
        final AccountDao.AccountInfo info = AccountDao.getInstance().getAccount(getApplicationContext());
        com.android.volley.toolbox.StringRequest postLogoutRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, WapleSDKJniManager.getLogoutUrl(getApplicationContext()), new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    JSONObject obj = new JSONObject(result);

                    // 요청 결과에서 와플 유저키 파싱
                    String enc = obj.getString("i");

                    // Decrypts with the current user key, before the new one from the reply
                    // replaces it.
                    String decResult = WapleCrypto.decrypt(getApplicationContext(), UserKeyHolder.getUserKey(getApplicationContext()), enc);

                    JSONObject dec = new JSONObject(decResult);
                    // The decrypted JSON's "userkey" becomes the new stored key; syncUserkey then
                    // updates UserKeyHolder from it.
                    String wapleUserkey = dec.getString("userkey");

                    // 와플 유저키 저장
                    SharedPrefs.putStringSharedPreference(getApplicationContext(), "SP_USERKEY", wapleUserkey);

                    // 후처리
                    UserKeyHolder.syncUserkey(getApplicationContext());
                    // Deleting the account and blanking SP_WAPLE_LOGIN puts the activity in the
                    // logged-out state that the menus and FAB checks read.
                    AccountDao.getInstance().delete(getApplicationContext());
                    SharedPrefs.putStringSharedPreference(getApplicationContext(), "SP_WAPLE_LOGIN", "");


                    ((ImageView) findViewById(R.id.imageView20)).setImageResource(R.drawable.profile);
                    ((TextView) findViewById(R.id.Name_txt)).setText(getString(R.string.welcome));
                    ((TextView) findViewById(R.id.Coin_txt)).setText("0");
                    invalidateOptionsMenu();

                    DataSyncObservable.getInstance().syncData();
                } catch (Exception e) {

                    // A reply that cannot be parsed or decrypted still leaves the user key empty.
                    SharedPrefs.putStringSharedPreference(getApplicationContext(), "SP_USERKEY", "");
                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
                ToastHelper.getInstance(getApplicationContext()).showToast(getString(R.string.unknown_err));
                SharedPrefs.putStringSharedPreference(getApplicationContext(), "SP_USERKEY", "");
            }
        }) {
            // Volley calls this when it builds the POST body, after queueing. "b" carries the
            // account id and a fresh UUID with its dashes removed, encrypted with the user key; if
            // building it throws, only "a" is sent.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                PublicKey publicKey = WapleCrypto.getServerSidePublicKey();
                String encryptedUserKey = WapleCrypto.rsaEncrypt(getApplicationContext(), publicKey, UserKeyHolder.getUserKey(getApplicationContext()));
                params.put("a", encryptedUserKey);
                try {
                    JSONObject inJson = new JSONObject();
                    inJson.put("userid", info.accountId);
                    inJson.put("udid", CommonUtils.generateUUID().replace("-", ""));

                    String encrypted = WapleCrypto.encrypt(getApplicationContext(), UserKeyHolder.getUserKey(getApplicationContext()), inJson.toString());
                    params.put("b", encrypted);
                } catch (Exception e) {
                }
                return params;
            }
        };

        RequestManager.getRequestQueue().add(postLogoutRequest);
    }

    //이벤트를 서버에 전송
    final void sendExtraCoinEvent(final int eventType) {
        // POSTs an extra-coin event whose type comes from ActionHandler's message code (10, 11 or
        // 12), then notifies data observers so the coin balance reloads.
        com.android.volley.toolbox.StringRequest postExtraCoinRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, WapleSDKJniManager.getExtraCoinUrl(getApplicationContext()), new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String result) {

                // Parse errors are only logged; syncData runs after any parsed or unparsed reply,
                // so the coin balance refreshes either way.
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // An event value of -1 means the server already counted this event; the user
                    // sees a duplication toast.
                    if (jsonObject.getInt("event") == -1) {
                        ToastHelper.getInstance(getApplicationContext()).showToast(getString(R.string.event_duplication));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // UI 업데이트를 위해 datasync observer 에게 알림
                DataSyncObservable.getInstance().syncData();

            }
        }, new com.android.volley.Response.ErrorListener() {
            // Network errors are ignored: no toast and no sync.
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {
            }
        }) {
            // Built when Volley prepares the body. Without a stored account, "b" is omitted and
            // only the encrypted key is sent.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                PublicKey publicKey = WapleCrypto.getServerSidePublicKey();
                String encryptedUserKey = WapleCrypto.rsaEncrypt(getApplicationContext(), publicKey, UserKeyHolder.getUserKey(getApplicationContext()));
                params.put("a", encryptedUserKey);

                // userId 생성 (암호화)
                JSONObject inJson = new JSONObject();
                try {
                    AccountDao.AccountInfo info = AccountDao.getInstance().getAccount(getApplicationContext());
                    if (info != null) {
                        inJson.put("userid", info.accountId);
                        inJson.put("type", eventType);

                        String encrypted = WapleCrypto.encrypt(getApplicationContext(), UserKeyHolder.getUserKey(getApplicationContext()), inJson.toString());
                        params.put("b", encrypted);
                    }
                } catch (Exception e) {
                }

                return params;
            }
        };

        RequestManager.getRequestQueue().add(postExtraCoinRequest);
    }

    /**
     * Base for KakaoStory callbacks that turns the not-a-story-user, not-signed-up, session-closed
     * and failure cases into no-ops, leaving subclasses to supply onSuccess. It is an inner class,
     * so each instance needs an enclosing AccountActivity.
     */
    abstract class KakaoStoryCallback<T> extends StoryResponseCallback<T> {
        @Override
        public void onNotKakaoStoryUser() {
        }

        @Override
        public void onNotSignedUp() {
        }

        @Override
        public void onSessionClosed(ErrorResult errorResult) {
        }

        @Override
        public void onFailure(ErrorResult errorResult) {
        }
    }

}
