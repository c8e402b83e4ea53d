/*
 * Averages activity-recognition confidences over a session and reports whether vehicle or bicycle
 * scored higher. One eagerly created instance holds the running sums. start zeroes them and opens
 * the session, and addActivityRecognitionResult counts only while it is open. stop closes the
 * session but keeps the totals, so getProbableTransport can be read afterwards and reflects the
 * last session.
 */
package io.predict.sdk.common;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

public class ProbableTransport {

    public static final int CONFIDENCE = 60;
    private static ProbableTransport sInstance = new ProbableTransport();
    private Boolean isActive = false;
    private int mInVehicle, mOnBicycle, mOnFoot, mStill, mUnknown,
    mTilting, mWalking, mRunning;
    /**
     * This counts results, not individual detections, and is the divisor for the averages.
     */
    private int mActivitiesCount;

    public static ProbableTransport getInstance(){
        return sInstance;
    }
    private ProbableTransport() {
    }

    /**
     * Each result raises the count once, however many activities it lists; a type missing from a
     * result effectively adds 0 to its sum.
     */
    public void addActivityRecognitionResult(ActivityRecognitionResult response) {
        if(!isActive)
            return;
        mActivitiesCount++;
        for (DetectedActivity ac : response.getProbableActivities()) {
            int type = ac.getType();
            int confidence = ac.getConfidence();
            addDetectedActivity(type, confidence);
        }
    }

    /**
     * Types outside the switch are ignored, so they change neither sum.
     */
    private void addDetectedActivity(int type, int confidence) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                mInVehicle += confidence;
                break;
            case DetectedActivity.ON_BICYCLE :
                mOnBicycle += confidence;
                break;
            case DetectedActivity.ON_FOOT:
                mOnFoot += confidence;
                break;
            case DetectedActivity.STILL:
                mStill += confidence;
                break;
            case DetectedActivity.TILTING:
                mTilting += confidence;
                break;
            case DetectedActivity.UNKNOWN:
                mUnknown += confidence;
                break;
            case DetectedActivity.WALKING:
                mWalking += confidence;
                break;
            case DetectedActivity.RUNNING:
                mRunning += confidence;
                break;
        }
    }

    /**
     * Each sum is divided by the result count with integer truncation, and ties go to IN_VEHICLE.
     * For example, three results with vehicle 90, 60 and absent, and bicycle 10 once, give 150/3 =
     * 50 against 10/3 = 3, so the answer is IN_VEHICLE 50. When both sums are zero, it returns
     * UNKNOWN with 0 before any division.
     */
    public DetectedActivity getProbableTransport() {

        Log.write("ProbableTransport InVehicle=" + mInVehicle + " OnBicycle=" + mOnBicycle);
        if (mInVehicle == 0 && mOnBicycle == 0) {
            return new DetectedActivity(DetectedActivity.UNKNOWN, 0);
        }
        int vehicleConfidence = mInVehicle / mActivitiesCount;
        int bicycleConfidence = mOnBicycle / mActivitiesCount;
        Log.write("vehicleConfidence=" + vehicleConfidence +
                " bicycleConfidence=" + bicycleConfidence +
                " activitiesCount=" + mActivitiesCount);
        if (vehicleConfidence >= bicycleConfidence) {
            return new DetectedActivity(DetectedActivity.IN_VEHICLE, vehicleConfidence);
        } else {
            return new DetectedActivity(DetectedActivity.ON_BICYCLE, bicycleConfidence);
        }
    }

    /**
     * This resets all sums and the count, so a new session never mixes with data from the previous
     * one.
     */
    public void start(){
        Log.write("PROBABLE_TRANSPORT START");
        mInVehicle = mOnBicycle = mOnFoot = mStill = mUnknown = mTilting =
                mWalking = mRunning = 0;
        mActivitiesCount = 0;
        isActive = true;
    }
    public void stop() {
        Log.write("PROBABLE_TRANSPORT STOP");
        isActive = false;
    }

}
