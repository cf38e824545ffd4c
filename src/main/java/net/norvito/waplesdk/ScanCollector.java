/*
 * Lazily created singleton that gathers scan results for BSSIDs that have no stored rows. Results
 * are keyed by BSSID, so a later result for the same BSSID replaces the earlier one. shouldRequest
 * reports whether anything has been gathered, and getCollectedList hands out a fresh list that
 * callers can change without affecting the map.
 */
package net.norvito.waplesdk;

import android.content.Context;
import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScanCollector {
    private static ScanCollector instance;
    private HashMap<String, ScanResult> collected;

    private ScanCollector() {
        collected = new HashMap<String, ScanResult>();
    }

    public static ScanCollector getInstance() {
        if(null == instance)
            instance = new ScanCollector();

        return instance;
    }

    public void clear() {
        instance.collected.clear();
    }

    public void putData(Context context, String bssid, ScanResult r) {
        // isExistsDB also fills the store's cache for this BSSID as a side effect.
        if(false == WapleDataStore.isExistsDB(context, bssid)) {
            instance.collected.put(bssid, r);
        }
    }

    public List<ScanResult> getCollectedList() {
        List<ScanResult> snapshot = new ArrayList<ScanResult>();
        for(ScanResult r : instance.collected.values()) {
            snapshot.add(r);
        }
        return snapshot;
    }

    public boolean shouldRequest() {
        return instance.collected.size() != 0;
    }
}
