package io.predict.testapp.parkybot;

import android.content.Context;

import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.search.ParkingProximity;

public class PBRecorder {
    private static PBRecorder mInstance;
    private PBRecorderInterface mRecorderInterface;
    private boolean mIsRecordingEnabled = false;
    private boolean mIsSdkEventMetricsLogged = false;

    private PBRecorder() {
    }

    public static synchronized PBRecorder getInstance() {
        if (mInstance == null) {
            mInstance = new PBRecorder();
        }
        return mInstance;
    }

    /**
     * Any exception from resetting the tracker is printed and swallowed.
     */
    public void resetTracker(Context ctx) {
        try {
            PredictIOSdk.resetTrackerState(ctx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the logged flag lets the next parked event, or a stop, report metrics once for this
     * recording.
     */
    public void startRecording() {
        mIsRecordingEnabled = true;
        mIsSdkEventMetricsLogged = false;
        ParkingProximity.getInstance().resetSearchMeasureMetrics();
    }

    public void stopRecording() {
        // Metrics are flushed before recording is disabled. In the reverse order the early return
        // would skip them.
        onSDKParkedEventOrFinishedRecording();
        mIsRecordingEnabled = false;
    }

    public boolean isSdkEventMetricsLogged() {
        return mIsSdkEventMetricsLogged;
    }

    public void markSdkEventMetricsLogged() {
        mIsSdkEventMetricsLogged = true;
    }

    public boolean isRecordingEnabled() {
        return mIsRecordingEnabled;
    }

    public PBRecorderInterface getListener() {
        return mRecorderInterface;
    }

    public void setListener(PBRecorderInterface recorderInterface) {
        mRecorderInterface = recorderInterface;
    }

    public double getSearchPredictionValue() {
        return ParkingProximity.getInstance().getCurrentSearchPoints();
    }


    /**
     * Whenever an sdk parked event takes place or the recording is stopped,
     * this method should be called to log all the sdk event metrics and
     * reset the variables for the next round of searching
     */
    public static void onSDKParkedEventOrFinishedRecording() {
        PBRecorder recorder = PBRecorder.getInstance();
        // Metrics are reported at most once per recording, and never while recording is off.
        if (!recorder.isRecordingEnabled() || recorder.isSdkEventMetricsLogged()) {
            return;
        }

        // mark true so we only run this code once for a recording
        recorder.markSdkEventMetricsLogged();

        // grab the metrics from ParkingProximity and pass them into a new
        // SdkEventMetrics object which will be passed to the listener
        SDKEventMetrics metrics = new SDKEventMetrics();
        ParkingProximity parkingProximity = ParkingProximity.getInstance();
        metrics.finalSearchStartTime = parkingProximity.getFinalSearchStartTime();
        metrics.peekTime = parkingProximity.getPeekTime();
        metrics.finalScore = parkingProximity.getCurrentSearchPoints();

        // reset the search metrics so the next sdk event can be recorded
        parkingProximity.resetSearchMeasureMetrics();

        // A listener must be set before a recording ends. If it is null, this call throws.
        recorder.getListener().logSDKEventMetrics(metrics);
    }
}
