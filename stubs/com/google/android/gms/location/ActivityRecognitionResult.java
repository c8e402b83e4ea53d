// Stand-in for Google Play services' ActivityRecognitionResult: the activities detected at one
// time, most probable first. It travels in an Intent extra keyed by this class's name, so a run
// builds the intent the phone would send:
// intent.putExtra(ActivityRecognitionResult.class.getName(), result).
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionResult implements Serializable {

    private static final String EXTRA_RESULT = ActivityRecognitionResult.class.getName();

    private final ArrayList<DetectedActivity> mProbableActivities;
    private final long mTime;

    /**
     * @param probableActivities at least one; kept sorted by confidence, highest first
     * @param time               in milliseconds since the epoch
     */
    public ActivityRecognitionResult(List<DetectedActivity> probableActivities, long time) {
        mProbableActivities = new ArrayList<>(probableActivities);
        mProbableActivities.sort((a, b) -> Integer.compare(b.getConfidence(), a.getConfidence()));
        mTime = time;
    }

    public static boolean hasResult(Intent intent) {
        return intent.hasExtra(EXTRA_RESULT);
    }

    /**
     * Returns null when the intent carries no result.
     */
    public static ActivityRecognitionResult extractResult(Intent intent) {
        return intent.getSerializableExtra(EXTRA_RESULT, ActivityRecognitionResult.class);
    }

    public DetectedActivity getMostProbableActivity() {
        return mProbableActivities.get(0);
    }

    public List<DetectedActivity> getProbableActivities() {
        return mProbableActivities;
    }

    public long getTime() {
        return mTime;
    }
}
