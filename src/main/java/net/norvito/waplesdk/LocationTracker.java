package net.norvito.waplesdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;

import net.norvito.waple.util.UrlUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Singleton class for get current location.
 * The stored {@link android.location.Location} starts as null until it is set
 * by {@link #setLocation(Location)} or {@link #getBestCurrentLocation(Context)}.<br><br>
 *
 * If you want to automatically get current location, this class provide convenient methods.<br>
 * {@link #callGoogleGeocoding(Context, Response.Listener, Response.ErrorListener, String)} <br>
 * {@link #getBestCurrentLocation(Context)} <br>
 * <b>Must enable location permission first, when you get geodata.</b>
 *
 */
public class LocationTracker extends Observable {
	/**
	 * Created eagerly and used only as the Observable for observer registration.
	 */
	private static LocationTracker instance = new LocationTracker();
	private static Location lastLocation;
	private static LocationListener locListener;

	private LocationTracker() {
		// DO NOTHING.
	}

	private static Location findLastKnownLocation(Context context) {
		LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// Only enabled providers are considered, so this is null when every provider is off.
		String provider = locMan.getBestProvider(criteria, true);
		if (provider == null)
			return null;
		// Without the fine location permission, this returns null rather than asking for it.
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Location loc= locMan.getLastKnownLocation(provider);
			if (loc != null)
				return loc;
		}
		return null;
	}

	/**
	 * Return last updated location.<br>
	 * Received value may be null.
	 */
	public static Location getLocation() {
		return lastLocation;
	}
	/**
	 * Set static location and notify observers for update UI, etc.<br>
	 * You can set location manually if you have geodata.
	 */
	public static void setLocation(Location loc) {
		lastLocation = loc;
		// Observable.notifyObservers() does nothing unless setChanged() was called first.
		instance.setChanged();
		instance.notifyObservers();
	}

	/**
	 * Add Observer.<br>
	 * If you want to update UI when geolocation updated, you can subscribe this class.<br>
	 * Please remove the observer if not needed.
	 */
	public static void addObserverObj(Observer obs) {
		instance.addObserver(obs);
	}
	/**
	 * Remove Observer previously added with {@link #addObserverObj(Observer)}.
	 */
	public static void removeObserverObj(Observer obs) {
		instance.deleteObserver(obs);
	}

	/**
	 * Get device`s current location.
	 * When no provider is enabled, the last known location is used.<br>
	 * If there are no values anywhere, a DEFAULT location is returned.<br>
	 * You must enable location permission first.
	 * @param context caller context
	 * @return android.location.Location, never null.
	 */
	public static Location getBestCurrentLocation(Context context) {
		try {
			LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// One listener for every call, so a repeated request for a provider replaces the earlier one.
			if (locListener == null) locListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					// Updates from the listener change getLocation() silently; only setLocation()
					// triggers observers.
					lastLocation = location;
					// Observers are not notified for this location.
				}
				
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
					// DO NOTHING
				}
				
				@Override
				public void onProviderEnabled(String provider) {
					// DO NOTHING
				}
				
				@Override
				public void onProviderDisabled(String provider) {
					// DO NOTHING
				}
			};

			boolean isGPSEnabled = locMan.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (isGPSEnabled || isNetworkEnabled) {
				if (isNetworkEnabled && (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)){
					// Updates are requested at most once per hour (60 * 60 * 1000 ms) and only
					// after moving 10 m. The listener keeps overwriting lastLocation after this
					// method returns.
					locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60 * 60 * 1000, 10, locListener);
					// This may set lastLocation to null even if it held a value, which lets the
					// GPS branch run.
					lastLocation = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				// GPS is asked when the network provider is disabled or the network step left
				// lastLocation null.
				if (isGPSEnabled && (!isNetworkEnabled || lastLocation == null)
						&& (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)){
					locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 60 * 60 * 1000, 10, locListener);
					lastLocation = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
			} else {
				lastLocation = findLastKnownLocation(context);
			}
		} catch(Exception e) { }

		// The provider name only labels the Location. When no provider is enabled, "passive" is
		// used so the constructor gets a non-null name.
		if (lastLocation == null) {
			if (getBestProviderString(context) == null) {
				lastLocation = new Location(LocationManager.PASSIVE_PROVIDER);
			} else {
				lastLocation = new Location(getBestProviderString(context));
			}
			// Default location when no location information is available.
			lastLocation.setLatitude(WapleSdkConstants.DEFAULT_LOCATION_LATITUDE);
			lastLocation.setLongitude(WapleSdkConstants.DEFAULT_LOCATION_LONGITUDE);
		}
		return lastLocation;

	}
	/**
	 * get best provider name.<br>
	 * "network" or "gps" ...
	 */
	public static String getBestProviderString(Context context) {
		LocationManager locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		return locMan.getBestProvider(criteria, true);
	}
	/**
	 * Call google geocoding API.<br>
	 * <br>
	 * parameter format : latitude,longitude<br>
	 * example : 37.5523242,126.9142598<br>
	 */
	public static void callGoogleGeocoding(Context context, Response.Listener<String> listener, Response.ErrorListener errorListener, String latlng) {
		RequestQueue queue = RequestManager.getRequestQueue();
		Map<String, String> params = new HashMap<String, String>();
		params.put("latlng", latlng);
		params.put("sensor", "false");
		// Results come back in the device's default language.
		params.put("language", Locale.getDefault().getLanguage());
		queue.add(new StringRequest(Request.Method.GET, UrlUtils.makeParamUrl(WapleSDKJniManager.getGeocodingUrl(context), params), listener, errorListener));
	}

	/**
	 * Get distance to LatLng object from this device`s current location.
	 * @param context caller context
	 * @param latlng target latlng.
	 * @return String value of distance ("123m" or "1.23km").
	 */
	public static String getDistanceFromLastLocation(Context context, LatLng latlng) {
		// This may register location listeners and replace lastLocation as a side effect. It never
		// returns null, so distanceTo is always safe to call.
		Location current_loc = getBestCurrentLocation(context);
		String provider = getBestProviderString(context);
		if (provider == null)
			provider = LocationManager.PASSIVE_PROVIDER;
		Location dist_loc = new Location(provider);
		dist_loc.setLatitude(latlng.latitude); dist_loc.setLongitude(latlng.longitude);
		float dist = current_loc.distanceTo(dist_loc);
		// For example, dist 1234.5 gives kilo 1 and meter 234.5, so the result is "1.23km". Under
		// 1000, the meters are truncated: 987.6 gives "987m".
		int kilo = (int) (dist / 1000);
		double meter = dist % 1000;
		if (kilo == 0)
			return String.format("%dm", (int) dist);
		return String.format("%.2fkm", (kilo + (meter/1000.0)) );
	}

}
