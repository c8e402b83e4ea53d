/*
 * Receives intents from geofencing, activity recognition, alarms and the app, and routes each to
 * one private handler on the IntentService worker thread by matching its action string. The
 * handlers read and update the shared Store singleton, then pass results on to the state machine,
 * the callback singleton, alarms, the server, the trip recorder or the parking queue. onCreate
 * caches the application context, SDK instance and settings before any intent is handled. The
 * Store is fetched again at the start of every handled intent. Callers start the service through
 * start with one of the action constants.
 */
package io.predict.sdk.detection.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import io.predict.PredictIO;
import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.Alarm;
import io.predict.sdk.common.LastParkingQueue;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.ParkingLocation;
import io.predict.sdk.common.ProbableTransport;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.Utils;
import io.predict.sdk.common.models.TripResult;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.parkingzones.Clustering;
import io.predict.sdk.detection.state_machine.StateMachine;
import io.predict.sdk.network.ServerCalls;
import io.predict.testapp.parktag.TripRecorder;
import io.predict.testapp.testapps.TestAppLog;

import java.util.List;
import java.util.Queue;

public class PIOUtilService extends IntentService {

    /*
        Constants
     */

    public static final String PREFIX = "mobi.parktag.sdk";

    /**
     * onHandleIntent compares actions by exact string equality, so senders must use these
     * constants unchanged.
     */
    public static final String ACTION_GEOFENCE = PREFIX + ".ACTION_GEOFENCE";
    public static final String ACTION_ACTIVITY_RECOGNITION = PREFIX + ".ACTION_ACTIVITY_RECOGNITION";
    public static final String ACTION_PARKING_CONFIRMED = PREFIX + ".ACTION_PARKING_CONFIRMED";
    public static final String ACTION_PARKING_SUSPECTED_CONFIRMED = PREFIX + ".ACTION_PARKING_SUSPECTED_CONFIRMED";
    public static final String ACTION_STATIONARY_CONFIRMED = PREFIX + ".ACTION_STATIONARY_CONFIRMED";
    public static final String ACTION_VACANT_PARKING = PREFIX + ".ACTION_VACANT_PARKING";
    /**
     * onHandleIntent has no branch for this action, so an intent carrying it does nothing in this
     * service.
     */
    public static final String ACTION_REGISTER_GEOFENCE = PREFIX + ".REGISTER_GEOFENCE.";


    public static final String ACTION_SONY_STAMINA_CHECK = PREFIX + ".SONY_STAMINA_CHECK";
    public static final String ACTION_TRIP_RECORDER_PAUSE = PREFIX + ".ACTION_TRIP_RECORDER_PAUSE";
    public static final String KEY_GEOFENCE = PREFIX + "GEOFENCE";
    public static final String ACTION_USER_DEVICE_USAGE_CHECK = PREFIX + ".ACTION_USER_DEVICE_USAGE_CHECK";

    public static final String ACTION_APP_RECREATED_EVENT = PREFIX + ".ACTION_APP_RECREATED_EVENT";

    public static final String PARKTAGSDK_SERVICE = "PARKTAGSDK_SERVICE";
    private static final long DEFAULT_VALUE = 1;
    /**
     * Set at the start of each onHandleIntent call; every handler that reads it depends on that
     * assignment having run first.
     */
    private Store mDataStore;
    private Context mContext;
    /**
     * Assigned in updateDeviceUsageCount before the listener is registered; the listener reads it
     * to unregister itself.
     */
    private SensorManager sensorManager;
    private PredictIO mPredictIOInstance;
    private Settings mSettings;

    public static final int REQUEST_CODE_PARKING_SUSPECTED_CONFIRMED = 99;
    public static final int REQUEST_CODE_PARKING_CONFIRMED = 100;
    public static final int REQUEST_CODE_STAMINA_CHECK = 101;
    public static final int REQUEST_CODE_TRIP_RECORDER_PAUSE = 102;
    public static final int REQUEST_CODE_USER_DEVICE_USAGE = 103;
    public static final int REQUEST_CODE_ACTIVITY_RECOGNITION = 104;
    public static final int REQUEST_CODE_GEOFENCE = 105;
    public static final int REQUEST_CODE_STATIONARY_CONFIRMED = 106;

