/*
 * Lazily created singleton that controls trip recording. The enabled flag and minimum battery
 * level are kept in Settings, while the paused flag and the listener live only in this instance.
 * Disabling recording pauses it, and pausing logs the event when the SDK allows it, sets the
 * paused flag and asks PredictIOCallbacks to stop the recording services.
 */
package io.predict.testapp.parktag;

import android.content.Context;

import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.TripLogger;
import io.predict.sdk.detection.Settings;

public class TripRecorder {
    public static final String FILE_DIR = TripLogger.FILE_DIR;
    private static TripRecorder instance = null;
    private TripRecorderInterface mTripRecorderInterface;

    private TripRecorder() {
    }

    public static TripRecorder getInstance() {
        if (instance == null)
            instance = new TripRecorder();
        return instance;
    }

    public void setTripRecordingStatus(Context context, boolean status) {
        Settings.getInstance(context).setTripRecordingStatusInApp(status);
        // Only disabling has a side effect. Enabling again does not clear mPaused, so callers must
        // use setPause(false) themselves.
        if (status == false)
            pauseTripRecorder(context);
    }

    public boolean isTripRecordingEnabled(Context context) {
        return Settings.getInstance(context).isTripRecordingEnabledInApp();
    }


    public TripRecorderInterface getListener() {
        return mTripRecorderInterface;
    }

    public void setListener(TripRecorderInterface tripRecorderInterface) {
        mTripRecorderInterface = tripRecorderInterface;
    }

    public void setPauseTripRecordingOnMinBattery(Context context, float minBatteryLevel) {
        Settings.getInstance(context).setPrefPauseTripRecordingOnMinBattery(minBatteryLevel);
    }

    public float getPauseTripRecordingOnMinBattery(Context context) {
        return Settings.getInstance(context).getPrefPauseTripRecordingOnMinBattery();
    }


    /**
     * Held only in memory, so after a new process it starts as false whatever Settings says.
     */
    private boolean mPaused;

    public boolean isPaused() {
        return mPaused;
    }

    public void pauseTripRecorder(Context context)
    {
        try {
            // The pause is written to the trip log only when isValidToLog allows it. The log call
            // uses log level 4.
            if (PredictIOSdk.isValidToLog(context))
            { TripLogger.appendOnFile(4, "trip_recorder,trip_recorder_paused,"); }

            // Set before the services are stopped, so the flag stays true even if stopping throws.
            // That exception is printed, not rethrown.
            mPaused = true;
            PredictIOCallbacks.getInstance().stopTripRecordingServices(context);
        }
        catch (Exception e)
        { e.printStackTrace(); }
    }
    public void setPause(boolean paused) {
        mPaused = paused;
    }

}
