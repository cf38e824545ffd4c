// Stand-in for Google Play services' ActivityRecognition: a device that reports the activity that is set
// (STILL unless setDetectedActivity says otherwise) to every PendingIntent registered for updates,
// once on registration and again whenever the activity is set.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ActivityRecognition {
    public static final Api<Void> API = new Api<Void>("ActivityRecognition.API");

    private static int activityType = DetectedActivity.STILL;
    private static final Map<PendingIntent, Context> receivers = new LinkedHashMap<PendingIntent, Context>();

    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi() {
        @Override
        public PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
            // The detection interval is ignored: a report goes out at once and then only on
            // setDetectedActivity, not repeatedly on the interval as in the real API.
            if (!client.isConnected()) return new PendingResult<Status>(new Status(4, "GoogleApiClient is not connected"));
            synchronized (receivers) {
                receivers.put(callbackIntent, client.getContext());
            }
            report(callbackIntent, client.getContext());
            return new PendingResult<Status>(new Status(0, null));
        }

        @Override
        public PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
            synchronized (receivers) {
                receivers.remove(callbackIntent);
            }
            return new PendingResult<Status>(new Status(0, null));
        }
    };

    private ActivityRecognition() {}

    /** Sets the activity the device detects (a DetectedActivity type) and reports it to every registered receiver. */
    public static void setDetectedActivity(int type) {
        Map<PendingIntent, Context> copy;
        synchronized (receivers) {
            activityType = type;
            copy = new LinkedHashMap<PendingIntent, Context>(receivers);
        }
        for (Map.Entry<PendingIntent, Context> e : copy.entrySet()) report(e.getKey(), e.getValue());
    }

    private static void report(PendingIntent target, Context context) {
        Intent intent = new Intent();
        // Confidence is always 100 and the result holds a single activity, while real results
        // carry a list of probable activities.
        intent.putExtra(ActivityRecognitionResult.EXTRA, new ActivityRecognitionResult(
                new DetectedActivity(activityType, 100), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        try {
            target.send(context, 0, intent);
        } catch (PendingIntent.CanceledException e) {
            synchronized (receivers) {
                receivers.remove(target);
            }
        }
    }
}
