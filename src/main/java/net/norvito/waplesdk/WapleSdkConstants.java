/*
 * Shared constants: package and broadcast identifiers, SharedPreferences key names, crypto
 * algorithm names, the database file name, notification ids and geocoding request parameter names.
 * The preference entries are key names, not stored values, so renaming one leaves data saved under
 * the old key unreachable.
 */
package net.norvito.waplesdk;

public class WapleSdkConstants {

	///////////////////////////////////////////////
	// SHARED KEY
	///////////////////////////////////////////////
	public static final String PACKAGE_NAME = "net.norvito.waple";
	public static final String ACTIVITY_EXTRA = "net.norvito.waple.ACTIVITY_EXTRA";
	public static final String BROADCAST_ACTION = "net.norvito.waple.BROADCAST_ACTION";
	// default location
	public static final double DEFAULT_LOCATION_LATITUDE = 37.5523242;
	public static final double DEFAULT_LOCATION_LONGITUDE = 126.9142598;

	public static final String WAPLE_SHARED_USERKEY = "SP_USERKEY";
	public static final String WAPLE_SHARED_WEAK_SIGNAL_ON = "SP_WEAK_SIGNAL_ON";
	public static final String WAPLE_SHARED_DB_VERSION = "SP_DB_VER_NEW";
	public static final String WAPLE_SHARED_AGENCY_AP_HIDE = "SP_AGENCY_HIDE";
	public static final String WAPLE_SHARED_AUTHTABLE_INIT = "SP_TABLE_REINIT";
	public static final String WAPLE_SHARED_LASTDETECTION = "SP_LASTDETECTION";
	public static final String UUID = "SP_UUID";

	/**
	 * Algorithm names that WapleCrypto passes to SecretKeySpec, KeyPairGenerator and KeyFactory;
	 * they are not key material.
	 */
	public static final String ENCRYPT_AES_KEY = "AES";
	public static final String ENCRYPT_RSA_KEY = "RSA";

	public static final String DB_NAME = "waple.db";

	///////////////////////////////////////////////
	// NOTIFICATION ID
	///////////////////////////////////////////////
	public static final int WAPLE_NOTIFICATION_ID = 20141203;
	/**
	 * Notification ids; posting a notification with an id that is already showing replaces that
	 * notification, so these values must stay distinct.
	 */
	public static final int WAPLE_TIMEAD_ID = 3;
	public static final int WAPLE_WIFIAD_ID = 4;

	///////////////////////////////////////////////
	// GOOGLE MAP GEOCODER API CONSTANT
	///////////////////////////////////////////////
	// API URL
	public static final String GOOGLE_GEOCODING_URL = "http://maps.google.com/maps/api/geocode/json?";
	// API parameter
	// input parameter
	public static final String GOOGLE_GEOCODING_PARAM_ADDR = "address";
	/**
	 * Parameter names added to the geocoding request; they must match the service's spelling
	 * exactly.
	 */
	public static final String GOOGLE_GEOCODING_PARAM_LATLNG = "latlng";
	public static final String GOOGLE_GEOCODING_PARAM_LANG = "language";
	public static final String GOOGLE_GEOCODING_PARAM_SENSOR = "sensor";

	public static final long DETECTION_INTERVAL_IN_MILLISECONDS = 0;

	///////////////////////////////////////////////
	// Key for shared preference
	///////////////////////////////////////////////
	public static String RUNNING="SP_SDK_RUNNING";

	public static final String STAMP_LANGUAGE = "SP_STAMP_LANGUAGE";

	public static String AUTO_CONNECT="SP_AUTO_CONNECT";
	public static String LOGIN="SP_LOGIN";

	// noti check
	public static final String LAST_NOTI = "SP_LAST_NOTI";
	public static String DONOT_NOTI = "SP_NO_NOTIFICATION";
}
