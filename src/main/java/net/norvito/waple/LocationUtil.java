package net.norvito.waple;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import net.norvito.waplesdk.WapleSdkConstants;

/**
 * 
 * This class is for Managing Location data
 * LocationUtil.getLocation() returns the cached location;
 * observers are notified when it is set through setLocation().
 *
 */
public class LocationUtil extends Observable{
	/**
	 * Shared cache. setLocation writes it and notifies observers. getBestCurrentLocation and its
	 * update listener also write it, without notifying.
	 */
	private static Location mLocation;
	private static LocationUtil mInst = new LocationUtil();
	private static LocationListener mListener;
	private LocationUtil() {
		
	}
	
	/**
	 * Uses the best enabled fine-accuracy provider. Returns null when no provider is enabled or
	 * that provider has no last fix.
	 */
	private static Location getLastKnownLocation(Context ctx) {
		LocationManager manager = 
				(LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		String provider = manager.getBestProvider(criteria, true);
		if (provider == null) {
			return null;
			} 
		else {
			Location location = manager.getLastKnownLocation(provider);
			return location;
		}
		
		
	}
	public static Location getLocation() {
		return mLocation;
	}
	
	/**
	 * Observers are notified on every call, even for null or an unchanged value.
	 */
	public static void setLocation(Location l) {
		mLocation = l;
		mInst.setChanged();
		mInst.notifyObservers();
	}
	
	public static void addObserverObj(Observer o) {
		mInst.addObserver(o);
	}
	
	public static void removeObserverObj(Observer o) {
		mInst.deleteObserver(o);
	}
	
	/**
	 * The network provider is tried first. GPS is tried when the network is off or gave no last fix.
	 * When both are off, the best provider's last fix is used. Exceptions are printed and fall
	 * through to the fixed default coordinates below.
	 */
	public static Location getBestCurrentLocation(Context ctx) {
		try{
			LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
			// One listener for every call, so a repeated request for a provider replaces the earlier one.
			if (mListener == null) mListener = (new LocationListener() {
				
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					
				}
				
				@Override
				public void onProviderEnabled(String provider) {
					
				}
				
				@Override
				public void onProviderDisabled(String provider) {
					
				}
				
				@Override
				public void onLocationChanged(Location location) {
					mLocation = location;
				}
			});

			 boolean isGPSEnabled = locationManager
			         .isProviderEnabled(LocationManager.GPS_PROVIDER);
			 boolean isNetworkEnabled = locationManager
			         .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			 
			 if (!isGPSEnabled && !isNetworkEnabled) {
				 mLocation = getLastKnownLocation(ctx);
			 } 
			 else {
			         if (isNetworkEnabled) {
			             // 60 * 60 * 1000 = 3,600,000 ms, so at most one update per hour, and only
			             // after moving 10 m.
			             locationManager.requestLocationUpdates(
			                     LocationManager.NETWORK_PROVIDER,
			                     60 * 60 * 1000,
			                     10, mListener);
			             mLocation = locationManager
			                     .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			         }

			         // If GPS enabled, get latitude/longitude using GPS Services
			         if (isGPSEnabled && (!isNetworkEnabled || mLocation == null)) {
			             locationManager.requestLocationUpdates(
			                     LocationManager.GPS_PROVIDER,
			                     60 * 60 * 1000,
			                     10, mListener);
			             mLocation = locationManager
			                     .getLastKnownLocation(LocationManager.GPS_PROVIDER);
			         }
			 }
		} catch (Exception e) {
	         e.printStackTrace();
	     }
		 
		 
		 if(mLocation == null) {
			if(getBestProviderString(ctx) == null) 
				mLocation = new Location(LocationManager.PASSIVE_PROVIDER);
			else 
				mLocation = new Location(getBestProviderString(ctx));
			 
			mLocation.setLatitude(WapleSdkConstants.DEFAULT_LOCATION_LATITUDE); //default location in Seoul
		 	mLocation.setLongitude(WapleSdkConstants.DEFAULT_LOCATION_LONGITUDE);
		 }
		return mLocation;
	}
	

	/**
	 * Returns null when no enabled provider matches fine accuracy.
	 */
	public static String getBestProviderString(Context ctx) {
		LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		return lm.getBestProvider(criteria, true);
	}
	
	/**
	 * Requests reverse geocoding for the given coordinates.
	 * @param handler
	 * @param latlng
	 */
	public static void callGoogleGeocoding(JsonHttpResponseHandler handler,String latlng) {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("latlng", latlng);
		params.put("sensor", "false");
		params.put("language",Locale.getDefault().getLanguage());
		client.get("http://maps.google.com/maps/api/geocode/json?", params, handler);
	}
}
