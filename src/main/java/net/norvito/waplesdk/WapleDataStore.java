/*
 * Local persistence for access points, shops, connection history, ads and saved scan results,
 * written through WapleDatabase. Most reads fill String.format templates from WapleSDKJniManager
 * with a BSSID or date. processWifiData is the entry point for server responses: it decrypts the
 * payload, writes all AP rows in one transaction, clears the cache and then replaces unstamped
 * ads. getExactDataFromDB fills a per-BSSID cache of ApLocation lists, and isExistsDB,
 * getCachedKeys and getEncryptedKeyString all read through it.
 */
package net.norvito.waplesdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.util.Base64;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.norvito.waple.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class WapleDataStore {
    /**
     * Keyed by BSSID. Only getExactDataFromDB fills it, and only when at least one row is found,
     * so a BSSID with no rows is queried again on every lookup.
     */
    private static Map<String, ArrayList<ApLocation>> cache = new HashMap<>();

    /**
     * Empties the whole cache so the next lookup for any BSSID rereads the database.
     */
    public static void Clear() {
        cache.clear();
    }

    /**
     * Optional values are left out of the row when they are an empty string or exactly 0.0.
     * address, foursquareId and shopName must be non-null because isEmpty is called on them. The
     * timestamp includes milliseconds. SHOP_IDX is written only for premium entries.
     */
    public static synchronized void putData(String bssid, String ssid, String address, String apKey, double lat, double lng,
                                            String foursquareId, int status, String shopName, boolean premium,
                                            boolean open, int shopIdx, int wifiIdx) {
        ContentValues values = new ContentValues();
        if(null == values)
            return;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        values.put("BSSID", bssid);
        values.put("SSID", ssid);
        String dateString = formatter.format(new Date());
        values.put("TIMESTAMP", dateString);
        values.put("APKEY", apKey);

        if(!address.isEmpty())
            values.put("ADDRESS", address);

        // A coordinate of exactly 0.0 is treated as absent, which matches the default
        // processWifiData uses when the server sends null.
        if(lat != 0.0)
            values.put("LAT", lat);
        if(lng != 0.0)
            values.put("LNG", lng);
        if(!foursquareId.isEmpty())
            values.put("FOURSQUARE_ID", foursquareId);
        values.put("STATUS", status);
        if(!shopName.isEmpty())
            values.put("PLACE_NAME", shopName);
        values.put("PREMIUM", premium ? 1 : 0);
        values.put("OPENSTATUS", open ? 1 : 0);
        if(premium)
            values.put("SHOP_IDX", shopIdx);
        values.put("WIFI_IDX", wifiIdx);
        
        WapleDatabase.putData(values, "WAPLE_DATA");
    }

    /**
     * Writes a minimal row with the BSSID, the timestamp and, only when it is non-null, APKEY,
     * using putDataWithInsert instead of putData.
     */
    public static synchronized void putData(String bssid, String apKey) {
        ContentValues values = new ContentValues();
        if(null == values)
            return;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        values.put("BSSID", bssid);

        String dateString = formatter.format(new Date());
        values.put("TIMESTAMP", dateString);
        if(null != apKey)
            values.put("APKEY", apKey);

        WapleDatabase.putDataWithInsert(values, "WAPLE_DATA");
    }

    public static synchronized void putShopData(final int sno, final String name, final String address, final String introduce,
                                                final String tel, final double lat, final double lng, final int apuse) {
        ContentValues values = new ContentValues();
        if(null == values)
            return;

        values.put("SHOP_IDX", sno);
        // Locale.equals needs an exact ko_KR match, so every other locale, including other Korean
        // variants, writes the _US columns.
        if(Locale.getDefault().equals(Locale.KOREA)) {
            values.put("NAME_KR", name);
            values.put("ADDRESS_KR", address);
            values.put("INTRODUCE_KR", introduce);
        } else {
            values.put("NAME_US", name);
            values.put("ADDRESS_US", address);
            values.put("INTRODUCE_US", introduce);
        }
        values.put("TEL", tel);
        values.put("LAT", lat);
        values.put("LNG", lng);
        values.put("AP_USE", apuse);

        WapleDatabase.putData(values, "WAPLE_SHOP");
    }

    public static synchronized void putHistory(String SSID) {
        ContentValues values = new ContentValues();
        if(null == values)
            return;

        // The date is day-only, in the same pattern getHistory uses to format today.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        values.put("SSID", SSID);
        String dateString = formatter.format(new Date());
        values.put("TIMESTAMP", dateString);

        WapleDatabase.putData(values, "WAPLE_HISTORY");
    }

    public static synchronized void putAdInfo(
            final int adIdx, final String adName, final String adDesc,
            final String imgUrl, final String packageName,
            final int coinSize, final int adType, final String adUrl) {
        ContentValues values = new ContentValues();
        if(null == values)
            return;

        // Integer values are stored as decimal text, formatted with Locale.US so the digits stay
        // ASCII on every device locale.
        values.put("IDX", String.format(Locale.US, "%d", adIdx));
        values.put("NAME", adName);
        values.put("DESC", adDesc);
        values.put("ICON", imgUrl);
        values.put("PACKAGE", packageName);
        values.put("COIN", String.format(Locale.US, "%d", coinSize));
        values.put("TYPE", String.format(Locale.US, "%d", adType));
        values.put("URL", adUrl);
        WapleDatabase.putDataWithInsert(values, "WAPLE_ADS");
    }

    /**
     * Fills the history template with today's date, formatted yyyy-MM-dd, and returns the SSID
     * column in cursor order. Returns an empty array when no rows come back.
     */
    public static String[] getHistory(Context  context) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        SQLiteDatabase database = WapleDatabase.getInstance(context);

        String queryString = WapleSDKJniManager.getExtractHistorySql(context);
        String todayString = formatter.format(new Date());

        queryString = String.format(queryString, todayString);
        Cursor cursor = database.rawQuery(queryString, null);
        String output[];
        int columnIndex;
        int index = 0;

        if (0 == cursor.getCount()) {
            cursor.close();
            return new String[0];
        }

        output = new String[cursor.getCount()];
        columnIndex = cursor.getColumnIndex("SSID");
        while (cursor.moveToNext()) {
            output[index] = cursor.getString(columnIndex);
            index++;
        }

        cursor.close();
        return output;
    }

    /**
     * On a cache miss this queries the rows for the BSSID and decodes each APKEY. It turns each
     * row into an ApLocation, caches the list and returns the keys from the cache. When no rows
     * come back it returns an empty array and caches nothing. On a hit the database is never
     * touched.
     */
    public static String[] getExactDataFromDB(Context context, String bssid) {
        SQLiteDatabase database;
        boolean open;

        if (!cache.containsKey(bssid)) {
            String queryString;
            database = WapleDatabase.getInstance(context);

            queryString = WapleSDKJniManager.getExtractDataSql(context);
            // The BSSID is placed straight into the SQL text by String.format, not bound as a
            // parameter.
            queryString = String.format(queryString, bssid);
            Cursor cursor = database.rawQuery(queryString, null);
            if (0 == cursor.getCount()) {
                cursor.close();
                return new String[0];
            }

            ArrayList<ApLocation> apLocations = new ArrayList<>();

            int apKeyIdx = cursor.getColumnIndex("APKEY");
            int addressIdx = cursor.getColumnIndex("ADDRESS");
            int latIdx = cursor.getColumnIndex("LAT");
            int lngIdx = cursor.getColumnIndex("LNG");
            int openStatusIdx = cursor.getColumnIndex("OPENSTATUS");

            while (cursor.moveToNext()) {
                String rawApKey;
                String apKey;
                String address;
                double lat;
                double lng;
                int status;

                status = cursor.getInt(openStatusIdx);
                // OPENSTATUS values 1 and 3 count as open. Every other value counts as closed,
                // including the 0 that putData writes for non-open entries.
                if(status == 1 || status == 3)
                    open = true;
                else
                    open = false;
                rawApKey = cursor.getString(apKeyIdx);
                // Reverses the encoding done in processWifiData: first Base64-decode, then native
                // decrypt, then convert the bytes with the platform default charset.
                rawApKey = new String(WapleSDKJniManager.decrypt(Base64.decode(rawApKey, Base64.DEFAULT), context));
                // A key the server sent as the text "null" is kept as "", which getCachedKeys then
                // reports as a null slot.
                if(rawApKey.equalsIgnoreCase("null"))
                    apKey = "";
                else
                    apKey = rawApKey;
                address = cursor.getString(addressIdx);
                // Coordinates are read as text and parsed with Double.valueOf.
                lat = Double.valueOf(cursor.getString(latIdx));
                lng = Double.valueOf(cursor.getString(lngIdx));

                ApLocation location = new ApLocation(apKey, address, lat, lng, open);
                apLocations.add(location);
            }
            cursor.close();

            cache.put(bssid, apLocations);

            return getCachedKeys(bssid);
        } else {
            return getCachedKeys(bssid);
        }
    }

    /**
     * Returns true exactly when this lookup, or an earlier one, found at least one row, because
     * only non-empty results are cached.
     */
    public static boolean isExistsDB(Context context, String bssid) {
        getExactDataFromDB(context, bssid);
        return cache.containsKey(bssid);
    }

    /**
     * The result has one slot per cached row, in row order. A row with an empty key leaves its
     * slot null, so keys "abc" and "" give ["abc", null]. The array length also counts rows that
     * have no key.
     */
    private static String[] getCachedKeys(String bssid) {
        String outputs[];

        if(null == cache.get(bssid))
            return new String[0];

        outputs = new String[cache.get(bssid).size()];
        int index = 0;
        for (ApLocation apLocation : cache.get(bssid)) {
            String key = apLocation.getAPKey();
            if(!key.isEmpty())
                outputs[index] = key;
            index++;
        }

        return outputs;
    }

    /**
     * Masks the first stored key by keeping the first ceil(60%) of its characters and replacing
     * the rest with '*'. For "password" (8 characters), ceil(4.8) = 5 gives "passw***"; for
     * "abcd", ceil(2.4) = 3 gives "abc*". Keys shorter than 4 characters come back unchanged, and
     * null comes back as null. The BSSID must have at least one stored row, because input[0] is
     * read directly.
     */
    public static String getEncryptedKeyString(Context context, String bssid) {
        String input[] = getExactDataFromDB(context, bssid);
        String output = input[0];

        if (output != null && output.length() >= 4) {
            int shiftSize = (int) Math.ceil(output.length() * 0.6);
            output = output.substring(0, shiftSize);
            for (int i = 0; i < input[0].length() - shiftSize; i++) {
                output += "*";
            }
        }

        return output;
    }

    /**
     * Returns true when the location template query for the BSSID returns any row.
     */
    public static boolean isLocationExists(Context context, String bssid) {
        SQLiteDatabase database = WapleDatabase.getInstance(context);
        String sql = String.format(WapleSDKJniManager.getLocationExistsSql(context), bssid);
        Cursor cursor = database.rawQuery(sql, null);

        if (cursor.getCount() == 0) {
            cursor.close();
            return false;
        }

        cursor.close();
        return true;
    }

    /**
     * Fills in coordinates only on this BSSID's rows where LAT and LNG are both null, so
     * coordinates that are already stored are never overwritten.
     */
    public static synchronized void updateLocation(Context context, String bssid, Location location)
    {
        long updatedRowNumber;
        ContentValues values = new ContentValues();

        values.put("lat", location.getLatitude());
        values.put("lng", location.getLongitude());
        SQLiteDatabase database = WapleDatabase.getInstance(context);

        updatedRowNumber = database.update("WAPLE_DATA", values, "BSSID=? and LAT is null and LNG is null", new String[]{bssid});
        if (updatedRowNumber == -1)
        {
            String failMessage = context.getResources().getString(R.string.net_norvito_waplesdk_fail_checkdb);
            ToastHelper.getInstance(context).showToast(failMessage);
        }
    }

    /**
     * Returns WIFI_IDX from the first row of the template query, or -1 when the query returns no
     * rows.
     */
    public static int getWifiIndex(Context context, final String bssid) {
        final SQLiteDatabase db = WapleDatabase.getInstance(context);
        int wifi_idx = -1;

        String sql = WapleSDKJniManager.getWifiIdxSql(context);
        String wifiIdxSql = String.format(sql, bssid);
        Cursor wifiIdxCursor = db.rawQuery(wifiIdxSql, null);
        if(wifiIdxCursor.getCount() > 0) {
            wifiIdxCursor.moveToNext();
            wifi_idx = wifiIdxCursor.getInt(wifiIdxCursor.getColumnIndex("WIFI_IDX"));
            wifiIdxCursor.close();
        } else {
            wifiIdxCursor.close();
        }

        return wifi_idx;
    }

    /**
     * A status of -400 on a first attempt shows the user-key toast and stops. On a reconnect it is
     * ignored and decoding goes ahead. Field "i" holds the encrypted payload, which is decrypted
     * with the user key into JSON whose "a" array holds AP rows and whose "b" array holds ads.
     */
    public static void processWifiData(final Context context, final String response, boolean isReconnect) {
        try {
            JSONObject rootObject = new JSONObject(response);
            final int i_status = rootObject.getInt("status");
            if(i_status == -400 && !isReconnect) {
                ToastHelper.getInstance(context).showToast(context.getString(R.string.net_norvito_waplesdk_userkey_fail));
                return;
            }
            final String encodedResponse = rootObject.getString("i");

            // Base64 디코드하여 암호를 푼다
            final String decryptedString = WapleCrypto.decrypt(context, UserKeyHolder.getUserKey(context), encodedResponse);
            JSONObject dataObject = new JSONObject(decryptedString);
            final JSONArray wifiData = dataObject.getJSONArray("a");
            if(wifiData.length() > 0)
            {
                // All AP rows of one response share a single transaction, and it is marked
                // successful only after the last row is written, so the rows are committed
                // together or not at all.
                WapleDatabase.getInstance(context).beginTransaction();

                for (int i = 0; i < wifiData.length(); i++)
                {
                    String bssid = wifiData.getJSONObject(i).getString("bssid");
                    String ssid = wifiData.getJSONObject(i).getString("ssid");
                    byte[] encryptedApKey;
                    // 한번 암호화를 더 해준다.
                    encryptedApKey = WapleSDKJniManager.encrypt(wifiData.getJSONObject(i).getString("apkey").getBytes(), context);
                    // The stored APKEY is therefore Base64 text of native-encrypted bytes, which
                    // getExactDataFromDB decodes in reverse order.
                    String apKey = Base64.encodeToString(encryptedApKey, Base64.DEFAULT);
                    String address = "";
                    double lat = 0.0f;
                    double lng = 0.0f;
                    String foursquareId = "";
                    int status = -1;
                    String shop_name = "";
                    int ap_use_type;
                    boolean bPremium;
                    boolean bOpen;
                    // Absent or null fields keep their defaults ("", 0.0, -1), and putData then
                    // leaves the empty strings and zero coordinates out of the row.
                    if(!wifiData.getJSONObject(i).isNull("address"))
                        address = wifiData.getJSONObject(i).getString("address");
                    if(!wifiData.getJSONObject(i).isNull("lat"))
                        lat = wifiData.getJSONObject(i).getDouble("lat");
                    if(!wifiData.getJSONObject(i).isNull("lng"))
                        lng = wifiData.getJSONObject(i).getDouble("lng");
                    if(!wifiData.getJSONObject(i).isNull("foursquareId"))
                        foursquareId = wifiData.getJSONObject(i).getString("foursquareId");
                    if(wifiData.getJSONObject(i).has("status"))
                        status = wifiData.getJSONObject(i).getInt("status");
                    if(!wifiData.getJSONObject(i).isNull("shop_name"))
                        shop_name = wifiData.getJSONObject(i).getString("shop_name");


                    // "type" is required. If it is missing, getInt throws into the catch block and
                    // the whole batch is rolled back.
                    ap_use_type = wifiData.getJSONObject(i).getInt("type");

                    // The type maps to flags as follows: 0 gives neither, 1 gives open, 2 gives
                    // premium, and 3 gives both. For example, type 3 sets bPremium and bOpen to
                    // true.
                    bPremium = (ap_use_type == 2 || ap_use_type == 3) ? true : false;
                    bOpen = (ap_use_type == 1 || ap_use_type == 3) ? true : false;

                    int shopIdx = -1;
                    int wifi_idx = -1;

                    if(!wifiData.getJSONObject(i).isNull("shop_idx")) {
                        shopIdx = wifiData.getJSONObject(i).getInt("shop_idx");
                    }

                    if(!wifiData.getJSONObject(i).isNull("wifi_idx")) {
                        wifi_idx = wifiData.getJSONObject(i).getInt("wifi_idx");
                    }

                    WapleDataStore.putData(bssid, ssid, address, apKey, lat, lng, foursquareId, status, shop_name,
                            bPremium, bOpen, shopIdx, wifi_idx);
                }
                WapleDatabase.getInstance(context).setTransactionSuccessful();
                WapleDatabase.getInstance(context).endTransaction();

                // place cache rebuild
                WapleDataStore.Clear();
            }

            // "b" is required. If it is missing, the exception is thrown after the AP transaction
            // has already committed, so those rows stay even though the error toast is shown.
            JSONArray adData = dataObject.getJSONArray("b");
            if(adData.length() > 0) {

                // Ads that were never stamped (expire_time is null) are removed before the new
                // list is inserted, so stamped ads survive the refresh.
                WapleDatabase.getInstance(context).execSQL("delete from waple_ads where expire_time is null");

                for (int i = 0; i < adData.length(); i++) {
                    int idx = adData.getJSONObject(i).getInt("idx");
                    String name = adData.getJSONObject(i).getString("title");
                    String desc = adData.getJSONObject(i).getString("content");
                    String icon = adData.getJSONObject(i).getString("image");
                    int coin_size = adData.getJSONObject(i).getInt("coin");
                    String package_name = adData.getJSONObject(i).getString("package");
                    int ad_type = adData.getJSONObject(i).getInt("type");
                    String ad_url = adData.getJSONObject(i).getString("url");

                    // "insert or ignore" skips any row that would break a table constraint instead
                    // of failing the loop.
                    WapleDatabase.getInstance(context).execSQL("insert or ignore into waple_ads " +
                            "(idx, name, desc, icon, coin, package, type, url) values (" +
                            " ?, ?, ?, ?, ?, ?, ?, ? );",
                            new Object[]{idx, name, desc, icon, coin_size, package_name, ad_type, ad_url});
                }
            }
        }  catch (Exception e) {
            // a row that failed leaves the wifi transaction open: end it, so its rows are rolled back
            if(WapleDatabase.getInstance(context).inTransaction())
                WapleDatabase.getInstance(context).endTransaction();
            // On a reconnect, any failure is silent.
            if(!isReconnect)
                ToastHelper.getInstance(context).showToast(context.getString(R.string.net_norvito_waplesdk_err_server));
        }
    }

    /**
     * Serializes the ScanResult by writing it to a Parcel and marshalling it to bytes, then stores
     * that blob with today's date.
     */
    public static void putCC(final ScanResult r) {
        Parcel parcelData = Parcel.obtain();
        parcelData.writeParcelable(r, 0);
        byte bytes[] = parcelData.marshall();
        parcelData.recycle();

        ContentValues values = new ContentValues();
        if(null == values)
            return;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        values.put("SCANDATA", bytes);
        String dateString = formatter.format(new Date());
        values.put("TIMESTAMP", dateString);

        WapleDatabase.putData(values, "WAPLE_CC");
    }

    /**
     * Reads the first row of the template query and rebuilds its ScanResult from the blob. Returns
     * null when there are no rows, the blob is empty, or parsing throws (the exception is logged).
     */
    public static ScanResult getCC(final Context context) {
        final SQLiteDatabase db = WapleDatabase.getInstance(context);
        ScanResult r = null;
        Cursor cCursor;
        int index;

        String sql = WapleSDKJniManager.getCCData(context);
        sql = String.format(sql);
        cCursor = db.rawQuery(sql, null);

        if(cCursor.getCount() > 0)
        {
            cCursor.moveToNext();

            index = cCursor.getColumnIndex("SCANDATA");
            byte bytes[] = cCursor.getBlob(index);

            try {
                if (bytes.length > 0) {
                    Parcel pParcel = Parcel.obtain();
                    pParcel.unmarshall(bytes, 0, bytes.length);
                    // unmarshall leaves the read position at the end of the data, so it must be
                    // rewound before readParcelable.
                    pParcel.setDataPosition(0);
                    // The blob has already been copied out, so the cursor can be closed before
                    // parsing.
                    cCursor.close();
                    r = pParcel.readParcelable(ScanResult.class.getClassLoader());

                    pParcel.recycle();
                    return r;
                } // end if
            } catch (Exception e) {
                Log.d("cc", e.getMessage());
            }
        } // end if
        cCursor.close();
        return null;
    }

    /**
     * A null where clause deletes every row.
     */
    public static void flushCC(final Context context) {
        WapleDatabase.getInstance(context).delete("WAPLE_CC", null, null);
    }

    /**
     * Walks all ads in random order and returns the first one whose package is not installed.
     * Returns null when the table is empty or every listed package is already installed. Stamped
     * ads are not filtered out here.
     */
    public static AdItem getAd(final Context context) {
        SQLiteDatabase db = WapleDatabase.getInstance(context);
        Cursor adCursor;
        String sql = "select * from waple_ads order by Random()";

        adCursor = db.rawQuery(sql, null);

        if (adCursor.getCount() > 0) {
            while (adCursor.moveToNext()) {
                // start to parse ad data
                int idIndex = adCursor.getColumnIndex("IDX");
                int nameIndex = adCursor.getColumnIndex("NAME");
                int descIndex = adCursor.getColumnIndex("DESC");
                int iconIndex = adCursor.getColumnIndex("ICON");
                int packageIndex = adCursor.getColumnIndex("PACKAGE");
                int coinIndex = adCursor.getColumnIndex("COIN");
                int typeIndex = adCursor.getColumnIndex("TYPE");
                int urlIndex = adCursor.getColumnIndex("URL");

                int id = adCursor.getInt(idIndex);
                String name = adCursor.getString(nameIndex);
                String desc = adCursor.getString(descIndex);
                String icon = adCursor.getString(iconIndex);
                String packageName = adCursor.getString(packageIndex);
                int coin = adCursor.getInt(coinIndex);
                int type = adCursor.getInt(typeIndex);
                String url = adCursor.getString(urlIndex);
                if (!CommonUtils.isPackageInstalled(context, packageName)) {
                    AdItem adItem = new AdItem(id, name, desc, icon, packageName, coin, type, url);
                    if(!adCursor.isClosed())
                        adCursor.close();
                    return adItem;
                }
            }
            if(!adCursor.isClosed())
                adCursor.close();
            return null;
        } else {
            if(!adCursor.isClosed())
                adCursor.close();
            return null;
        }
    }

    /**
     * Sets expire_time to ten minutes after SQLite's current UTC time. A stamped ad is no longer
     * null there, so it survives the delete in processWifiData. The idx is formatted with
     * Locale.US.
     */
    public static void putAdStamp(final Context context, final int idx) {
        SQLiteDatabase db = WapleDatabase.getInstance(context);
        String sql = "update waple_ads set expire_time = datetime('now', '+10 minutes') where idx = %d";
        sql = String.format(Locale.US, sql, idx);
        db.execSQL(sql);
    }
}
