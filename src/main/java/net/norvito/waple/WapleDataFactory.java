/*
 * Writes access-point and shop rows into the database through SecretDBProxy, and reads back
 * access-point keys for a BSSID. The rows for each BSSID are cached in mWapleMap.
 * getExactDataFromDB fills the cache on the first lookup, and getKeyData, isExistsDB and
 * getEncryptedKeyString read from it. Rows written by putData or changed by updateLocation do not
 * reach a BSSID that is already cached until Clear empties the map.
 */
package net.norvito.waple;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.Cursor;

public class WapleDataFactory {

	/**
	 * Maps a BSSID to its rows, newest first. A BSSID with no rows is never stored, so containsKey
	 * means at least one row was found.
	 */
	private static Map<String,ArrayList<WapleData>> mWapleMap = new HashMap<String,ArrayList<WapleData>>();
	
	/**
	 * 캐시된 AP 키 데이터를 모두 비운다.
	 * */
	public static void Clear()
	{
		mWapleMap.clear();
	}
	
	public static synchronized void putData(Context context, String BSSID, String SSID, String address, String ApKey, double lat, double lng, String foursquare, int stampStatus, String placename, boolean bPremium, boolean bOpenWifi, int shopIdx)
	{
	    ContentValues cv = new ContentValues();

	    if (cv == null)
	        return;
	    // Millisecond timestamps in this fixed field order sort as text in time order, which the
	    // timestamp desc query relies on.
	    SimpleDateFormat mSimpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	    cv.put("BSSID", BSSID);
	    cv.put("SSID", SSID);
	    cv.put("TIMESTAMP", mSimpleDateFormat.format((new Date(System.currentTimeMillis()))));
	    cv.put("APKEY",ApKey);
	    // Empty strings and zero coordinates are left out, so those columns stay null;
	    // updateLocation and isLocationExists test lat and lng for null.
	    if( !address.isEmpty() )
	    	cv.put("ADDRESS", address);
	    if( lat != 0 )
	    	cv.put("LAT",lat);
	    if( lng != 0 )
	    	cv.put("LNG",lng);
	    if( !foursquare.isEmpty() )
	    	cv.put("FOURSQUARE_ID", foursquare);
	    cv.put("STATUS",stampStatus);
	    
	    if( !placename.isEmpty() )
	    	cv.put("PLACE_NAME",placename);
	    cv.put("PREMIUM", bPremium ? 1 : 0);
	    cv.put("OPENSTATUS", bOpenWifi ? 1 : 0);	    
	    // SHOP_IDX is written only for premium rows; otherwise shopIdx is ignored.
	    if( bPremium )
        {
	    	cv.put("SHOP_IDX",shopIdx);
	    }	
	    SecretDBProxy.putData(cv, "WAPLE_DATA");
	}
	
	public static synchronized void putShopData(Context context, int idx, String name_kr, String address_kr, String introduce, String tel, double lat, double lng, int stampStatus)
	{
	    ContentValues cv = new ContentValues();

	    if (cv == null)
	        return;
	    
	    cv.put("SHOP_IDX",idx);
	    // Only the exact Korea locale fills the _KR columns. Every other locale, plain Korean
	    // without a country included, writes the same arguments into the _US columns.
	    if( Locale.getDefault().equals(Locale.KOREA) )
	    {
	    	cv.put("NAME_KR",name_kr);
	    	cv.put("ADDRESS_KR",address_kr);
	    	cv.put("INTRODUCE_KR",introduce);
	    }
	    else
	    {
	    	cv.put("NAME_US",name_kr);
	    	cv.put("ADDRESS_US",address_kr);
	    	cv.put("INTRODUCE_US",introduce);
	    }	    	
	    cv.put("TEL",tel);
	    cv.put("LAT",lat);
	    cv.put("LNG",lng);
	    cv.put("AP_USE",stampStatus);	    
	    
	    SecretDBProxy.putData(cv, "WAPLE_SHOP");
	}
	
