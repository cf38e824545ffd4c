/*
 * Process-wide list of found networks that notifies registered observers each time an entry is
 * added. All access is static, backed by one private Observable instance. clearData sends no
 * notification, so observers only learn of it on the next addData.
 */
package net.norvito.waplesdk;

import android.location.Location;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class WifiResultStore extends Observable {

	private WifiResultStore() {};
	private static WifiResultStore instance = new WifiResultStore();
	
	public static ArrayList<ResultEntry> mResult = new ArrayList<ResultEntry>();

	public static class ResultEntry {
		public String bssid;
		public String ssid;
		public String apkey;
		public boolean isChecked;
		public Location location;
	}

	public static void addObserverObj(Observer o) {
		if (instance != null) {
			instance.addObserver(o);
		}
	}
	
	public static void removeObserverObj(Observer o) {
		if (instance != null) {
			instance.deleteObserver(o);
		}
	}

	public static void addData(String bssid, String ssid, String apkey,
			Location location) {
		if (mResult != null) {
			ResultEntry entry = new ResultEntry();
			entry.bssid = bssid;
			entry.ssid = ssid;
			entry.apkey = apkey;
			entry.location = location;
			mResult.add(entry);

			// setChanged must come before notifyObservers, which otherwise sends nothing.
			instance.setChanged();
			instance.notifyObservers();
		}
	}
	
	public static void clearData() {
		if (mResult != null) {
			mResult.clear();
		}
	}
}
