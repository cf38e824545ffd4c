/*
 * Shows a permission prompt and, once the user agrees, prepares the app's keys before leaving for
 * the main or tutorial screen. On API 23 and later, tapping grant asks only for the missing
 * location and account permissions, and the result returns through onRequestPermissionsResult. On
 * success, loadSettingsAndAuth stores default settings and starts up to two requests that run at
 * the same time. One fetches a user key, and only when none is saved. The other fetches the server
 * public key. Each finished step sets its own flag and calls onAuthStepDone, which moves on only
 * when both flags are true; cancel, a denied permission or a failed user-key request closes the
 * screen instead.
 */
package net.norvito.waple;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.norvito.waplesdk.CommonUtils;
import net.norvito.waplesdk.RequestManager;
import net.norvito.waplesdk.WapleCrypto;
import net.norvito.waplesdk.WapleDatabase;
import net.norvito.waplesdk.WapleSDKJniManager;
import net.norvito.waplesdk.ToastHelper;
import net.norvito.waplesdk.SharedPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class PermissionNotiActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Set by the server-key request, whether it succeeds or fails, and read by onAuthStepDone.
	 */
	private boolean authReady;
	/**
	 * Set once a user key has been fetched or is already saved; together with authReady it decides
	 * when to move on.
	 */
	private boolean tokenReady;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_permission_noti);

		findViewById(R.id.grant).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runtime permission prompts exist only from API 23 (M); on older versions setup
				// runs at once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					String[] permissions = {
							Manifest.permission.ACCESS_COARSE_LOCATION,
							Manifest.permission.ACCESS_FINE_LOCATION,
							Manifest.permission.GET_ACCOUNTS,
					};

					// Collects only the permissions not yet granted, so the dialog asks for just
					// those; if nothing is missing, setup runs directly.
					ArrayList<String> needPermissions = new ArrayList<String>();
					for (int i = 0; i < permissions.length; i++) {
						if (ActivityCompat.checkSelfPermission(PermissionNotiActivity.this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
							needPermissions.add(permissions[i]);
						}
					}

					if (needPermissions.size() > 0) {
						// Uses request code 1; onRequestPermissionsResult receives the answer but
						// does not check the code.
						ActivityCompat.requestPermissions(PermissionNotiActivity.this, needPermissions.toArray(new String[needPermissions.size()]), 1);
					} else {
						loadSettingsAndAuth();
					}
				} else {
					loadSettingsAndAuth();
				}
			}
		});

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void loadSettingsAndAuth() {
		// The language stamp defaults to the device country only while it is unset, so a saved
		// choice is kept.
		if (SharedPrefs.getStringSharedPreference(this, "SP_STAMP_LANGUAGE").isEmpty()) {
			SharedPrefs.putStringSharedPreference(this, "SP_STAMP_LANGUAGE", CommonUtils.getCountry(this));
		}

		SQLiteDatabase db;
		// The seed row comes back when the table is empty again, as after a reinstall that kept the preferences
		if (!SharedPrefs.getbooleanSharedPreference(this, "SP_TABLE_REINIT") || DatabaseUtils.queryNumEntries(WapleDatabase.getInstance(this), "auth_key") == 0) {
			db = WapleDatabase.getInstance(this);
			// Inserts the seed row that the server-key handler later compares against and
			// overwrites.
			db.execSQL("insert into auth_key (M, E) values ('00000000', '111111111');");
			SharedPrefs.putbooleanSharedPreference(this, "SP_TABLE_REINIT", true);
		}


		// Only a missing user key starts the key exchange; otherwise tokenReady is set right away
		// and only the server-key request is awaited.
		if (SharedPrefs.getStringSharedPreference(PermissionNotiActivity.this, "SP_USERKEY").isEmpty() == true) {
			try {
				RSAPublicKeySpec publicKey = WapleCrypto.getRsaPubKey();
				// The hex modulus and exponent of the app's RSA public key are sent as "a" and
				// "b", and the user key comes back encrypted for the matching private key.
				final String key_A = publicKey.getModulus().toString(16);
				final String key_B = publicKey.getPublicExponent().toString(16);
				RequestQueue queue = RequestManager.getRequestQueue();

				Request request = new StringRequest(Request.Method.POST, WapleSDKJniManager.getAuthUrl(PermissionNotiActivity.this), new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject(response);
							String key = jsonObject.getString("a");

							// The encrypted key arrives in field "a"; spaces are turned back into
							// '+' before it is decrypted with the app's private key.
							String userKey = WapleCrypto.rsaDecrypt(PermissionNotiActivity.this, WapleCrypto.getRsaKeypair().getPrivate(), key.replace(" ", "+"));
							SharedPrefs.putStringSharedPreference(PermissionNotiActivity.this, "SP_USERKEY", userKey);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Set even after a JSON error, so the flow continues without a stored user
						// key.
						tokenReady = true;
						onAuthStepDone();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed user-key request closes the screen and leaves tokenReady false.
						finish();
					}
				}) {
					@Override
					protected Map<String, String> getParams() {
						Map<String, String> params = new HashMap<String, String>();
						params.put("a", key_A);
						params.put("b", key_B);

						try {
							// "c" is a fresh dashless UUID, encrypted with the first 16 hex digits
							// of the modulus; if encryption throws, "c" is left out and "a" and
							// "b" are still sent.
							params.put("c", WapleCrypto.encrypt(PermissionNotiActivity.this, key_A.substring(0, 16), CommonUtils.generateUUID().replace("-", "")));
						} catch (Exception e) {
							e.printStackTrace();
						}

						return params;
					}
				};

				// 10-second timeout and zero retries, so the multiplier has no effect.
				request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
				queue.add(request);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (InvalidKeySpecException e) {
				e.printStackTrace();
			}
		} else {
			tokenReady = true;
		}


		RequestQueue queue = RequestManager.getRequestQueue();

		// Always sent, whether or not the user-key request went out; the two answers may arrive in
		// either order.
		Request request = new StringRequest(Request.Method.GET, WapleSDKJniManager.getAuth2Url(this), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				try {
					JSONObject jsonObject = new JSONObject(response);
					String modulus = jsonObject.getString("m");
					String exponent = jsonObject.getString("e");
					// The same response also carries the service region data, which is handed to
					// SvcRegionMgr.
					SvcRegionMgr.parseSvcRegion(jsonObject);

					SQLiteDatabase db = WapleDatabase.getInstance(PermissionNotiActivity.this);
					Cursor scursor = db.rawQuery("select * from auth_key", null);
					try {
						int scolm = scursor.getColumnIndex("M");
						int scole = scursor.getColumnIndex("E");

						// Without the seed row or its M and E columns there is nothing to compare,
						// and the handler returns here.
						if (scolm == -1 || scole == -1 || scursor.getCount() == 0) {
							return;
						}

						scursor.moveToFirst();
						String sdbm = scursor.getString(scolm);
						String sdbe = scursor.getString(scole);

						// Apply the server key every time; store it only when it differs from the saved one
						WapleCrypto.setPublicKey(modulus, exponent);
						if (modulus.equals(sdbm) == false || exponent.equals(sdbe) == false) {
							// sqlEscapeString quotes each server value; the update has no WHERE
							// clause, so it rewrites every row in auth_key.
							WapleDatabase.getInstance(PermissionNotiActivity.this).execSQL(String.format("update auth_key set m = %s, e = %s", DatabaseUtils.sqlEscapeString(modulus), DatabaseUtils.sqlEscapeString(exponent)));
						}
					} finally {
						scursor.close();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				authReady = true;
				onAuthStepDone();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failure still counts as finished, so a failed server-key fetch does not keep
				// the screen from moving on.
				ToastHelper.getInstance(PermissionNotiActivity.this).showToast(PermissionNotiActivity.this.getResources().getString(R.string.sorry_txt));

				authReady = true;
				onAuthStepDone();
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return super.getParams();
			}
		};

		// 5-second timeout with no retries.
		request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));
		queue.add(request);
	}

	// Moves on only after both the user key and the server key steps have finished
	private void onAuthStepDone() {
		if (authReady && tokenReady) {
			// getInstance runs before the static updateTable call.
			WapleDatabase.getInstance(this);
			WapleDatabase.updateTable();
			openNextScreen();
		}
	}

	private void openNextScreen() {
		// An accepted agreement or a seen tutorial both lead to MainActivity; TutorialActivity
		// opens only when neither flag is set. Each branch finishes this screen.
		if (SharedPrefs.getbooleanSharedPreference(this, "Agreement")) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		} else {
			if (SharedPrefs.getbooleanSharedPreference(this, "Tutorial")) {
				startActivity(new Intent(this, MainActivity.class));
				finish();
			} else {
				startActivity(new Intent(this, TutorialActivity.class));
				finish();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A single denial fails the whole set; an empty result array leaves granted true.
		boolean granted = true;
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}

		if (granted) {
			loadSettingsAndAuth();
		} else {
			ToastHelper.getInstance(this).showToast(getString(R.string.err_runtimepermission));
			finish();
		}
	}
}
