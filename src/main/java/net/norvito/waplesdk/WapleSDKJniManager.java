/*
 * Static lookups with no state. URL getters join the base URL resource to a fixed path, and SQL
 * getters return templates whose %s the caller fills with String.format. The algorithm getters
 * name the cipher transformations. encrypt and decrypt use AES in CBC mode with a key rebuilt on
 * every call from the package name and ANDROID_ID, so stored data decrypts only on the same device
 * under the same package. The Context parameter is read only where a resource or the device id is
 * needed.
 */
package net.norvito.waplesdk;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.norvito.waple.R;

/**
 * Server URLs (base URL setting R.string.waple_server_url + a path), the SQL its callers run, the
 * cipher transformations and the encryption of stored AP keys.
 */
public class WapleSDKJniManager {

	private static String url(Context c, String path) {
		// No separator is added, so the base URL must end with one; e.g. a base ending in "api/"
		// and the path "auth" give one ending in "api/auth".
		return c.getString(R.string.waple_server_url) + path;
	}

	public static boolean isPrivateMode(Context c) { return true; }

	/**
	 * Used by cipher below; CBC needs the 16-byte IV that encrypt creates and decrypt reads back.
	 */
	public static String getEncryptAESAlgorithm(Context c) { return "AES/CBC/PKCS5Padding"; }
	public static String getEncryptRSAAlgorithm(Context c) { return "RSA/ECB/PKCS1Padding"; }

	// key exchange
	public static String getAuthUrl(Context c) { return url(c, "auth"); }
	public static String getAuth2Url(Context c) { return url(c, "auth/server"); }
	// shared Wi-Fi keys (the screen and the background service ask the same way)
	public static String getWapleDataFromEncUrl(Context c) { return url(c, "wifi/keys"); }
	public static String getWapleDataforSvc(Context c) { return url(c, "wifi/keys"); }
	public static String getWapleDataPutEncUrl(Context c) { return url(c, "wifi/share"); }
	// ads and statistics
	public static String getFrontAdUrl(Context c) { return url(c, "ads/front"); }
	public static String getAdTrackerUrl(Context c) { return url(c, "ads/track"); }
	public static String getEventTrackingUrl(Context c) { return url(c, "stats/events"); }
	public static String getTotalCountUrl(Context c) { return url(c, "stats/total"); }
	// push
	public static String getRegiUrl(Context c) { return url(c, "push/register"); }
	public static String getPushbackUrl(Context c) { return url(c, "push/opened"); }
	// shops, reviews, venue texts
	public static String getLOCSHPUrl(Context c) { return url(c, "shops/near"); }
	public static String getPremiumStaticUrl(Context c) { return url(c, "shops/click"); }
	public static String getSDINUrl(Context c) { return url(c, "shops/detail"); }
	public static String getSCOMSUrl(Context c) { return url(c, "shops/reviews"); }
	public static String getSCMAUrl(Context c) { return url(c, "shops/reviews/add"); }
	public static String getUserTextGetUrl(Context c) { return url(c, "venues/texts"); }
	public static String getUserTextPutUrl(Context c) { return url(c, "venues/texts/add"); }
	public static String getFoursquareUrl(Context c) { return url(c, "v2/venues/"); }
	public static String getGeocodingUrl(Context c) { return url(c, "maps/api/geocode/json?"); }
	public static String getFoursquareClientId(Context c) { return "waple-local"; }
	public static String getFoursquareSecretKey(Context c) { return "waple-local-secret"; }
	// account
	public static String getLoginUrl(Context c) { return url(c, "account/login"); }
	public static String getLogoutUrl(Context c) { return url(c, "account/logout"); }
	public static String getCoinUrl(Context c) { return url(c, "account/coins"); }
	public static String getExtraCoinUrl(Context c) { return url(c, "account/bonus"); }
	public static String getRewardUrl(Context c) { return url(c, "account/rewards"); }
	public static String getSharehistoryUrl(Context c) { return url(c, "account/shares"); }
	public static String getDeleteUrl(Context c) { return url(c, "account/shares/delete"); }
	// app version and web pages (callers append the query)
	public static String getVersionCheckUrl(Context c) { return url(c, "app/version"); }
	/**
	 * Ends in "?country=", so the caller appends only the country value; the event and gifticon
	 * URLs end in "?" and take a whole query.
	 */
	public static String getNoticeUrl(Context c) { return url(c, "pages/notice?country="); }
	public static String getEventUrl(Context c) { return url(c, "pages/event?"); }
	public static String getWithdrawUrl(Context c) { return url(c, "pages/gifticon?"); }