    /**
     * Extras read by sendAppRecreateRequest: a long count of seconds and a string naming the
     * activity.
     */
    public static final String ARGS_SECS_SINCE_LAST_ACTIVE = "seconds_since_last_active";
    public static final String ARGS_ACTIVITY_LAST_ACTIVE = "last_seen_activity";

    /**
     * A null action returns false without starting anything. True means only that startService was
     * called, not that the intent was handled. The intent names this class explicitly, so any
     * Context can send it.
     */
    public static boolean start(Context context, String action) {
        if (action == null) {
            return false;
        }
        Intent intent = new Intent(context, PIOUtilService.class);
        intent.setAction(action);
        context.startService(intent);
        return true;
    }

    public PIOUtilService() {
        // IntentService uses this name for its worker thread.
        super(PARKTAGSDK_SERVICE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is kept instead of the service itself, so it stays usable in the
        // sensor listener after the intent finishes.
        mContext = getApplicationContext();
        mPredictIOInstance = PredictIO.getInstance(mContext);
        mSettings = Settings.getInstance(mContext);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Each handler's exceptions are caught and logged here. One failing intent therefore does
        // not stop the intents queued behind it.
        try {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            mDataStore = Store.getInstance();

            String action = intent.getAction();
            Utils.print("starting ParkTAG Service " + action);

            // The action is known to be non-null here, so both comparison styles below behave the
            // same. An unmatched action falls through and does nothing.
            if (action.equals(ACTION_GEOFENCE)) {
                geofenceService(intent);
            } else if (action.equals(ACTION_ACTIVITY_RECOGNITION)) {
                activityRecognitionService(intent);
            } else if (action.equals(ACTION_PARKING_SUSPECTED_CONFIRMED)) {
                suspectedParkingConfirmed();
            } else if (action.equals(ACTION_PARKING_CONFIRMED)) {
                parkingConfirmed();
            } else if (action.equals(ACTION_USER_DEVICE_USAGE_CHECK)) {
                updateDeviceUsageCount();
            } else if (ACTION_SONY_STAMINA_CHECK.equals(action)) {
                sonyStaminaCheck();
            } else if (ACTION_TRIP_RECORDER_PAUSE.equals(action)) {
                pauseTripRecorder();
            } else if (ACTION_APP_RECREATED_EVENT.equals(action)) {
                sendAppRecreateRequest(intent);
            } else if (ACTION_STATIONARY_CONFIRMED.equals(action)) {
                stationaryConfirmed();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.write(e);
        }
    }

    private void stationaryConfirmed() {
        // Reports stationary as true only when the last stored activity code equals STILL; a last
        // code of IN_VEHICLE, for example, reports false.
        int activityCode = Store.getInstance().getLastActivity();
        Log.write("stationaryConfirmed activityCode=" + activityCode);
        PredictIOCallbacks.getInstance().onUserStationary(mContext, activityCode == DetectedActivity.STILL);
    }

    private void sendAppRecreateRequest(Intent intent) {
        // A missing seconds extra becomes 0. A missing activity extra stays null and is logged and
        // sent as it is.
        long diff = intent.getLongExtra(ARGS_SECS_SINCE_LAST_ACTIVE, 0);
        String lastActivity = intent.getStringExtra(ARGS_ACTIVITY_LAST_ACTIVE);
        Log.write("Args are " + ARGS_SECS_SINCE_LAST_ACTIVE + " - " + diff  + " , " + ARGS_ACTIVITY_LAST_ACTIVE + "-" + lastActivity);
        ServerCalls.getInstance(this).sendAppOnCreateEvent(diff,lastActivity);
    }

    private void pauseTripRecorder() {
        // All three must hold: a trip is active, the recorder is not already paused, and settings
        // allow pausing. This keeps a paused recorder from being paused again.
        if (mDataStore.isActive() && !TripRecorder.getInstance().isPaused() && mSettings.shouldPauseTripRecording()) {
            TripRecorder.getInstance().pauseTripRecorder(getApplicationContext());
        }

    }

    private void sonyStaminaCheck() {
        // Applies the power-mode check, then schedules the next alarm with a fixed delay, so the
        // check repeats each time that alarm fires.
        PredictIOSdk.controlTrackerWRTStaminaMode(getApplicationContext());
        Alarm.scheduleSonyStaminaCheckAlarm(mContext, Alarm.SONY_STAMINA_CHECK_DELAY);
    }

    private void updateZones() {
        // Without an SDK instance the stored zones are left unchanged. Otherwise every saved
        // parking is clustered and the result replaces the zones.
        if (mPredictIOInstance != null) {
            Queue<ParkingLocation> parkingLocations = LastParkingQueue.getInstance(mContext).getAllParking();
            mDataStore.setZones(Clustering.clusterParkings(parkingLocations));
        }
    }

    private void activityRecognitionService(Intent intent) {

        // The active time is stamped before the result check, so an intent without a recognition
        // result still counts as activity.
        Store.setLastActiveTime(this, System.currentTimeMillis());

        if (ActivityRecognitionResult.hasResult(intent)) {
            DetectedActivity mostProbableActivity = getMostProbableActivity(intent);
            // The Store returns -1 when nothing should be forwarded. Any other code is paired with
            // the confidence the Store reports, not the raw one from the result.
            int lastActivity = mDataStore.addActivity(this, mostProbableActivity);

            int activityConfidence = mDataStore.getActivityConfidence(this);


            if (lastActivity != -1) {
                StateMachine.getInstance()
                        .onActivityUpdated(getApplicationContext(),
                                new DetectedActivity(lastActivity, activityConfidence));
            }
        }
    }

    private DetectedActivity getMostProbableActivity(Intent intent) {
        // Logs the raw result and feeds it to ProbableTransport before choosing an activity, so
        // those records include results that are replaced below.
        ActivityRecognitionResult arr = ActivityRecognitionResult.extractResult(intent);

        Log.write(arr, this);

        ProbableTransport.getInstance().addActivityRecognitionResult(arr);

        DetectedActivity detectedActivity = arr.getMostProbableActivity();
        // The top activity is copied into a new object, keeping only its type and confidence.
        DetectedActivity mostProbableActivity = new DetectedActivity(detectedActivity.getType(), detectedActivity.getConfidence());

        // Fall back to the second most probable activity when the result is a low-confidence UNKNOWN
        if (detectedActivity.getType() == DetectedActivity.UNKNOWN && detectedActivity.getConfidence() < 40) {
            List<DetectedActivity> probables = arr.getProbableActivities();
            mostProbableActivity = probables.get(1);
        }

        return mostProbableActivity;
    }

    private void geofenceService(Intent intent) {

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // On an error the method reads the code and ends without logging and without starting
        // activity recognition.
        if (geofencingEvent.hasError()) {
            geofencingEvent.getErrorCode();

        } else {

            Store dataStore = Store.getInstance();

            StringBuilder logSB = new StringBuilder();

            logSB.append("Geofences Breached: Battery level is " + Utils.getBatteryLevel(getApplicationContext()));

            int transitionType = geofencingEvent.getGeofenceTransition();

            logSB.append(getTransitionString(transitionType));

            // A breach is recorded in the Store only when no trip is active. The id of the first
            // triggering geofence is logged; during an active trip "N/A" is logged instead.
            if (!dataStore.isActive()) {

                dataStore.geofenceBreached();
                String triggeredGeoFenceId = geofencingEvent.getTriggeringGeofences().get(0).getRequestId();

                logSB.append(triggeredGeoFenceId + ",");
            } else {
                logSB.append("Geofences Breached: N/A");
            }

            Log.write(logSB.toString());

            // start activity recognition client for confirmation of car driving / not

            PredictIOSdk.startActivityRecognition(getApplicationContext());


        }
    }

    /**
     * ENTER and EXIT get labels; dwell and any other value give "Unknown,". The trailing comma
     * keeps the log line comma-separated.
     */
    private String getTransitionString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "Entered,";

            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "Exit,";

            default:
                return "Unknown,";
        }
    }

