/*
 * Works out the device's API level once, at class load, and stores it in SDK. It reads
 * Build.VERSION.SDK_INT by reflection and falls back to parsing the older SDK string where that
 * field is absent.
 */
package net.norvito.waple;

import android.os.Build;

public class Version {

	public static final int SDK = Version.get();

	private static final int get() {

	        int v;

	        try {
	                v = Build.VERSION.class.getField("SDK_INT").getInt(null);
	        } catch (NoSuchFieldException e) {         // handling API Level < 4
	                v = Integer.valueOf(Build.VERSION.SDK);
	        } catch (Exception e) {
	                throw new RuntimeException(e);
	        }

	 return v;
	}
}
