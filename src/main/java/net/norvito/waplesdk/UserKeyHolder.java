/*
 * Caches the user key stored under SP_USERKEY; in private mode getUserKey returns that cache,
 * otherwise the SDK id. Every method locks the class.
 */
package net.norvito.waplesdk;

import android.content.Context;

public class UserKeyHolder {

	private static String userKey = "";

	public static synchronized String getUserKey(final Context context) {
		if (WapleSDKJniManager.isPrivateMode(context) ) return userKey;
		else return WapleSdkManager.getInstance().getSdkID();
	}

	public static synchronized void syncUserkey(Context context){
		if(!userKey.equals(SharedPrefs.getStringSharedPreference(context, "SP_USERKEY"))){
			userKey = SharedPrefs.getStringSharedPreference(context, "SP_USERKEY");
		}		
	}
	
	public static synchronized void preLoad(Context context) {
		// Loads only while the cache is empty; syncUserkey replaces a cached value that differs.
		if (userKey.isEmpty()) userKey = SharedPrefs.getStringSharedPreference(context, "SP_USERKEY");
	}
}
