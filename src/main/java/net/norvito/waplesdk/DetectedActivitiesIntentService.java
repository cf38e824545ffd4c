package net.norvito.waplesdk;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;

/**
 * Passes activity-recognition results to receivers in this app through a local broadcast.
 */
public class DetectedActivitiesIntentService extends IntentService {
    public DetectedActivitiesIntentService() {
        // Name of the worker thread.
        super("DetectedActivitiesIS");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when a new activity detection update is available.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Get the update
        ActivityRecognitionResult result =
                ActivityRecognitionResult.extractResult(intent);

        // Broadcast a new update
        Intent localIntent = new Intent("net.norvito.waple.BROADCAST_ACTION");

        // Attach the update to the broadcasted Intent
        if (result != null) {
            // Only the most probable activity is attached. When the intent holds no recognition
            // result, nothing is broadcast.
            localIntent.putExtra("net.norvito.waple.ACTIVITY_EXTRA",
                    result.getMostProbableActivity());


            // A local broadcast never leaves this app's process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }
    }

}
