/*
 * Static helpers with no instance state. They cover a device id cached in shared preferences under
 * SP_UUID, date formatting in the default time zone, dp-to-pixel conversion, keyboard hiding, a
 * two-value country code, connectivity and brand checks, a free-space check and a
 * launchable-package check. Only getUniqueString reads and writes stored state. isAvailableExecute
 * combines the private storage helpers, checking internal space first and external space only when
 * that falls short.
 */
package net.norvito.waplesdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

public class CommonUtils {

    /**
     * Returns the cached id when present. Otherwise it tries ANDROID_ID, then the telephony device
     * id, then a random UUID, and stores the result so later calls return the same value.
     */
    public static String getUniqueString(Context mContext) {
        String uuid = SharedPrefs.getStringSharedPreference(mContext, "SP_UUID");

        if (uuid.isEmpty()) {
            uuid = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Only this one fixed ANDROID_ID value triggers the fallback to the telephony device
            // id; any other value is stored unchanged.
            if ("9774d56d682e549c".equals(uuid)) {
                TelephonyManager manager = (TelephonyManager)
                        mContext.getSystemService(Context.TELEPHONY_SERVICE);

                uuid = manager.getDeviceId();

                if (uuid == null) {
                    uuid = generateUUID();
                }
            }
            SharedPrefs.putStringSharedPreference(mContext, "SP_UUID", uuid);
        }
        return uuid;
    }

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    public static String convertTimeWithTimeZone(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getDefault());
        c.setTimeInMillis(time);
        // Calendar.MONTH is zero-based, so the +1 makes month index 2 print as 03; the result is a
        // four-digit year, month and day joined by dots.
        return String.format("%04d.%02d.%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    public static int dpToPx(Context context, float dp) {
        // The cast truncates: 10 dp at density 1.5 gives 15, while 10.5 dp gives 15.75 and returns
        // 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    public static void hideInputMethod(Context _context, EditText _editText) {
        InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_editText.getWindowToken(), 0);
    }

    public static String getCountry(Context _context) {
        String country = "";
        TelephonyManager manager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        // A SIM country of kr wins; otherwise the network country counts only when not roaming,
        // and every other case yields us.
        if (manager.getSimCountryIso().equalsIgnoreCase("kr")) {
            country = "kr";
        } else if (!manager.isNetworkRoaming() && manager.getNetworkCountryIso().equalsIgnoreCase("kr")) {
            country = "kr";
        }
        if (country.isEmpty()) {
            country = "us";
        }
        return country;
    }

    public static boolean isOnline(Context _context) {
        ConnectivityManager cm =
                (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True when an active network exists and is connected or still connecting.
        return cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnectedOrConnecting();

    }
    public static boolean isSEC()
    {
        return Build.BRAND.equalsIgnoreCase("samsung");
    }


    private static boolean isExternalStorageMounted(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private static long getInternalAvailableBytes(){
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Both factors are widened to long before multiplying, so 4096-byte blocks times 1,000,000
        // blocks, which is 4,096,000,000, does not overflow int.
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        return bytesAvailable;
    }

    private static long getExternalAvailableBytes(){
        if(isExternalStorageMounted()){
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
            return bytesAvailable;
        }
        // -1 marks unmounted storage.
        return -1;
    }

    /**
     * Integer division floors the megabytes, so 29.9 MB counts as 29 and fails; internal storage
     * is tried first.
     */
    public static boolean isAvailableExecute() {
        // at least 30 MB free on internal or mounted external storage
        if(getInternalAvailableBytes() / (1024 * 1024) >= 30) return true;
        else if(isExternalStorageMounted() && getExternalAvailableBytes() / (1024 * 1024) >= 30) return true;
        else return false;
    }

    public static boolean isPackageInstalled(Context _context, String _packageName) {
        PackageManager pm =  _context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(_packageName);
        // Only packages with a launch intent count, so an installed package with no launcher
        // activity reports false.
        if(intent != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