	// SQL; callers fill %s with String.format
	public static String getExtractHistorySql(Context c) {
		// SSIDs joined on earlier days but not today
		return "select distinct SSID from WAPLE_HISTORY where SSID not in (select SSID from WAPLE_HISTORY where TIMESTAMP = '%s')";
	}
	public static String getExtractDataSql(Context c) {
		// Missing coordinates read as 0 and the newest row comes first, so a caller taking the
		// first row gets the latest record.
		return "select APKEY, ADDRESS, ifnull(LAT,0) as LAT, ifnull(LNG,0) as LNG, OPENSTATUS from WAPLE_DATA where BSSID = '%s' order by TIMESTAMP desc";
	}
	public static String getLocationExistsSql(Context c) {
		// Matches only when both coordinates are set, so an empty cursor means no known location.
		return "select BSSID from WAPLE_DATA where BSSID = '%s' and LAT is not null and LNG is not null";
	}
	public static String getWifiIdxSql(Context c) { return "select WIFI_IDX from WAPLE_DATA where BSSID = '%s'"; }
	/**
	 * At most one row: the newest by TIMESTAMP.
	 */
	public static String getCCData(Context c) { return "select SCANDATA from WAPLE_CC order by TIMESTAMP desc limit 1"; }
	/**
	 * No where clause: every row of WAPLE_DATA is deleted.
	 */
	public static String getCacheMgrSql(Context c) { return "delete from WAPLE_DATA"; }

	/** AES with a key from the app and device id; the random IV leads the output. */
	public static byte[] encrypt(byte[] data, Context c) {
		try {
			// A fresh random IV per call makes equal inputs encrypt differently; e.g. 20 bytes pad
			// to 32, so 16 + 32 = 48 bytes are returned.
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			byte[] enc = cipher(c, Cipher.ENCRYPT_MODE, iv).doFinal(data);
			byte[] out = new byte[16 + enc.length];
			System.arraycopy(iv, 0, out, 0, 16);
			System.arraycopy(enc, 0, out, 16, enc.length);
			return out;
		} catch (Exception e) {
			// Failures are rethrown unchecked, while decrypt swallows them.
			throw new IllegalStateException(e);
		}
	}

	/** Returns an empty array when the data cannot be decrypted. */
	public static byte[] decrypt(byte[] data, Context c) {
		try {
			byte[] iv = new byte[16];
			// Input shorter than 16 bytes throws here and, like a padding error, ends in the empty
			// array.
			System.arraycopy(data, 0, iv, 0, 16);
			// Decrypts from offset 16 to the end, which is everything after the IV that encrypt
			// wrote.
			return cipher(c, Cipher.DECRYPT_MODE, iv).doFinal(data, 16, data.length - 16);
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/**
	 * Builds a fresh cipher on each call for the given mode and IV.
	 */
	private static Cipher cipher(Context c, int mode, byte[] iv) throws Exception {
		// Recomputed on every call, so a changed ANDROID_ID or package name leaves earlier data
		// unreadable.
		String seed = c.getPackageName() + Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		byte[] key = new byte[16];
		// The first 16 bytes of the SHA-256 digest form an AES-128 key.
		System.arraycopy(MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8")), 0, key, 0, 16);
		Cipher cipher = Cipher.getInstance(getEncryptAESAlgorithm(c));
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
