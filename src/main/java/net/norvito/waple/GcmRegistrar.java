/*
 * Registers the device with Google Cloud Messaging once per app version code and reports the id to
 * the app's server. getInstance stores the context and checks Play Services. It then loads the
 * cached id from shared preferences, and if that is empty or belongs to another version,
 * registerInBackground runs. That path obtains an id, posts it together with the user key, and
 * caches the id and version only when the server answers. All state is static, and the context is
 * set only when the instance is first created, so later calls keep the first context.
 */
package net.norvito.waple;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.norvito.waplesdk.WapleSDKJniManager;
import net.norvito.waplesdk.RequestManager;
import net.norvito.waplesdk.UserKeyHolder;
import net.norvito.waplesdk.ToastHelper;
import net.norvito.waplesdk.SharedPrefs;

public class GcmRegistrar {

	private static GcmRegistrar instance;
	
	private static Context context;

	private static GoogleCloudMessaging gcmInstance;
	
	private static String registrationId;
	
	private GcmRegistrar(Context context){
		GcmRegistrar.context=context;
	}

	/**
	 * Returns nothing. Every call rechecks Play Services and the cached id, so calling it again
	 * after a failed registration retries.
	 */
	public static void getInstance(Context context)	{

		if(instance == null)
			instance = new GcmRegistrar(context);
		if (instance.checkPlayServices()) {
			gcmInstance = GoogleCloudMessaging.getInstance(GcmRegistrar.context);
			registrationId = instance.loadRegistrationId();
			if (registrationId.isEmpty()) 
				instance.registerInBackground();
		}
	}

	/**
	 * Any result other than SUCCESS returns false; a user-recoverable error also shows a toast,
	 * and no recovery dialog is offered.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(GcmRegistrar.context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				ToastHelper.getInstance(GcmRegistrar.context).showToast(GcmRegistrar.context.getResources().getString(R.string.err_googleaccount));
				return false;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * The version code is saved with the id so that loadRegistrationId can reject the id after an
	 * app update.
	 */
	private void storeRegistration(String registrationId) {
		SharedPrefs.putStringSharedPreference(GcmRegistrar.context, "SP_GCM_WAPLE_ID", registrationId);
		int appVersion = getAppVersionCode();
		SharedPrefs.putIntSharePreference(GcmRegistrar.context , "SP_WAPLE_APP_VER", appVersion);
	}

	private int getAppVersionCode(){
		
		try {
			PackageInfo packageInfo = GcmRegistrar.context.getPackageManager()
					.getPackageInfo(GcmRegistrar.context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns "" when no id is stored or the stored version differs from the current one. For
	 * example, an id saved at version 3 is rejected when the app is at version 4, which triggers a
	 * new registration.
	 */
	private String loadRegistrationId() {
		String id = SharedPrefs.getStringSharedPreference(GcmRegistrar.context, "SP_GCM_WAPLE_ID");
		if (id.isEmpty()) {
			return "";
		}
		int registeredVersion = SharedPrefs.getIntSharedPreference(GcmRegistrar.context, "SP_WAPLE_APP_VER");
		int currentVersion = getAppVersionCode();
		if (registeredVersion != currentVersion) 
			return "";
		return id;
	}
	/**
	 * register blocks on the network, so it runs off the main thread. The id is stored only once the
	 * server has answered, so after a failed post the next call registers again.
	 */
	private void registerInBackground(){
		new AsyncTask()
		{
			@Override
			protected Object doInBackground(Object ... params) {
				String msg = "";
				try {
					if (gcmInstance == null) 
						gcmInstance = GoogleCloudMessaging.getInstance(GcmRegistrar.context);
					// If register throws IOException, the message records it and nothing is posted
					// or stored.
					registrationId = gcmInstance.register("YOUR_GCM_SENDER_ID");
					msg = "Device registered, registration id=" + registrationId;

					StringRequest request = new StringRequest(
							Method.POST,
							WapleSDKJniManager.getRegiUrl(GcmRegistrar.context),
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									// Reads the static registrationId when the response arrives,
									// then saves it together with the current version code.
									storeRegistration(registrationId);
								}
							}, new Response.ErrorListener() {
								// Errors are ignored, so nothing is cached and the next
								// getInstance registers again.
								@Override
								public void onErrorResponse(VolleyError error) {
								}
							}){
						@Override
						protected Map<String, String> getParams() {
							// The server receives the user key, the new GCM id and gcmmode "0".
							Map<String, String> params = new HashMap<String, String>();
							params.put("userkey", UserKeyHolder.getUserKey(context));
							params.put("gcmkey", registrationId);
							params.put("gcmmode", "0");
							return params;
						}
					};
					RequestManager.getRequestQueue().add(request);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg; 

			}
		}.execute();
	}
}
