/*
 * Reads and writes single values in the app's default SharedPreferences, one static method per
 * value type, each looking the preferences up again from the given Context. Every method is
 * synchronized on the class, so calls from different threads run one at a time. Writes use apply,
 * so a later read in the same process sees the new value at once while the disk write finishes in
 * the background.
 */
package net.norvito.waplesdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPrefs {
	public synchronized static void putStringSharedPreference(Context ctx, String tag, String value) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(tag, value);
		editor.apply();
	}

	public synchronized static void putbooleanSharedPreference(Context ctx, String tag, boolean value) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(tag, value);
		editor.apply();
	}

	public synchronized static void putIntSharePreference(Context ctx, String tag, int value) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(tag, value);
		editor.apply();
	}

	public synchronized static void putLongSharedPreference(Context ctx, String tag, long value) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(tag, value);
		editor.apply();
	}

	/**
	 * A missing key yields the empty string, so callers cannot tell an unset key from a stored
	 * empty value; the other getters likewise fall back to false, 0 or 0L.
	 */
	public synchronized static String getStringSharedPreference(Context ctx, String tag) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getString(tag, "");
	}

	public synchronized static boolean getbooleanSharedPreference(Context ctx, String tag) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getBoolean(tag, false);
	}

	public synchronized static int getIntSharedPreference(Context ctx, String tag) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getInt(tag, 0);
	}

	public synchronized static long getLongSharedPreference(Context ctx, String tag) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		return settings.getLong(tag, 0);
	}
	
	/**
	 * Returns the preferences object itself, so reads and edits made through it bypass this
	 * class's synchronization.
	 */
	public synchronized static SharedPreferences getDefault(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}
}
