/*
 * Shows the stamp card dialog. On creation it fetches the user's stamp state from the server and
 * draws it. It also offers two one-time actions, a store review and a Facebook share, and each one
 * reports to the server and then fetches the card again. Every request sends the user key
 * RSA-encrypted with the server public key as "a", and sometimes a JSON payload encrypted with
 * that same user key as "b". Replies carry an encrypted "i" field, which is decrypted with the
 * user key. processCouponView is the only place where a reply becomes stamp images, the count text
 * and the overlay. The Facebook path runs login first and then share, and both results reach the
 * shared CallbackManager through onActivityResult. SharedPreferences flags record which one-time
 * actions are already done.
 */
package net.norvito.waple;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Collections;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.SharedPrefs;

/**
 * Dialog fragment that also handles clicks on the notice button through its own onClick.
 */
public class StampDlgFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Set by newInstance. After the system recreates the fragment it is null, and onCreate falls
     * back to the application context.
     */
    private Context mContext = null;
    private View mRootView;
    /**
     * View ids of the ten stamp slots in card order. processCouponView indexes this by stamp
     * number, so index 4 is the fifth stamp and index 9 is the free stamp.
     */
    private int[] arrStamps = { R.id.stamp01, R.id.stamp02, R.id.stamp03, R.id.stamp04, R.id.stamp05, R.id.stamp06,
            R.id.stamp07, R.id.stamp08, R.id.stamp09, R.id.stamp_free};
    /**
     * Notice button. processCouponView may start a blinking animation on it, and onClick clears
     * that animation.
     */
    private View mNoticeView;
    private TextView mCountTxt;
    /**
     * Shows the updating string until processCouponView either hides it or replaces it with a gift
     * step message.
     */
    private TextView mOverlay;

    private ShareDialog mShareDialog;
    /**
     * Receives Facebook login and share results. Both callbacks below only fire when
     * onActivityResult forwards results to it.
     */
    private CallbackManager mCallbackManager;
    /**
     * Facebook button. It is assigned only while the share flag is unset, and the share success
     * callback disables it.
     */
    private ImageButton mFbbtn;

    private int mTestId = 10;

    /**
     * Keeps the context in a field rather than in fragment arguments, so it does not survive
     * recreation; onCreate handles that case.
     */
    public static StampDlgFragment newInstance(Context context) {
        StampDlgFragment f = new StampDlgFragment();
        f.mContext = context;
        return  f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.AppTheme);
        // mContext is null when the system rebuilt the fragment without going through newInstance.
        if(mContext == null)
            mContext = getActivity().getApplicationContext();

        // The SDK is initialized before the CallbackManager, LoginManager and ShareDialog below
        // are used.
        FacebookSdk.sdkInitialize(mContext);

        mCallbackManager = CallbackManager.Factory.create();
        // Without a callback manager the dialog shows an error and closes. It then registers no
        // callbacks and fetches no stamps.
        if (mCallbackManager == null) {
            WapleToastMakerProxy.getInstance(mContext)
                    .showToast(mContext.getString(R.string.error_facebook_init));
            dismissAllowingStateLoss();
        } else {
            // A successful login leads straight into sharing. The share link's URL depends on
            // whether SP_STAMP_LANGUAGE equals "kr", ignoring case.
            LoginManager.getInstance().registerCallback(mCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // If the share dialog cannot show link content, a successful login
                            // does nothing further.
                            if(ShareDialog.canShow(ShareLinkContent.class))
                            {
                                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                        .setContentTitle(StampDlgFragment.this.getString(R.string.err_title_morewapl))
                                        .setContentDescription(
                                                StampDlgFragment.this.getString(R.string.langset_msg))
                                        .setContentUrl(
                                        SharedPrefs.getStringSharedPreference(mContext, "SP_STAMP_LANGUAGE").equalsIgnoreCase("kr") ?
                                                Uri.parse("http://share.example/stamp.html") :
                                                Uri.parse("http://share.example/stamp_my.html"))
                                        .build();
                                // The result of this share arrives in the ShareDialog callback
                                // registered just below.
                                mShareDialog.show(linkContent);
                            }
                        }

                        @Override
                        public void onCancel() {
                            WapleToastMakerProxy.getInstance(mContext)
                                    .showToast(StampDlgFragment.this.getString(R.string.login_main_canceled));
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            WapleToastMakerProxy.getInstance(mContext)
                                    .showToast(StampDlgFragment.this.getString(R.string.err_login_facebook) + exception.toString());
                        }
                    });

            // Created after the login callback is registered. The login callback only runs later,
            // after a user click, so mShareDialog is set by then.
            mShareDialog = new ShareDialog(this);
            mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    // Report the post to the server so the stamp gets recorded
                    WapleToastMakerProxy.getInstance(mContext)
                            .showToast(StampDlgFragment.this.getString(R.string.stamp_complete));

                    // data_idx -1 is the payload reported for the share. The market button sends
                    // -4 the same way.
                    JSONObject jObj = new JSONObject();
                    try {
                        jObj.put("data_idx", -1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    RequestParams rp = new RequestParams();
                    // The user key goes out RSA-encrypted with the server public key, and the
                    // payload below is encrypted with that same user key.
                    rp.put("a", WapleCrypto.rsaEncrypt(mContext, WapleCrypto.getServerSidePublicKey(),
                            SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY")));
                    // If encrypting the payload throws, the request is still sent, carrying only
                    // "a".
                    try {
                        rp.put("b",
                                WapleCrypto.encrypt(mContext, 
                                        SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY"),
                                        jObj.toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AsyncHttpClient httpClient = new AsyncHttpClient();
                    // Status 0 fetches the card again so the new stamp shows. Status -10 only sets
                    // the share flag. Any other status is shown to the user together with its
                    // code.
                    httpClient.post(mContext.getString(R.string.waple_server_url) + "dareho?", rp, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            // A reply without an integer status throws JSONException, which is
                            // printed and otherwise ignored.
                            try {
                                if (response.getInt("status") == 0) {
                                    RequestParams rpParam = new RequestParams();
                                    rpParam.put("a",
                                            WapleCrypto.rsaEncrypt(mContext, WapleCrypto.getServerSidePublicKey(),
                                                    SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY")));
                                    AsyncHttpClient ahClient = new AsyncHttpClient();
                                    // Same card request as the one in onCreate; its reply redraws
                                    // the stamps through processCouponView.
                                    ahClient.post(mContext.getString(R.string.waple_server_url) + "roesd?", rpParam, new JsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            processCouponView(response);
                                        }
                                    });
                                } else if (response.getInt("status") == -10) {
                                    SharedPrefs.putbooleanSharedPreference(mContext, "SP_FACEBOOK_POST", true);
                                } else {
                                    WapleToastMakerProxy.getInstance(mContext)
                                            .showToast(String.format("%s \nErrcode : %d",
                                                    mContext.getString(R.string.error_facebook_post),
                                                    response.getInt("status")));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    // Disabled at once, without waiting for the server reply, so the share cannot
                    // be repeated from this dialog.
                    StampDlgFragment.this.mFbbtn.setImageResource(R.drawable.stamp_ic_04_d);
                    StampDlgFragment.this.mFbbtn.setOnClickListener(null);

                    // With this flag set, onCreateView leaves the Facebook button unwired the next
                    // time the dialog opens, whatever the server answers.
                    SharedPrefs.putbooleanSharedPreference(mContext, "SP_FACEBOOK_POST", true);
                }

                @Override
                public void onCancel() {
                    WapleToastMakerProxy.getInstance(mContext)
                            .showToast(StampDlgFragment.this.getString(R.string.facebook_post_canceled));
                }

                @Override
                public void onError(FacebookException error) {
                    WapleToastMakerProxy.getInstance(mContext)
                            .showToast(StampDlgFragment.this.getString(R.string.error_facebook_share) + error.toString());
                }
            });

            // Initial card fetch. Its reply is handled asynchronously by processCouponView, which
            // fills views that onCreateView creates.
            AsyncHttpClient httpClient = new AsyncHttpClient();
            RequestParams rp = new RequestParams();
            rp.put("a", WapleCrypto.rsaEncrypt(mContext, WapleCrypto.getServerSidePublicKey(),
                    SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY")));
            httpClient.post(mContext.getString(R.string.waple_server_url) + "roesd?", rp, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    processCouponView(response);
                }
            });
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Routes login and share activity results to the callbacks registered in onCreate; without
        // this call neither flow completes.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = mRootView = inflater.inflate(R.layout.stamp_dialog_fragment, container, false);
        // Removes the dimming behind the dialog window.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        WebView wv = (WebView) mRootView.findViewById(R.id.banner_wv);
        // BannerWeb makes the web view visible once a page finishes loading.
        wv.setWebViewClient(new BannerWeb());
        wv.setClickable(false);
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The banner page follows the stored SP_STAMP_LANGUAGE value; for example, a stored "kr"
        // gives lang=kr.
        String szUrl = mContext.getString(R.string.waple_server_url) + "banner.html?lang=" +
                SharedPrefs.getStringSharedPreference(mContext, "SP_STAMP_LANGUAGE");
        wv.loadUrl(szUrl);

        View view = v.findViewById(R.id.back_btn);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StampDlgFragment.this.dismiss();
            }
        });

        mNoticeView = v.findViewById(R.id.notice_btn);
        mNoticeView.setOnClickListener(this);

        mCountTxt = (TextView)v.findViewById(R.id.reward_txt);

        mOverlay = (TextView) v.findViewById(R.id.overlay_txt);
        // This text stays until processCouponView runs. If the card request fails or its reply
        // cannot be parsed, it remains.
        mOverlay.setText(R.string.updating);

        // The market button is wired only while the review flag is unset. Otherwise it keeps its
        // layout image and has no listener.
        if(!SharedPrefs.getbooleanSharedPreference(mContext, "SP_MARKET_REVIEW")) {
            ImageButton imgBtn = (ImageButton)mRootView.findViewById(R.id.market_btn);
            imgBtn.setImageResource(R.drawable.stamp_ic_03);

            mRootView.findViewById(R.id.market_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject jObj = new JSONObject();
                    try {
                        // data_idx -4 is reported for the review. The reply is handled like the
                        // share reply, except that status -10 sets the review flag.
                        jObj.put("data_idx", -4);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    RequestParams rp = new RequestParams();
                    rp.put("a", WapleCrypto.rsaEncrypt(mContext, WapleCrypto.getServerSidePublicKey(),
                            SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY")));
                    try {
                        rp.put("b",
                                WapleCrypto.encrypt(mContext, 
                                        SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY"),
                                        jObj.toString()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    AsyncHttpClient httpClient = new AsyncHttpClient();
                    httpClient.post(mContext.getString(R.string.waple_server_url) + "dareho?", rp, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                if (response.getInt("status") == 0) {
                                    RequestParams rpParam = new RequestParams();
                                    rpParam.put("a",
                                            WapleCrypto.rsaEncrypt(mContext, WapleCrypto.getServerSidePublicKey(),
                                                    SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY")));
                                    AsyncHttpClient ahClient = new AsyncHttpClient();
                                    ahClient.post(mContext.getString(R.string.waple_server_url) + "roesd?", rpParam, new JsonHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                            processCouponView(response);
                                        }
                                    });
                                } else if (response.getInt("status") == -10) {
                                    SharedPrefs.putbooleanSharedPreference(mContext, "SP_MARKET_REVIEW", true);
                                } else {
                                    WapleToastMakerProxy.getInstance(mContext)
                                            .showToast(String.format("%s \nErrcode : %d",
                                                    mContext.getString(R.string.error_facebook_post),
                                                    response.getInt("status")));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Set before the server replies, so the button stays unwired on later openings
                    // whatever the report returns.
                    SharedPrefs.putbooleanSharedPreference(mContext, "SP_MARKET_REVIEW", true);
                    Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("market://details?id=net.norvito.waple"));
                    // NEW_TASK is needed because mContext may be the application context, and a
                    // non-activity context cannot start an activity without it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);

                    ((ImageButton)view).setImageResource(R.drawable.stamp_ic_03_d);
                    // Removing the listener makes the click one-shot within this dialog.
                    view.setOnClickListener(null);
                }
            });
        }

        // A click on the Facebook button starts a login that asks only for public_profile. The
        // result comes back through onActivityResult to the login callback, which then opens the
        // share dialog.
        if(!SharedPrefs.getbooleanSharedPreference(mContext, "SP_FACEBOOK_POST")) {
            mFbbtn = (ImageButton)mRootView.findViewById(R.id.facebook_btn);
            mFbbtn.setImageResource(R.drawable.stamp_ic_04);

            mFbbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LoginManager.getInstance().logInWithReadPermissions(StampDlgFragment.this,
                            Collections.singletonList("public_profile"));
                }
            });
        }

        return v;
    }

    /**
     * Turns a card reply into UI. It decrypts "i" with the user key, then reads "a" as the stamp
     * count, "c" as availability (0 means available) and the optional "b" as a status. Any
     * exception, such as a missing field or a failed decrypt, is printed, and views not yet
     * updated keep their current state.
     */
    private void processCouponView(JSONObject response) {
        try {
            String szDecrypt = response.getString("i");
            szDecrypt = WapleCrypto.decrypt(mContext, SharedPrefs.getStringSharedPreference(mContext, "SP_USERKEY"), szDecrypt);
            JSONObject jsonObj = new JSONObject(szDecrypt);

            int nStampCount = jsonObj.getInt("a");
            // Capped at the number of slots so arrStamps indexing stays in range. For example, a
            // count of 12 draws 10 stamps.
            if (nStampCount > 10)
                nStampCount = 10;

            // bInProgress keeps the fifth and free stamps from becoming clickable.
            boolean bInProgress = false, bAvailable = false;
            if (jsonObj.getInt("c") == 0)
                bAvailable = true;

            // If b is 1, the overlay shows gift_step_se; otherwise, if c is not 0, it shows
            // gift_step_re, and both cases set bInProgress. With b present but not 1 and c equal
            // to 0, the overlay hides, and the notice button blinks if SP_CHECKING is set. With no
            // b and c equal to 0, the overlay hides and SP_CHECKING is simply cleared.
            if (jsonObj.has("b") || !bAvailable) {
                int nStatus = 0;
                if (jsonObj.has("b"))
                    nStatus = jsonObj.getInt("b");

                if (nStatus == 1) {
                    mOverlay.setText(R.string.gift_step_se);
                    bInProgress = true;
                } else if (!bAvailable) {
                    mOverlay.setText(R.string.gift_step_re);
                    bInProgress = true;
                } else {
                    if (SharedPrefs.getbooleanSharedPreference(mContext, "SP_CHECKING")) {
                        // Fades between fully opaque and transparent every 200 ms, reversing
                        // forever, until onClick clears it.
                        Animation mAnimation = new AlphaAnimation(1, 0);
                        mAnimation.setDuration(200);
                        mAnimation.setInterpolator(new LinearInterpolator());
                        mAnimation.setRepeatCount(Animation.INFINITE);
                        mAnimation.setRepeatMode(Animation.REVERSE);
                        mNoticeView.startAnimation(mAnimation);

                        // Cleared so the blink starts only once for each time the flag is set.
                        SharedPrefs.putbooleanSharedPreference(mContext, "SP_CHECKING", false);
                    }
                    mOverlay.setVisibility(View.GONE);
                }
            } else {
                if (SharedPrefs.getbooleanSharedPreference(mContext, "SP_CHECKING")) {
                    SharedPrefs.putbooleanSharedPreference(mContext, "SP_CHECKING", false);
                }
                mOverlay.setVisibility(View.GONE);
            }

            // Only slots below the count are redrawn; slots at or above it keep their layout
            // images.
            if(SharedPrefs.getStringSharedPreference(mContext, "SP_STAMP_LANGUAGE").equalsIgnoreCase("kr"))
            {
                for (int i = 0; i < nStampCount; i++) {
                    // With the "kr" setting the fifth stamp is also a reward. With a count of 5,
                    // the loop reaches i = 4 with 5 < 10, so the slot shows the live image and
                    // opens EnterHPDlgFragment with 1, unless a gift is in progress. With a count
                    // of 10, that slot is drawn as used, and i = 9 becomes the free stamp, which
                    // opens EnterHPDlgFragment with 2.
                    if (i == 4 && nStampCount < 10) {
                        if (!bInProgress) {
                            ((ImageView) mRootView.findViewById(arrStamps[i])).setImageResource(R.drawable.stamp_select_live);
                            mRootView.findViewById(arrStamps[i]).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    EnterHPDlgFragment.newInstance(mContext, 1).show(StampDlgFragment.this.getFragmentManager().beginTransaction(), "Waple.enterhp");
                                    // The card closes as the next dialog opens.
                                    // dismissAllowingStateLoss still works when it runs after the
                                    // state was saved.
                                    StampDlgFragment.this.dismissAllowingStateLoss();
                                }
                            });
                        } else {
                            ((ImageView) mRootView.findViewById(arrStamps[i])).setImageResource(R.drawable.stamp_select_die);
                        }
                    } else if (i == 9) {
                        if (!bInProgress) {
                            ((ImageView) mRootView.findViewById(arrStamps[i])).setImageResource(R.drawable.stamp_select_free);
                            mRootView.findViewById(arrStamps[i]).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    EnterHPDlgFragment.newInstance(mContext, 2).show(StampDlgFragment.this.getFragmentManager().beginTransaction(), "Waple.enterhp");
                                    StampDlgFragment.this.dismissAllowingStateLoss();
                                }
                            });
                        } else {
                            ((ImageView) mRootView.findViewById(arrStamps[i])).setImageResource(R.drawable.stamp_select_die);
                        }
                    } else {
                        ((ImageView) mRootView.findViewById(arrStamps[i])).setImageResource(R.drawable.stamp_select_die);
                    }
                }
            }
            else
            {
                // Other languages have only the tenth, free stamp as a reward, and it is reached
                // only when the count is 10.
                for (int i = 0; i < nStampCount; i++) {
                    if (i == 9) {
                        if (!bInProgress) {
                            ((ImageView) mRootView.findViewById(arrStamps[i])).setImageResource(R.drawable.stamp_select_free);
                            mRootView.findViewById(arrStamps[i]).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    EnterHPDlgFragment.newInstance(mContext, 2).show(StampDlgFragment.this.getFragmentManager().beginTransaction(), "Waple.enterhp");
                                    StampDlgFragment.this.dismissAllowingStateLoss();
                                }
                            });
                        } else {
                            ((ImageView) mRootView.findViewById(arrStamps[i])).setImageResource(R.drawable.stamp_select_die);
                        }
                    } else {
                        ((ImageView) mRootView.findViewById(arrStamps[i])).setImageResource(R.drawable.stamp_select_die);
                    }
                }
            }

            // Shows the capped count, so a server count of 12 reads as 10.
            mCountTxt.setText(String.format("%d", nStampCount));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the notice button is routed here. It stops any blink before opening
        // HistoryDlgFragment.
        switch (view.getId()) {
            case R.id.notice_btn:
                view.clearAnimation();
                HistoryDlgFragment.newInstance(mContext).show(getFragmentManager().beginTransaction(), "Waple.history");
                break;
        }
    }

    /**
     * Shows the banner web view when a page finishes loading.
     */
    private class BannerWeb extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            view.setVisibility(View.VISIBLE);
        }
    }
}
