/*
 * Handles a tapped push notification without showing any UI. It reports the "push_idx" extra to
 * the pushback URL with a Volley POST whose response and error are ignored. It then uses the
 * "mode" extra to open "mode_content" either as a web URL in a browser or as a Play Store details
 * page, and always finishes.
 */
package net.norvito.waple;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.norvito.waplesdk.RequestManager;
import net.norvito.waplesdk.WapleSDKJniManager;

/**
 * 푸시 메시지 처리용 액티비티
 */
public class NotiHandleActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent(); 

		// Declared final so the anonymous getParams override can read it when Volley builds the
		// body.
		final String pushIdx = intent.getStringExtra("push_idx");

		// 푸시 인덱스를 pushback URL 로 전송한다.
		com.android.volley.toolbox.StringRequest httpRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST,
				WapleSDKJniManager.getPushbackUrl(this),
				new com.android.volley.Response.Listener<String>() {
					// Both listeners are empty, so the outcome of the report has no effect on what
					// opens next.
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

				params.put("push_idx", pushIdx);

				return params;
			}
		};

		RequestManager.getRequestQueue().add(httpRequest);
		
		// A missing "mode" defaults to 0, the URL branch. Any value other than 0 or 1 opens
		// nothing.
		int mode = intent.getIntExtra("mode", 0); 
		String modeContent = intent.getStringExtra("mode_content"); 

		if(mode == 0) {
			//url
			Intent webIntent; 
			webIntent = new Intent(Intent.ACTION_VIEW); 
			final PackageManager packageManager = getPackageManager(); 
			Uri url = Uri.parse(modeContent);
			// Setting both the data and the "text/html" type makes the query match activities that
			// view web pages.
			webIntent.setDataAndType(url, "text/html"); 
			 
			List<ResolveInfo> list = packageManager.queryIntentActivities(webIntent, 0); 

			// Launches the first match whose activity class name contains "Browser" or "chrome".
			// If no name matches, nothing opens.
			for(ResolveInfo info : list) { 
			    final String activityName = info.activityInfo.name; 
			     
			    if(activityName.contains("Browser") || activityName.contains("chrome")){ 
			         
			        // Starts from the package's launch intent, then points it at the matched
			        // component with the URL as its data.
			        Intent  launchInet = packageManager.getLaunchIntentForPackage(info.activityInfo.packageName); 
			        ComponentName com = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
			        launchInet.setAction(Intent.ACTION_VIEW); 
			        launchInet.addCategory(Intent.CATEGORY_BROWSABLE); 
			        launchInet.setComponent(com);
			        launchInet.setData(url); 			        
			        
			        startActivity(launchInet);
			        break; 
			    } 
			} 
		} else if(mode == 1) {
			//market
			Intent marketLaunchIntent = getPackageManager().getLaunchIntentForPackage("com.android.vending");

			// Checks for the Play Store app through its launch intent and skips the page when the
			// app is absent.
			if(marketLaunchIntent != null) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + modeContent));
				marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				startActivity(marketIntent);
			}
		}

		// Reached on every path, so this activity never stays on screen.
		finish();
	}
}
