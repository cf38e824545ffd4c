/*
 * Static helpers for a device serial, random UUIDs, date formatting, dp conversion, hiding the
 * keyboard and the network country; they share no state.
 */
package net.norvito.waple;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

public class PhoneUtil {
	/**
	 * 
	 * @param ctx unused
	 * @return Unique String, currently Serial;
	 */
	public static String getUniqueString(Context ctx) {
		//Return Serial String for REAl device
		return Build.SERIAL;
	}
	
	
	/**
	 * @return generated UUID String
	 */
	public static String generateUUID() {
		// A new random UUID on every call, so the results are not stable across calls.
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}
	
	public static String convertTimeWithTimeZone(final long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTimeInMillis(time);
		// Calendar.MONTH counts from 0, so January (0) prints as 01; the result is in the device's
		// default time zone.
		return String.format("%04d.%02d.%02d", calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
	}
	
	public static int dpToPx(Context context, float dps) {
		// 16 dp at density 2.0 gives 32.0, truncated to 32 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, context.getResources().getDisplayMetrics());
	}
	
	public static void hideInputMethod(Context context, EditText editText) {
		InputMethodManager manager = (InputMethodManager)
				context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the EditText's window token, so it only works while the field is attached to a
		// window.
		manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	public static String getCountry(Context ctx) {
		TelephonyManager manager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String realValue = manager.getNetworkCountryIso();
		
		// An empty network ISO code falls back to "us".
		if(realValue.isEmpty())
			realValue = "us";
		
		return realValue;
	}

}