	public static String[] getExactDataFromDB(Context context, String BSSID)
	{
		if( !mWapleMap.containsKey(BSSID) )
		{
			// A null key comes back as the text null and missing coordinates come back as 0, so
			// Double.valueOf below gets a number to parse.
			String qry = "select ssid, "
					+ "ifnull(apkey, 'null') as APKEY, "
					+ "timestamp,"
					+ "address, "
					+ "ifnull(lat, 0) as LAT, "
					+ "ifnull(lng, 0) as LNG, foursquare_id from waple_data where bssid = ? order by timestamp desc ";
			Cursor resCur = SecretDBProxy.getInstance(context).rawQuery(qry, new String[] { BSSID });
			if( resCur.getCount() == 0 )
			{
				resCur.close();
				// With no rows, nothing is cached, so the next call for this BSSID queries the
				// database again.
				return new String[] {};
			}
			else
			{
				ArrayList<WapleData> aWapleList = new ArrayList<WapleData>();
				int idxSSID = resCur.getColumnIndex("SSID");
				int idxAPKey = resCur.getColumnIndex("APKEY");
				int idxAddress = resCur.getColumnIndex("ADDRESS");
				int idxLat = resCur.getColumnIndex("LAT");
				int idxLng = resCur.getColumnIndex("LNG");
				int idxFoursquareId = resCur.getColumnIndex("FOURSQUARE_ID");
				while( resCur.moveToNext() )
				{
					aWapleList.add(new WapleData(resCur.getString(idxSSID),
							resCur.getString(idxAPKey), resCur.getString(idxAddress),
							Double.valueOf(resCur.getString(idxLat)), Double.valueOf(resCur.getString(idxLng)),
							resCur.getString(idxFoursquareId)));
				}
				resCur.close();
				mWapleMap.put(BSSID, aWapleList);
				return getKeyData(BSSID);
			}
		}
		else
		{
			return getKeyData(BSSID);
		}
	}
	
	public static boolean isExistsDB(Context context, String BSSID){
		getExactDataFromDB(context, BSSID);
		
		return mWapleMap.containsKey(BSSID);
	}
	
	/**
	 * Copies the keys in cache order, so index 0 is the newest row's key; a BSSID that is not
	 * cached gives an empty array.
	 */
	public static String[] getKeyData(String BSSID)
	{
		String[] tmpKey;
		if( mWapleMap.get(BSSID) == null )
		{
			tmpKey = new String[0];
		}
		else
		{
			tmpKey = new String[mWapleMap.get(BSSID).size()];
			Iterator<WapleData> iter = mWapleMap.get(BSSID).iterator();
			int i=0;
			while(iter.hasNext())
			{
				WapleData wd = iter.next();
				tmpKey[i] = wd.getAPKey();
				i++;
			}
		}
		return tmpKey;
	}

	public static String getEncryptedKeyString(Context context, String bssid){
		// Uses the newest row's key. Keys under 4 characters are returned whole. Longer ones keep
		// ceil(60%) of their characters and star the rest: 10 characters keep 6 and add 4 stars,
		// and 5 characters keep 3 and add 2.
		String s = getExactDataFromDB(context, bssid)[0];
		String result = null;
		
		if( s.length() < 4 )
			result = String.format("%s", s);
		else{
			// 앞쪽 60%만 보이고 나머지는 * 로 가린다.
			long cnt = (long)Math.ceil(s.length() * 0.6d);
			result = s.substring(0, (int)cnt);
			for( int i=0; i < s.length() - cnt; i++ )
				result += "*";
		}
		return result;
	}
	
	/**
	 * Queries the database directly, bypassing the cache; returns true when any row for the BSSID
	 * has both coordinates.
	 */
	public static boolean isLocationExists(Context context, String BSSID)
	{
		boolean result = true;
		String qry = "select * from waple_data where bssid = ? and lat is not null and lng is not null";
		Cursor resCur = SecretDBProxy.getInstance(context).rawQuery(qry, new String[] { BSSID });
		if( resCur.getCount() > 0 )
		{
			resCur.close();
		}
		else{
			resCur.close();
			result = false;
		}
		return result;
	}
	
	/**
	 * Fills coordinates only on rows for this BSSID that have neither yet. Entries already cached
	 * in mWapleMap are not changed.
	 */
	public static synchronized void updateLocation(Context context, String bssid, Location loc)
	{
		ContentValues cv = new ContentValues();
		cv.put("lat", loc.getLatitude());
		cv.put("lng", loc.getLongitude());
		// The null tests keep coordinates already stored, so only rows saved without a location
		// are filled.
		if( SecretDBProxy.getInstance(context).update("WAPLE_DATA", cv, "BSSID=? and LAT is null and LNG is null", new String[] { bssid }) == -1 )
			WapleToastMakerProxy.getInstance(context).showToast(context.getResources().getString(R.string.msg_waple_location_broken));
	}

	
	
}
