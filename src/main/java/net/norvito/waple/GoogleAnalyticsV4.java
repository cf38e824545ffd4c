/*
 * Application subclass that initialises RequestManager once at process start. It caches one
 * Tracker per TrackerName, created on first request with the constant's name as the tracking id.
 */
package net.norvito.waple;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import net.norvito.waplesdk.RequestManager;

/**
 * The app's Application: sets up the request queue and hands out one analytics tracker per name.
 */
public class GoogleAnalyticsV4 extends Application {
    public enum TrackerName { APP_TRACKER }

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        RequestManager.init(this);
    }

    /**
     * synchronized so two threads asking at once cannot both create a tracker for the same name.
     */
    public synchronized Tracker getTracker(TrackerName name) {
        if (!trackers.containsKey(name)) {
            trackers.put(name, GoogleAnalytics.getInstance(this).newTracker(name.name()));
        }
        return trackers.get(name);
    }
}
