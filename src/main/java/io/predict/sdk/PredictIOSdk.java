package io.predict.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.predict.PredictIO;
import io.predict.sdk.common.Alarm;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.PTLocalBroadcast;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.Utils;
import io.predict.sdk.common.models.PTTripState;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.activity.ActivityRecognitionController;
import io.predict.sdk.detection.sensors.TMSensorController;
import io.predict.sdk.detection.services.PIOComService;
import io.predict.sdk.detection.services.PIOLocationService;
import io.predict.sdk.detection.services.PIOMainService;
import io.predict.sdk.detection.services.PIOUtilService;
import io.predict.testapp.parktag.TripRecorder;
import io.predict.testapp.testapps.TestAppLog;

/**
 * Static entry points that start, pause, resume and stop the tracker and read its enable flags.
 */
public class PredictIOSdk {

    public static final String PREFIX = "mobi.parktag.sdk";
    private static final String WEBHOOK_DESTINATION_URL = "webhook_destination_url";

    /**
     * Start SDK tracker and initiate API key validation checking
     *
     * @param context application context
     * @param searchEnabled whether search is enabled in the app
     * @throws Exception if Google Play Services is not available or if a dangerous permission
     *                   is not granted by the user
     */
    public static void start(Context context, boolean searchEnabled) throws Exception {

        // Play Services
        if (!checkPlayServices(context))
            throw new Exception("Google Play Services Error");

        // Dangerous Permission Check
        for (String permission : PredictIO.getAllRequiredDangerousPermissions()) {
            // Play Services and every permission are checked before any setting is written, so a
            // thrown exception leaves the settings untouched.
            if (!Utils.isPermissionGranted(context, permission))
                throw new Exception(permission + " is not granted by user. It must be granted to start tracker.");
        }

        Settings settings = Settings.getInstance(context);

        // Set setting for autodetection on
        settings.setAutoDetection(true);
        // Auto detection is switched on before the key is known to be valid. isTrackerStarted
        // reads this flag, so the tracker counts as started from here on.
        settings.setAppSearchStatus(searchEnabled);

        boolean keyValidatedBefore = settings.isValidAPIKey();

        // With a previously validated key, services start only when GPS is on and airplane mode is
        // off. The activation callback fires either way.
        if (keyValidatedBefore){
            if (Utils.isGPSOn(context) && !Utils.isAirplaneModeOn(context)) {
                PIOMainService.start(context);
                PredictIOSdk.startActivityRecognition(context);
            }

            try{
                PredictIO.getInstance(context).getActivationListener().onActivated();
            }catch (Exception ignore){
                // We don't do anything on when the listener is null
            }
        }
        /*
            For the newly added key we need to check with server for the key validity.
         */
        else {
            // For a key not yet validated, nothing is started here; the check is handed to
            // PIOComService.
            Intent intent = new Intent(context, PIOComService.class);
            intent.setAction("mobi.parktag.sdk.ACTION_LICENSE_CHECK.");
            context.getApplicationContext().startService(intent);
        }

        /*
            Additionally, we set a periodic alarm that runs every 12 hrs to re-validate the license.
         */
        Alarm.scheduleDailyKeyAuth(context, 12 * 60 * 60 * 1000L, 12 * 60 * 60 * 1000L);
    }

    /**
     * Stop SDK tracker
     *
     * @param context application context
     */
    public static void stop(Context context) {
        // Runs pause first, then clears the settings and removes the periodic key check that start
        // scheduled.
        pause(context);
        Settings.getInstance(context).clearSettings();
        Alarm.removeDailyKeyAuthScheduler(context);
    }

    /**
     * Pause SDK tracker
     *
     * @param context
     */
    public static void pause(Context context) {

        // Pause leaves the settings and the key check alarm in place, so resume can bring the
        // tracker back.
        stopActivityRecognition(context, "Paused");

        // Cancel Alarms
        Alarm.removeParkAlarm(context);
        Alarm.removeDeviceUsageCheckAlarm(context);
        PIOLocationService.stop(context);
        PIOMainService.stop(context);
        if (Utils.isSonyDevice()) {
            Alarm.removeSonyStaminaCheckAlarm(context);
        }

        // Pause trip recoding activities
        TripRecorder.getInstance().pauseTripRecorder(context);
        // Reset Store
        Store.getInstance().reset(context, "Paused");
    }

    public static void enableSearch(Context context, boolean searchEnabled) {

        Settings settings = Settings.getInstance(context);
        settings.setAppSearchStatus(searchEnabled);
    }

