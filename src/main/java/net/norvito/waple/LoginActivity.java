/*
 * Runs sign-in with Google Plus through GoogleApiClient or with Kakao through a session callback.
 * The Google path starts when the sign-in button is clicked. The Kakao callback is registered in
 * onCreate and may fire as soon as a cached session opens implicitly. Both paths save the profile
 * with AccountDao, record the login type "GP" or "KA" in SharedPrefs, and POST a login request
 * through Volley. On success the activity either finishes with result 50, when the "JustFinish"
 * extra is true, or opens AccountActivity. The shared flags isResolving and shouldResolve decide
 * whether a Google connection failure may open a resolution screen, and they survive recreation
 * through the saved instance state.
 */
package net.norvito.waple;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;
import com.kakao.util.exception.KakaoException;
import com.kakao.util.helper.log.Logger;

import java.util.HashMap;
import java.util.Map;

import net.norvito.waplesdk.RequestManager;
import net.norvito.waplesdk.ToastHelper;
import net.norvito.waplesdk.UserKeyHolder;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.WapleSDKJniManager;
import net.norvito.waplesdk.SharedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 로그인 페이지
 */
public class LoginActivity extends AppCompatActivity implements
        View.OnClickListener
        , GoogleApiClient.ConnectionCallbacks
        , GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Built in onCreate, connected in onStart and disconnected in onStop, so a login can only
     * complete while the activity is started.
     */
    private GoogleApiClient googleApiClient; // 구글 플러스 wrapper

    /**
     * Read once in onCreate. When true, both login success listeners end with setResult(50) and
     * finish() instead of opening AccountActivity.
     */
    private boolean finishOnLogin; // 로그인후 현재 액티비티 종료 플래그

    /**
     * True from the moment startResolutionForResult succeeds until onActivityResult sees request
     * code 1. It keeps onConnectionFailed from launching a second resolution on top of a running
     * one.
     */
    private boolean isResolving = false; // GooglePlus 에러 다이얼로그 활성화 플래그
    /**
     * Set true only by startSignIn. Connection failures from the automatic connect in onStart
     * therefore stay silent until the user clicks the button.
     */
    private boolean shouldResolve = false; // GooglePlus 에러 다이얼로그 활성화 플래그

    /**
     * Stays null until the first click, and each click replaces it with a new dialog.
     * hideProgressHandler checks for null because the Kakao callbacks can dismiss before any
     * dialog exists.
     */
    private ProgressDialog progressDialog; // 접속중임을 알리는 프로그래스 다이얼로그

    /**
     * Session Callback 구현
     */
    private class SessionCallback implements ISessionCallback {
        @Override
        public void onSessionOpened() {
            // Dismisses any Google progress dialog before fetching the Kakao profile, which then
            // runs the Kakao login request.
            hideProgressHandler.sendEmptyMessage(500);
            requestKakaoMe();
        }

        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            hideProgressHandler.sendEmptyMessage(500);

            if(exception != null) {
                Logger.e(exception);
            }
        }
    }

    /**
     * Kept as a field so onDestroy removes the same instance that onCreate added.
     */
    private SessionCallback sessionCallback;

    @Override
    protected void onDestroy() {
        // Detaches this activity from the current session so the session stops calling back into
        // it after destruction.
        Session.getCurrentSession().removeCallback(sessionCallback);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // A missing extra defaults to false, which means a successful login opens AccountActivity.
        finishOnLogin = getIntent().getBooleanExtra("JustFinish", false);

        // Restores the flags after recreation, so a resolution already in progress is not started
        // a second time.
        if (savedInstanceState != null) {
            isResolving = savedInstanceState.getBoolean("is_resolving");
            shouldResolve = savedInstanceState.getBoolean("should_resolve");
        }

        // Set up button click listeners
        findViewById(R.id.sign_in_button).setOnClickListener(this);

        ((SignInButton)findViewById(R.id.sign_in_button)).setSize(SignInButton.SIZE_WIDE);

        // 구글 플러스 초기화
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API, Plus.PlusOptions.builder().build())
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .build();

        // 카카오톡 초기화
        sessionCallback = new SessionCallback();
        // The callback is added before checkAndImplicitOpen so that an implicitly reopened session
        // reaches onSessionOpened.
        Session.getCurrentSession().addCallback(sessionCallback);
        Session.getCurrentSession().checkAndImplicitOpen();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any successful connect calls onConnected, which logs in right away. An account that is
        // already authorised therefore logs in without a click.
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        googleApiClient.disconnect();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_resolving", isResolving);
        outState.putBoolean("should_resolve", shouldResolve);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Kakao gets the first look at every result. Results it consumes never reach the Google
        // branch below.
        if(Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the code passed both to startResolutionForResult and to
        // getErrorDialog.
        if (requestCode == 1) {
            // If the error resolution was not successful we should not resolve further.
            if (resultCode != RESULT_OK) {
                // Once a resolution is refused, a later failure does not reopen it, which stops an
                // endless resolve loop.
                shouldResolve = false;
            }

            isResolving = false;
            // Reconnecting after resolution either reaches onConnected or fails again. A second
            // failure is shown only while shouldResolve is still true.
            googleApiClient.connect();
        }
    }

    /**
     * 구글 플러스 연결 처리
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Clears the flag so that a later disconnect and failure does not pop up a resolution
        // screen without a fresh click.
        shouldResolve = false;

        loginWithGooglePlus();
    }

    /**
     * Stores the Google profile locally, marks the login type "GP", then sends the login request.
     * A null current person only dismisses the progress dialog and returns before any of this.
     */
    private void loginWithGooglePlus() {
        com.google.android.gms.plus.model.people.Person currentUser = com.google.android.gms.plus.Plus.PeopleApi
                .getCurrentPerson(googleApiClient);

        if (currentUser == null) {
            hideProgressHandler.sendEmptyMessage(500);
            return;
        }

        String userName = currentUser.getDisplayName();
        final String userId = currentUser.getId();
        String userImageUrl = currentUser.getImage().getUrl();

        AccountDao.AccountInfo accountInfo = new AccountDao.AccountInfo();
        accountInfo.name = userName;
        accountInfo.accountId = userId;
        accountInfo.profileUrl = userImageUrl;

        // The account and the login type are stored before the request is sent, so they stay saved
        // even if the server call fails.
        AccountDao.getInstance().setAccount(getApplicationContext(), accountInfo);
        SharedPrefs.putStringSharedPreference(getApplicationContext(), "SP_WAPLE_LOGIN", "GP");

        // login
        com.android.volley.toolbox.StringRequest loginRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST,
                WapleSDKJniManager.getLoginUrl(getApplicationContext()),
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressHandler.sendEmptyMessage(500);
                        // The 50 result code is what the starting activity receives when this
                        // screen was opened only to log in.
                        if(finishOnLogin) {
                            setResult(50);
                            finish();
                        } else {
                            startAccountActivity();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        hideProgressHandler.sendEmptyMessage(500);
                        ToastHelper.getInstance(getApplicationContext()).showToast(getString(R.string.unknown_err));
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Parameter "a" holds the user key from UserKeyHolder, passed through
                // WapleCrypto.rsaEncrypt with the server public key. Parameter "b" is encrypted
                // with that same user key.
                params.put("a", WapleCrypto.rsaEncrypt(getApplicationContext(), WapleCrypto.getServerSidePublicKey(), UserKeyHolder.getUserKey(getApplicationContext())));

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("userid", userId);
                    // Type 1 marks a Google login. A user id of "123" gives
                    // {"userid":"123","type":1}, with the id as a JSON string.
                    jsonObject.put("type", 1);
                } catch (JSONException e) {
                    // On JSONException the object is still sent with whichever fields were already
                    // put.
                    e.printStackTrace();
                }

                try {
                    params.put("b", WapleCrypto.encrypt(getApplicationContext(), UserKeyHolder.getUserKey(getApplicationContext()), jsonObject.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return params;
            }
        };

        RequestManager.getRequestQueue().add(loginRequest);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only dismisses the dialog. Nothing here reconnects.
        hideProgressHandler.sendEmptyMessage(500);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        hideProgressHandler.sendEmptyMessage(500);

        // A resolution is attempted only after a click, and only when no other resolution is
        // running.
        if (!isResolving && shouldResolve) {
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(this, 1);
                    // The flag is set only after the resolution activity starts. If starting it
                    // throws, the catch clears the flag and retries the connection.
                    isResolving = true;
                } catch (IntentSender.SendIntentException e) {
                    isResolving = false;
                    googleApiClient.connect();
                }
            } else {
                // Could not resolve the connection result, show the user an
                // error dialog.
                showGooglePlayError(connectionResult);
            }
        }
    }

    /**
     * Checks Play services availability directly. When the check returns SUCCESS, nothing is shown
     * and shouldResolve stays true.
     */
    private void showGooglePlayError(ConnectionResult connectionResult) {
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int availability = api.isGooglePlayServicesAvailable(this);
        if (availability != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(availability)) {
                // The dialog uses request code 1, so its result takes the same onActivityResult
                // branch as a resolution.
                api.getErrorDialog(this, availability, 1,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the dialog stops any further resolution attempts
                                // until the next click.
                                shouldResolve = false;
                            }
                        }).show();
            } else {
                // Google Play services wasn't available for some reason.
                // show the user an error.
                Toast.makeText(LoginActivity.this, api.getErrorString(availability), Toast.LENGTH_SHORT).show();
                shouldResolve = false; // Don't resolve anything anymore.
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sign_in_button) {
            startSignIn();
        }
    }

    /**
     * shouldResolve is set before connect so that a failure from this attempt is allowed to open a
     * resolution. The dialog is not cancelable, so only a 500 message to hideProgressHandler
     * dismisses it.
     */
    private void startSignIn() {
        shouldResolve = true;
        googleApiClient.connect();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.wait_connected));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Bound to the main looper, so a dismissal sent from any callback runs on the UI thread. Only
     * messages whose what is 500 have an effect, and any exception thrown by dismiss is swallowed.
     */
    private Handler hideProgressHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (msg.what == 500) {
                try {
                    if ((progressDialog != null) && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (final Exception e) {
                }
            }
        }
    };

    /**
     * 카카오톡 유저 정보 요청
     */
    private void requestKakaoMe() {
        // A failure or a closed session only shows a toast. Only onSuccess stores the account and
        // sends the login request.
        UserManagement.requestMe(new MeResponseCallback() {
            @Override
            public void onFailure(ErrorResult errorResult) {
                ToastHelper.getInstance(getApplicationContext()).showToast(getString(R.string.err_login));
            }

            @Override
            public void onSessionClosed(ErrorResult errorResult) {
                ToastHelper.getInstance(getApplicationContext()).showToast(getString(R.string.err_login));
            }

            // A user who has not signed up gets no feedback and no login request.
            @Override
            public void onNotSignedUp() {
            }

            @Override
            public void onSuccess(final UserProfile userProfile) {
                AccountDao.AccountInfo accountInfo = new AccountDao.AccountInfo();
                accountInfo.name = userProfile.getNickname();
                // The Kakao id is stored as a string, but the request JSON below puts the raw
                // numeric id.
                accountInfo.accountId = String.valueOf(userProfile.getId());
                accountInfo.profileUrl = userProfile.getProfileImagePath();

                AccountDao.getInstance().setAccount(getApplicationContext(), accountInfo);
                SharedPrefs.putStringSharedPreference(getApplicationContext(), "SP_WAPLE_LOGIN", "KA");

                com.android.volley.toolbox.StringRequest loginRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST,
                        WapleSDKJniManager.getLoginUrl(getApplicationContext()),
                        new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                hideProgressHandler.sendEmptyMessage(500);
                                if(finishOnLogin) {
                                    setResult(50);
                                    finish();
                                } else {
                                    startAccountActivity();
                                }
                            }
                        },
                        new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(com.android.volley.VolleyError error) {
                                hideProgressHandler.sendEmptyMessage(500);
                                ToastHelper.getInstance(getApplicationContext()).showToast(getString(R.string.unknown_err));
                            }
                        }) {

                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();

                        params.put("a", WapleCrypto.rsaEncrypt(getApplicationContext(), WapleCrypto.getServerSidePublicKey(), UserKeyHolder.getUserKey(getApplicationContext())));

                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("userid", userProfile.getId());
                            // Type 0 marks a Kakao login. An id of 42 gives
                            // {"userid":42,"type":0}, with the id as a JSON number.
                            jsonObject.put("type", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            params.put("b", WapleCrypto.encrypt(getApplicationContext(), UserKeyHolder.getUserKey(getApplicationContext()), jsonObject.toString()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return params;
                    }
                };

                RequestManager.getRequestQueue().add(loginRequest);
            }
        });
    }

    /**
     * Finishes after starting AccountActivity, so Back does not return to the login screen.
     */
    protected void startAccountActivity() {
        startActivity(new Intent(this, AccountActivity.class));
        finish();
    }
}