    /**
     * Runs the final parking step: debug log, removal of the usage-check alarm, trip validation,
     * then either the parked callback or a cancellation. It always ends by stopping location
     * updates and resetting the Store. The reset comes last because the earlier steps still read
     * the trip's start and end locations.
     */
    private void parkingConfirmed() {

        Log.write("Parking Confirmation " + mDataStore.toString());

        if (TestAppLog.LOGGING_BASE) {
            // This separate try keeps a missing start or end location from stopping the
            // confirmation, because the debug log alone is abandoned.
            try {
                String logs = "****LOG_TRIP_RESULT_DETAILS****," + mDataStore.getStartLocation().getLatitude() + "," + mDataStore.getStartLocation().getLongitude() + "," + mDataStore.getStartLocation().getAccuracy() + "," +
                        mDataStore.getEndLocation().getLatitude() + "," + mDataStore.getEndLocation().getLongitude() + "," + mDataStore.getEndLocation().getAccuracy();

                TestAppLog.sendLog(logs, TestAppLog.LOGGING_BASE);
                Log.write(logs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.write("Battery level is " + Utils.getBatteryLevel(mContext));
        // Device usage is only sampled during a trip, so its alarm is removed once parking is
        // confirmed.
        Alarm.removeDeviceUsageCheckAlarm(mContext);
        boolean isEligibleTrip = PredictIOSdk.isTripRecordingEnabled(mContext);

        TripResult.Result result = TripResult.isValidTrip(mContext, Store.getInstance(), PredictIOCallbacks.getInstance(), isEligibleTrip);

        Log.writeSTMP("---> Trip Result = " + result.name());

        if (result == TripResult.Result.VALID_TRIP) {

            PredictIOCallbacks.getInstance().onVehicleParked(mContext);

            // The saved parking takes the latitude, longitude, time and accuracy of the trip's end
            // location.
            ParkingLocation parkingLocation = new ParkingLocation(
                    mDataStore.getEndLocation().getLatitude(),
                    mDataStore.getEndLocation().getLongitude(),
                    mDataStore.getEndLocation().getTime(),
                    mDataStore.getEndLocation().getAccuracy());
            LastParkingQueue.getInstance(mContext).addParking(parkingLocation);
        } else if (PredictIOCallbacks.getInstance().isVacatedFired()) {
            TestAppLog.sendLog("Cancellation reason: " + result.getMessage(), TestAppLog.LOGGING_BASE);
            PredictIOCallbacks
                    .getInstance()
                    .onVacatedParkingCanceled(this, result);
        }
        PIOLocationService.stop(mContext);

        mDataStore.reset(mContext, "Vehicle Parked");
    }

    /**
     * Uses the same validity check as parkingConfirmed but neither stops location updates nor
     * resets the Store. The trip therefore stays open until the final confirmation.
     */
    private void suspectedParkingConfirmed() {

        Log.write("Suspected Parking Confirmation " + mDataStore.toString());
        boolean isEligibleTrip = PredictIOSdk.isTripRecordingEnabled(mContext);

        TripResult.Result result = TripResult.isValidTrip(mContext, Store.getInstance(), PredictIOCallbacks.getInstance(), isEligibleTrip);
        if (result == TripResult.Result.VALID_TRIP) {
            PredictIOCallbacks.getInstance().onVehicleParkedSuspected(mContext);
        }
    }

    private void updateDeviceUsageCount() {

        // Acts as a one-shot sampler: the first event with a non-zero pitch is counted, and then
        // the listener unregisters itself.
        SensorEventListener orientationSensorEventListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {

                float[] values = sensorEvent.values;
                int sensorType = sensorEvent.sensor.getType();
                switch (sensorType) {
                    case Sensor.TYPE_ORIENTATION:
                        // values[1] is the pitch in degrees
                        float pitch = values[1];
                        // A pitch of exactly 0 is treated as no reading, so the listener waits for
                        // the next event.
                        if (pitch != 0) {
                            // Every reading adds to the total. A pitch strictly between -80 and
                            // -20 degrees, such as -45, also adds to the usage count, while -10 or
                            // -85 adds only to the total.
                            mDataStore.increaseUserDeviceUsageTotal();
                            if ((pitch < -20) && (pitch > -80)) {
                                mDataStore.increaseUserDeviceUsageCount();
                            }
                            sensorManager.unregisterListener(this);
                        }
                        break;
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }

        };

        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor mOrientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // The last argument is the requested sampling period in microseconds; 10000 asks for about
        // 100 readings a second.
        sensorManager.registerListener(orientationSensorEventListener, mOrientation, 10000);
    }

}
