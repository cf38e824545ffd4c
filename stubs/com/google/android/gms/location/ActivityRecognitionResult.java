// Stand-in for Google Play services' ActivityRecognitionResult: the activity report carried in the
// Intent that activity recognition sends to the registered PendingIntent.
package com.google.android.gms.location;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class ActivityRecognitionResult implements Parcelable {
    static final String EXTRA = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    private final DetectedActivity mostProbableActivity;
    /**
     * Both times are stored and parcelled, but no getter gives them back, unlike the real class
     * with getTime and getElapsedRealtimeMillis.
     */
    private final long time;
    private final long elapsedRealtimeMillis;

    public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time, long elapsedRealtimeMillis) {
        this.mostProbableActivity = mostProbableActivity;
        this.time = time;
        this.elapsedRealtimeMillis = elapsedRealtimeMillis;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA);
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        intent.setExtrasClassLoader(ActivityRecognitionResult.class.getClassLoader());
        return intent.getParcelableExtra(EXTRA);
    }

    public DetectedActivity getMostProbableActivity() {
        return mostProbableActivity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        mostProbableActivity.writeToParcel(dest, flags);
        dest.writeLong(time);
        dest.writeLong(elapsedRealtimeMillis);
    }

    public static final Creator<ActivityRecognitionResult> CREATOR = new Creator<ActivityRecognitionResult>() {
        @Override
        public ActivityRecognitionResult createFromParcel(Parcel in) {
            return new ActivityRecognitionResult(DetectedActivity.CREATOR.createFromParcel(in), in.readLong(), in.readLong());
        }

        @Override
        public ActivityRecognitionResult[] newArray(int size) {
            return new ActivityRecognitionResult[size];
        }
    };
}
