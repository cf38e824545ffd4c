/*
 * Startup screen that checks permissions, fetches keys and then picks the first screen. On Android
 * M and later, any missing location or accounts permission sends the user to
 * PermissionNotiActivity instead. initAuth seeds preferences and the auth_key table, then sends up
 * to two Volley requests: one obtains a user key when none is stored, and one fetches the server
 * key pair and region data. Each callback sets authLoaded or userKeyLoaded and calls tryProceed,
 * which moves on only once both are set.
 */
package net.norvito.waple;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norvito.waplesdk.CommonUtils;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.WapleSDKJniManager;
import net.norvito.waplesdk.RequestManager;
import net.norvito.waplesdk.WapleDatabase;
import net.norvito.waplesdk.ToastHelper;
import net.norvito.waplesdk.SharedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set when the key-pair request ends, whether it succeeded or failed.
     */
    private boolean authLoaded;
    /**
     * Set when a user key was already stored or the user-key reply arrives. A failed user-key
     * request finishes the activity instead.
     */
    private boolean userKeyLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissionList = new String[] {
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.GET_ACCOUNTS
            };
            List<String> missingPermissions = new ArrayList<>();
            for (int i = 0; i < permissionList.length; i++) {
                // Each permission is checked on its own, and a single missing one is enough to
                // leave.
                if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(this, permissionList[i])) {
                    missingPermissions.add(permissionList[i]);
                }
            }
            if(missingPermissions.size() > 0) {
                startActivity(new Intent(SplashActivity.this, PermissionNotiActivity.class));
                finish();
            } else {
                initAuth();
            }
        } else {
            initAuth();
        }
    }

    private void initAuth() {
        // The stamp language defaults to the device country only while empty, so a choice made in
        // SettingActivity is kept.
        if (SharedPrefs.getStringSharedPreference(this, "SP_STAMP_LANGUAGE").isEmpty()) {
            SharedPrefs.putStringSharedPreference(this, "SP_STAMP_LANGUAGE", CommonUtils.getCountry(this));
        }

        // The SP_TABLE_REINIT flag keeps this seed insert to a single run, unless the table is empty
        // again (a reinstall that kept the preferences). auth_key then holds one row, which is read
        // with moveToFirst and updated without a WHERE clause.
        if(!SharedPrefs.getbooleanSharedPreference(this, "SP_TABLE_REINIT") || DatabaseUtils.queryNumEntries(WapleDatabase.getInstance(this), "auth_key") == 0) {
            WapleDatabase.getInstance(SplashActivity.this).execSQL("insert into auth_key (M, E) values ('00000000', '111111111');");
            SharedPrefs.putbooleanSharedPreference(this, "SP_TABLE_REINIT", true);
        }

        // The user-key exchange runs on every start until a key has been stored.
        if (SharedPrefs.getStringSharedPreference(this, "SP_USERKEY").isEmpty()) {
            try {
                RSAPublicKeySpec pKey = WapleCrypto.getRsaPubKey();
                // Modulus and exponent are sent as lowercase hex with no zero padding.
                final String clientRsaModulus = pKey.getModulus().toString(16);
                final String clientRsaPublicExp = pKey.getPublicExponent().toString(16);

                com.android.volley.RequestQueue requestQueue = RequestManager.getRequestQueue();

                com.android.volley.toolbox.StringRequest hr = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, WapleSDKJniManager.getAuthUrl(SplashActivity.this),
                        new com.android.volley.Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                String userkey = null;
                                try {
                                    JSONObject json = new JSONObject(response);

                                    String key = json.getString("a");
                                    PrivateKey privkey = WapleCrypto.getRsaKeypair().getPrivate();

                                    // Spaces are turned back into '+' before decrypting, so a
                                    // value whose '+' signs arrived as spaces still decodes.
                                    userkey = WapleCrypto.rsaDecrypt(SplashActivity.this, privkey, key.replace(" ", "+"));
                                    SharedPrefs.putStringSharedPreference(SplashActivity.this, "SP_USERKEY", userkey);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Set even when the JSON cannot be parsed, so startup goes on
                                // without a stored user key.
                                userKeyLoaded = true;
                                tryProceed();
                            }
                        }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                        // A failed user-key request closes the splash without calling tryProceed.
                        SplashActivity.this.finish();
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("a", clientRsaModulus);
                        params.put("b", clientRsaPublicExp);

                        try {
                            // Passes the first 16 hex digits of the modulus together with a
                            // dash-free UUID. A modulus shorter than 16 digits, or any encryption
                            // error, leaves c out of the form.
                            params.put("c", WapleCrypto.encrypt(SplashActivity.this, clientRsaModulus.substring(0, 16), CommonUtils.generateUUID().replace("-", "")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return params;
                    }
                };

                // 10-second timeout and no retries; with a multiplier of 1 the timeout does not
                // grow.
                hr.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(10000, 0, 1f));
                requestQueue.add(hr);
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                e.printStackTrace();
            }

        } else {
            userKeyLoaded = true;
        }

        // The key-pair request is sent on every start, whether or not a user key exists.
        com.android.volley.RequestQueue requestQueue = RequestManager.getRequestQueue();

        com.android.volley.toolbox.StringRequest hr2 = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, WapleSDKJniManager.getAuth2Url(SplashActivity.this),
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            String waplem = json.getString("m");
                            String waplee = json.getString("e");
                            // The same reply carries the service region data handed to
                            // SvcRegionMgr; SettingActivity builds its spinner from
                            // SvcRegionMgr.mSvcRegionList.
                            SvcRegionMgr.parseSvcRegion(json);

                            Cursor cursor = WapleDatabase.getInstance(SplashActivity.this).rawQuery("select * from auth_key", null);
                            try {
                                int idxWapleM = cursor.getColumnIndex("M");
                                int idxWapleE = cursor.getColumnIndex("E");

                                if(idxWapleM == -1 || idxWapleE == -1 || cursor.getCount() == 0)
                                    return;

                                cursor.moveToFirst();
                                String dbWapleM = cursor.getString(idxWapleM);
                                String dbWapleE = cursor.getString(idxWapleE);

                                // WapleCrypto always takes the server's key; the database row changes
                                // only when the server pair differs from the stored one.
                                WapleCrypto.setPublicKey(waplem, waplee);
                                if(!waplem.equals(dbWapleM) || !waplee.equals(dbWapleE)) {
                                    // quotes are doubled so the values stay SQL string literals
                                    WapleDatabase.getInstance(SplashActivity.this).execSQL(String.format("update auth_key set m = '%s', e = '%s'",
                                            waplem.replace("'", "''"), waplee.replace("'", "''")));
                                }
                            } finally {
                                // The finally block closes the cursor on every path, including the
                                // early return above.
                                cursor.close();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Reached after a parse failure too. The error listener also sets
                        // authLoaded, so a server failure shows a toast and lets startup continue.
                        authLoaded = true;
                        tryProceed();
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(com.android.volley.VolleyError volleyError) {
                ToastHelper.getInstance(SplashActivity.this).showToast(getResources().getString(R.string.sorry_txt));

                authLoaded = true;
                tryProceed();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws com.android.volley.AuthFailureError {
                return super.getParams();
            }
        };


        // 5-second timeout and no retries.
        hr2.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(5000, 0, 1f));
        requestQueue.add(hr2);
    }

    /**
     * Volley delivers responses on the main thread, so both flags are set and read there;
     * whichever request finishes second opens the next screen.
     */
    private void tryProceed() {
        // continue only after both key requests have finished
        if (authLoaded && userKeyLoaded) {

            WapleDatabase.getInstance(SplashActivity.this);
            WapleDatabase.updateTable();

            openFirstScreen();
        }
    }

    private void openFirstScreen() {
        // Either flag leads to MainActivity. TutorialActivity sets Tutorial as it opens, so the
        // tutorial appears only until it has been shown once.
        if (SharedPrefs.getbooleanSharedPreference(this, "Agreement")) {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        } else if (SharedPrefs.getbooleanSharedPreference(this, "Tutorial")) {
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        } else {
            startActivity(new Intent(SplashActivity.this, TutorialActivity.class));
            finish();
        }
    }


}