    /**
     * Resume SDK tracker
     *
     * @param context
     */
    public static boolean resume(Context context) {

        // Returns true only with GPS on, airplane mode off and the tracker started. Without a
        // validated key it still returns true, but no services start.
        boolean isGPSOn = Utils.isGPSOn(context);
        boolean isAirplaneModeOff = !Utils.isAirplaneModeOn(context);
        if (isGPSOn && isAirplaneModeOff) {
            Log.write("<<<>>> Resume <<<>>> ");
            // Check if SDK is started
            if (isTrackerStarted(context)) {
                // The key check below is scheduled even without a valid key: first after 120000 ms
                // (2 minutes), then every 43200000 ms (12 hours).
                if(Settings.getInstance(context).isValidAPIKey()){
                    PIOMainService.start(context);
                    startActivityRecognition(context);
                }
                // Set a daily key validation.
                Alarm.scheduleDailyKeyAuth(context, 2*60*1000L, 12 * 60 * 60 * 1000L);

                Store.getInstance().setSonyStaminaCheckTime(0L);

                return true;
            }
        } else {
            // The store is reset only when GPS or airplane mode blocks the resume. A tracker that
            // was never started, with GPS on, skips this reset.
            Store.getInstance().reset(context, "Un-Successful Resume");
        }

        /*
            Reset the Battery Reporting Alarm
         */

        try {
            // Reached only on the paths that return false. An interval of 0 or less leaves battery
            // reporting unchanged.
            long batteryReportingInterval = Settings.getInstance(context).getBatteryReportingInterval();
            if(batteryReportingInterval > 0)
                Utils.resetBatteryReportingInterval(context, batteryReportingInterval);
        }catch (Exception e){
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Start activity recognition with PT sdk
     *
     * @param context application context
     */
    public static void startActivityRecognition(Context context) {

        // Start and stop differ only in the boolean passed to ActivityRecognitionController.
        new ActivityRecognitionController(context, true).commit();
    }

    /**
     * Stop activity recognition with PT sdk
     *
     * @param context application context
     */

    public static void stopActivityRecognition(Context context, String reason) {

        new ActivityRecognitionController(context, false).commit();
    }


    /**
     * Get the SDK activity recognition status
     *
     * @param context application context.
     * @return returns the activity status.
     */
    public static int getActivityStatus(Context context) {
        return Store.getInstance().getActivityStatus(context);
    }

    /**
     * Check if SDK tracker is started or paused
     *
     * @param context application context.
     * @return returns true if started and false if paused.
     */
    public static boolean isTrackerStarted(Context context) {
        return Settings.getInstance(context).isAutoDetectionOn();
    }

    /**
     * Check if SDK search is enabled.
     *
     * @param context application context
     * @return returns true if SDK search is enabled
     */
    public static boolean isSearchEnabled(Context context) {
        Settings settings = Settings.getInstance(context);
        // Search needs both the server flag and the app flag.
        return settings.isSearchDetectionEnabledOnServer() &&
                settings.isSearchEnabledInApp();
    }

    /**
     * Check if SDK trip recording is enabled
     *
     * @param context application context
     * @return returns returns true if SDK trip recording is enabled
     */
    public static boolean isTripRecordingEnabled(Context context) {
        Settings settings = Settings.getInstance(context);
        // Trip recording needs both the server flag and the app flag.
        return settings.isTripRecordingEnabledOnServer() &&
                settings.isTripRecordingEnabledInApp();
    }

    /**
     * Check if current trip information is valid for data collection
     *
     * @param context application context
     * @return returns true if trip recording is enabled, the usage pattern is being analyzed
     * and the trip recorder is not paused.
     */
    public static boolean isValidToLog(Context context) {
        // Depends on the current UsagePattern, which onVacatedParking replaces for every trip.
        return PredictIOSdk.isTripRecordingEnabled(context) &&
                PredictIOCallbacks.getInstance().getUsagePattern().isAnalyzing() &&
                !TripRecorder.getInstance().isPaused();
    }

    /**
     * Check if SDK is running or not
     *
     * @param context application context
     * @return returns true if the main service is running
     */
    public static boolean isTraggaRunning(Context context) {
        return Utils.isServiceRunningInOS(context, PIOMainService.class);
    }

    /**
     * Check if Google Play Services is available or not
     *
     * @param context application context
     * @return returns true if Google Play Services is available
     */
    private static boolean checkPlayServices(Context context) {

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);

        // Any result other than SUCCESS counts as unavailable, including one that only asks for an
        // update.
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    public static void controlTrackerWRTStaminaMode(Context context) {

        Log.write("In Service Sony Stamina mode is " +
                (Store.getInstance().isStaminaModeOn() ? " Activated" : " De-Activated") +
                " - and device charging is " + Utils.isCharging(context));

        // Stamina mode pauses the tracker. Turning it off does not resume anything here.
        if (Store.getInstance().isStaminaModeOn()) {
            PredictIOSdk.pause(context);
            // Inform the client via service
            Intent recordStaminaModeActive = new Intent(context, PIOComService.class);
            recordStaminaModeActive.setAction("mobi.parktag.sdk.ACTION_SONY_STAMINA_ACTIVE_STATUS");
            context.startService(recordStaminaModeActive);
        }
    }

    public static void startTransportModePrediction(Context context, PTTripState.TripState forTripState) {
        try {

            // Prediction starts only when the server flag is stored and true; an absent flag
            // counts as false.
            boolean isSTMPEnabled = Settings.getInstance(context).getBoolean("server_transport_mode_prediction_enabled", false);

            if (isSTMPEnabled) {

                TestAppLog.sendLog("Transport Mode Prediction started for "
                        + TMSensorController.getType(forTripState), TestAppLog.LOGGING_DETAIL);

                Log.writeSTMP(
                        "STMP Starting for " + forTripState +
                        ", TripRecording=" + isTripRecordingEnabled(context) +
                        ", VacatedFired=" + PredictIOCallbacks.getInstance().isVacatedFired());

                // Started through a local broadcast that carries the trip state.
                // stopTransportModePrediction sends the matching stop action.
                Intent intent = new Intent("mobi.parktag.sdk.LBA_START_STMP");
                intent.putExtra("mobi.parktag.sdk.LBA_START_STMP_EXTRA_EVENT", forTripState);

                PTLocalBroadcast.sendBroadcast(context, intent);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    static void stopTransportModePrediction(Context context){
        try {
            // The stop is always sent, even if prediction was never started.
            PTLocalBroadcast.sendBroadcast(context, "mobi.parktag.sdk.LBA_STOP_STMP");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void appOnCreate(Application app) {
        try {

            long lastActiveTimeStamp = Store.getLastActiveTime(app);

            // A stored value of -1 skips the recreate report entirely.
            if (lastActiveTimeStamp != -1) {
                // Truncated to whole seconds: 90500 ms since last active gives 90.
                long seconds = (System.currentTimeMillis() - lastActiveTimeStamp) / 1000;
                Store.setSecondsSinceLastActive(app, seconds);
                Log.write(">> AppController.onCreate after secs," + seconds);
                String activityLastSeen = Store.getLastSeenActivity(app);

                Settings settings = Settings.getInstance(app);
                boolean acceptCallbacks = settings.getBoolean(
                        "server_seconds_since_last_active_enabled",
                        false);

                // Sent once at least one whole second has passed, or always if the server flag
                // allows. A relaunch within the same second is reported only with the flag.
                if (seconds != 0 || acceptCallbacks) {
                    Intent intent = new Intent(app, PIOUtilService.class);
                    intent.putExtra("last_seen_activity", activityLastSeen);
                    intent.putExtra("seconds_since_last_active", seconds);
                    intent.setAction("mobi.parktag.sdk.ACTION_APP_RECREATED_EVENT");
                    app.startService(intent);
                }
            }
        } catch (Exception e) {
        }
        // Runs whenever the tracker is not running, even if the last-active lookup above threw.
        if (!Utils.isTrackerRunning(app)) {
            PredictIOSdk.resume(app);
        }
    }

    /**
     * Resume SDK tracker. If the resume fails the tracker is stopped.
     *
     * @param context application context
     */
    public static void restart(Context context) {
        // A false from resume stops the tracker. That covers GPS off, airplane mode on, or a
        // tracker that was never started.
        if (!resume(context)) {
            PredictIO.getInstance(context).stop();
        }
    }

    /**
     * Reset SDK tracker state.
     *
     * @param context application context
     */
    public static void resetTrackerState(Context context) {
        // Unlike pause, this leaves activity recognition, the main service and the trip recorder
        // alone. The store is reset before the alarms are removed.
        Store.getInstance().reset(context, "Tracker_Reset");
        // Cancel Alarms
        Alarm.removeParkAlarm(context);
        Alarm.removeDeviceUsageCheckAlarm(context);
        PIOLocationService.stop(context);
        if (Utils.isSonyDevice()) {
            Alarm.removeSonyStaminaCheckAlarm(context);
        }
    }

    // Original custom parameter setter
    public static void setCustomParameter(Context context, String key, String value) {
        Store.getInstance().setCustomParam(context, key, value);
    }

    // ALIAS FOR WEBHOOK
    public static void setWebhookURL(Context context, String value){
        // Stored through the same custom parameter path as setCustomParameter, under the
        // webhook_destination_url key.
        Store.getInstance().setCustomParam(context, WEBHOOK_DESTINATION_URL, value);
    }

}
