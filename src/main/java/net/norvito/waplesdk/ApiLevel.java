/*
 * Reads the device's API level once into SDK, next to named level constants that code can compare
 * it against.
 */
package net.norvito.waplesdk;

import android.os.Build;

public class ApiLevel {
	public static final int FROYO = 8;
	public static final int GINGERBREAD = 10;
	public static final int HONEYCOMB = 11;
	public static final int ICS = 14;
	public static final int JELLYBEAN = 16;
	public static final int KITKAT = 19;
	public static final int LOLLIPOP = 21;
	public static final int MARSHMALLOW = 23;

	public static final int SDK = readSdkInt();

	private static int readSdkInt() {
		try {
			// If SDK_INT is missing, the legacy SDK string is parsed instead; any other reflection
			// failure is rethrown unchecked and fails this class's static initialization.
			return Build.VERSION.class.getField("SDK_INT").getInt(null);
		} catch (NoSuchFieldException e) {
			// unlikely to reach here
			return Integer.valueOf(Build.VERSION.SDK);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
