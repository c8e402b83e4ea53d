/*
 * Runs server-communication work on the IntentService worker thread: callers queue an action
 * string through start, and onHandleIntent sends each intent to license validation, battery-status
 * transmission or the stamina-mode event call. License validation asks ServerCalls to check the
 * API key. On success it copies the server's "configuration" object into Settings, then pauses or
 * resumes tracking from the stored flags; an unauthorized reply marks the key invalid and pauses.
 * Battery transmission keeps a baseline level and timestamp in Settings between calls, so each
 * report covers the span since the previous call. Exceptions thrown while dispatching are caught
 * and logged.
 */
package io.predict.sdk.detection.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.text.TextUtils;

import io.predict.PredictIO;
import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.Alarm;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.Utils;
import io.predict.sdk.common.models.BatteryStats;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.receivers.ScreenOnOffReceiver;
import io.predict.sdk.network.ServerCalls;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService handles queued intents one at a time on a single worker thread, so the handlers
 * below never run at the same time within one service instance.
 */
@SuppressWarnings("WeakerAccess")
public class PIOComService extends IntentService {

    /**
     * Every action constant starts with this prefix. onHandleIntent matches the whole string with
     * equals, so callers must pass the constants themselves rather than rebuilding the strings.
     */
    public static final String PREFIX = "mobi.parktag.sdk";

    public static final String ACTION_LICENSE_CHECK = PREFIX + ".ACTION_LICENSE_CHECK" + ".";
    public static final String ACTION_TRANSMIT_BATTERY_STATUS = PREFIX + ".ACTION_TRANSMIT_BATTERY_STATUS" + ".";

    public static final String ACTION_SONY_STAMINA_ACTIVE_STATUS = PREFIX + ".ACTION_SONY_STAMINA_ACTIVE_STATUS";

    public static final String ACTION_STMP_CALL = PREFIX + ".ACTION_STMP_CALL";
    public static final String EXTRA_STMP_SENSOR_TIME_SERIES = PREFIX + ".EXTRA_STMP_SENSOR_TIME_SERIES";

    public PIOComService() {
        // IntentService uses the name given to super to name its worker thread, which helps when
        // debugging.
        super("ParktagComService");
    }

    /**
     * Starts this service to perform the given action. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static boolean start(Context context, String action) {
        // Returning false is the only case in which nothing is started. True means only that
        // startService was called, so an action that onHandleIntent does not recognise still
        // starts the service and is then ignored.
        if (action == null) {
            return false;
        }
        Intent intent = new Intent(context, PIOComService.class);
        intent.setAction(action);
        // If the service is already busy, this intent waits in the IntentService queue behind
        // earlier ones.
        context.startService(intent);
        return true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // A null intent is dropped without touching any state.
            if (intent == null) return;
            final String action = intent.getAction();
            // Each comparison calls equals on the constant, so a null action matches no branch and
            // is ignored instead of throwing.
            if (ACTION_TRANSMIT_BATTERY_STATUS.equals(action)) {
                handleTransmitBatteryStatusAction(intent);
            } else if (ACTION_LICENSE_CHECK.equals(action)) {
                validateLicense();
            } else if (ACTION_SONY_STAMINA_ACTIVE_STATUS.equals(action)) {
                sendSonyStaminaActiveMessage();
            } else if (ACTION_STMP_CALL.equals(action)) {
            }
        } catch (Exception e) {
            // The exception is printed and written to the SDK log, and nothing is rethrown, so one
            // failed action does not stop later queued intents.
            e.printStackTrace();
            Log.write(e);
        }
    }

    private void sendSonyStaminaActiveMessage() {
        // The event call is made without a listener, so this handler cannot observe or react to
        // the result.
        ServerCalls.getInstance(this).sendSonyStaminaActiveEventCall();
    }

    private void validateLicense() {
        // The anonymous listener below keeps this reference and uses it in its callbacks.
        final Context context = this;
        ServerCalls.ServerCallListener keyValidationListener = new ServerCalls.ServerCallListener() {
            @Override
            public void onResponseSuccess(JSONObject json) {
                // The last active time is stamped on every server reply, whether it succeeds or
                // fails, so it records contact with the server rather than a valid key.
                Store.setLastActiveTime(context, System.currentTimeMillis());
                // If parsing fails part-way, for example because "configuration" is missing, the
                // exception is caught here. Settings written before the failure are kept, and the
                // pause/resume decision below still runs.
                try {
                    handleKeyAuthResponse(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This check runs only after the configuration has been stored, so it reads
                // Settings as this response left them.
                if(Settings.getInstance(context).isAllTraggaEventsDetectionDisabledOnServer()) {
                    Utils.print("Tragga pauses because all tragga events are off on server");
                    PredictIOSdk.pause(context);
                } else {
                    // Resuming happens only when tracking is stopped, so a running tracker is not
                    // restarted and onActivated fires only on a change from stopped to running.
                    if (!PredictIOSdk.isTraggaRunning(context)) {
                        // The key is marked valid only in this branch; when tracking is already
                        // running, the flag is left as it was.
                        Settings.getInstance(context).setIsValidApiKey(true);
                        Utils.print("Tragga resumed in key authentication call");
                        PredictIOSdk.resume(context);
                        try {
                            // Any exception from fetching or calling the activation listener is
                            // swallowed, so it cannot undo the resume that already happened.
                            PredictIO.getInstance(context).getActivationListener().onActivated();
                        } catch (Exception e) {
                        }
                    }
                }
            }

            @Override
            public void onResponseFailure(int code, String errorMessage) {
                // The timestamp is stamped here as well, matching the success path.
                Store.setLastActiveTime(context, System.currentTimeMillis());
                // Only HTTP 401 changes state. Any other failure code leaves the key flag and the
                // tracking state untouched.
                switch (code) {
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        stopTracker(code);
                        break;
                }
            }
        };
        ServerCalls.getInstance(context).validateAPIKey(keyValidationListener);
    }

    private void stopTracker(int code) {
        // The invalid flag is written before pausing, so it is stored even if the pause or the
        // listener call throws.
        Settings.getInstance(this).setIsValidApiKey(false);
        try {
            // If pause throws, onActivationFailed is skipped because both calls share one try
            // block.
            PredictIOSdk.pause(this);
            PredictIO.getInstance(this).getActivationListener().onActivationFailed(code);
        } catch (Exception e) {

        }
    }

    // Settings values which are sent by the server goes here
    private void handleKeyAuthResponse(JSONObject response) throws Exception {
        // The whole response is logged before parsing, so the log keeps the raw payload even when
        // parsing fails.
        Log.write(response.toString());
        // getJSONObject throws when the key is absent. In that case the method exits before
        // writing any setting, and the listener's catch handles it.
        JSONObject config = response.getJSONObject("configuration");

        //Check Trip recording hints here.
        Settings settings = Settings.getInstance(this);
        try {
            // getLong throws when the key is missing. The status is then left at its previous
            // stored value instead of a default, unlike the optLong reads further down.
            long tripRecordingStatus = config.getLong("trip_recording_enabled");
            settings.setServerTripRecordingStatus(tripRecordingStatus == 1);
        } catch (JSONException e) {
            //Trip recording status is not present in the payload
            e.printStackTrace();
        }

        try {
            // Both keys must be present, or nothing in this block changes. When reporting is
            // enabled, the schedule is reset only if the interval differs from the stored one,
            // which avoids rescheduling on every validation. Any status other than 1 removes the
            // scheduler.
            long batteryLevelReportingStatus = config.getLong("battery_level_reporting_enabled");
            long batteryLevelReportingInterval = config.getLong("battery_level_reporting_interval");
            if (batteryLevelReportingStatus == 1) {
                if (settings.getBatteryReportingInterval() != batteryLevelReportingInterval) {
                    Utils.resetBatteryReportingInterval(this, batteryLevelReportingInterval);
                }
            } else {
                Alarm.removeBatteryTransmitScheduler(this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //on/off Sony Stamina battery setting comes as 0/1
        try {
            // The flag changes only when Utils reports a matching device; on any other device, the
            // stored stamina setting is never touched here.
            if (Utils.isSonyDevice()) {
                long sonyStaminaCheckStatus = config.optLong("check_sony_stamina_mode", 0L);
                if (sonyStaminaCheckStatus == 1) {
                    // The stored flag is compared first, so the screen receiver is registered or
                    // unregistered once per on/off change, not on every validation.
                    if (!settings.isSonyStaminaCheckEnable()) {
                        settings.setSonyStaminaCheckEnable(true);
                        ScreenOnOffReceiver.registerScreenChangeReceiver(getApplicationContext());
                    }
                } else {
                    if (settings.isSonyStaminaCheckEnable()) {
                        settings.setSonyStaminaCheckEnable(false);
                        ScreenOnOffReceiver.unRegisterScreenChangeReceiver(this);
                        Alarm.removeSonyStaminaCheckAlarm(this);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For these three detections a missing key means enabled (default 1). Any value other than
        // exactly 1 disables them; for example, 2 gives false.
        long vehicleStopDetectionStatus = config.optLong("vacated_detection_enabled", 1L);
        settings.setServerVacatedDetectionStatus(vehicleStopDetectionStatus == 1);

        final long searchingDetection = config.optLong("searching_detection_enabled", 1L);
        settings.setServerSearchDetectionStatus(searchingDetection == 1);

        final long parkedDetection = config.optLong("parked_detection_enabled", 1L);
        settings.setServerParkedDetectionStatus(parkedDetection == 1);


        //Whether the device orientation is checked for usage during vehicle detection
        final long deviceOrientationCheckStatus = config.optLong("vehicle_detection_check_device_orientation_for_usage_enabled", 0L);
        // Unlike the detections above, this check defaults to off when the key is absent.
        settings.setDeviceOrientationCheckEnabled(deviceOrientationCheckStatus == 1L);

        //Maximum recording time server can enforce on recording trip by sending this setting
        final long tripRecordingMaxSecs = config.optLong("trip_recording_max_recording_time", 60 * 60);
        // The server sends seconds and Settings stores milliseconds. The default of 3600 s becomes
        // 3,600,000 ms.
        settings.setTripRecordingMaxMillis(tripRecordingMaxSecs * 1000L);

        // Check if sdk can track location for advertising purposes
        final long useLocationForAdvertising = config.optLong("advertising_tracking_enabled", 1L);
        settings.setAdvertisingTrackingEnabled(useLocationForAdvertising == 1L);


        // Maximum delay allowed for vehicle stop detection
        final long maxVehicleStopDetectionDelay = config.optLong("max_vehicle_stop_detection_delay", 8 * 60L);
        // The value is stored as received, with no unit conversion; the default is 480.
        settings.setLong("max_vehicle_stop_detection_delay", maxVehicleStopDetectionDelay);

        //Get airplane detection flag
        final boolean isTraveledByAirPlaneDetectionEnabled= config.optLong("traveled_by_airplane_detection_enabled", 1L) == 1L;

        //Get being stationary after arrival detection enabled
        final boolean isBeingStationaryAfterArrivalDetectionEnabled = config.optLong("being_stationary_after_arrival_detection_enabled", 1L) == 1L;

        //Get user visiting zones detection enabled
        final boolean isUserVisitingZonesDetectionEnabled = config.optLong("user_visiting_zones_detection_enabled", 1L) == 1L;

        // All three flags default to enabled, and each is true only when the server sends exactly
        // 1.
        settings.setBoolean("traveled_by_airplane_detection_enabled", isTraveledByAirPlaneDetectionEnabled);
        settings.setBoolean("being_stationary_after_arrival_detection_enabled", isBeingStationaryAfterArrivalDetectionEnabled);
        settings.setBoolean("user_visiting_zones_detection_enabled", isUserVisitingZonesDetectionEnabled);

        //Check airplane detection
        final long airplaneTravelDistanceThreshold = config.optLong("airplane_travel_distance_threshold", 300000L);
        // Stored as received, with a default of 300000.
        settings.setLong("airplane_travel_distance_threshold", airplaneTravelDistanceThreshold);

        //Check burst of activity
        final int numberOfConsecutiveActivityReadingsForDetection = config.optInt("number_of_consecutive_activity_readings_for_detection", 3);
        // Defaults to 3 when absent.
        settings.setInt("number_of_consecutive_activity_readings_for_detection", numberOfConsecutiveActivityReadingsForDetection);

        //get GPS on time to get a reading
        final int gpsOnTimeForStartPoint = config.optInt("gps_on_time_for_start_point", 60);
        // Defaults to 60 when absent.
        settings.setInt("gps_on_time_for_start_point", gpsOnTimeForStartPoint);

        //Sensors to be used for transport mode detection
        final boolean isServerTransportModeDetectionEnabled = config.optLong("server_transport_mode_prediction_enabled", 0L) == 1L;
        // Server transport-mode prediction is off unless the server sends 1. The recording length
        // defaults to 120 and the interval delay to 300, and all three values are stored as
        // received.
        final int recordingLengthSeconds = config.optInt("server_transport_mode_prediction_recording_length_seconds", 120);
        final int intervalDelaySeconds = config.optInt("server_transport_mode_prediction_interval_delay_seconds", 300);
        settings.setBoolean("server_transport_mode_prediction_enabled", isServerTransportModeDetectionEnabled);
        settings.setInt("server_transport_mode_prediction_recording_length_seconds", recordingLengthSeconds);
        settings.setInt("server_transport_mode_prediction_interval_delay_seconds", intervalDelaySeconds);

        //ACCELEROMETER
        final boolean accelerometerEnabled = config.optLong("server_transport_mode_prediction_acceleration_enabled", 0L) == 1L;
        final double accelerometerFrequency = config.optDouble("server_transport_mode_prediction_acceleration_frequency", 10);
        // The server sends a frequency as a double (default 10). Utils.getHzToMicros converts it
        // with 10 as the fallback, and the converted int is saved under the "_frequency" key.
        // Readers of that key therefore get the converted value, not the raw one. The same pattern
        // repeats for each sensor block below.
        final int accelerometerFrequencyMicro = Utils.getHzToMicros(accelerometerFrequency, 10L);
        settings.setBoolean("server_transport_mode_prediction_acceleration_enabled", accelerometerEnabled);
        settings.setInt("server_transport_mode_prediction_acceleration_frequency", accelerometerFrequencyMicro);

        //ROTATION
        final boolean rotationEnabled = config.optLong("server_transport_mode_prediction_rotation_enabled", 0L) == 1L;
        final double rotationFrequency = config.optDouble("server_transport_mode_prediction_rotation_frequency", 10);
        // Same conversion as the accelerometer block; the sensor is disabled unless the server
        // sends 1.
        final int rotationFrequencyMicro = Utils.getHzToMicros(rotationFrequency, 10L);
        settings.setBoolean("server_transport_mode_prediction_rotation_enabled", rotationEnabled);
        settings.setInt("server_transport_mode_prediction_rotation_frequency", rotationFrequencyMicro);

        //ROTATION VECTOR
        final boolean rotationVectorEnabled = config.optLong("server_transport_mode_prediction_rotation_vector_enabled", 0L) == 1L;
        final double rotationVectorFrequency = config.optDouble("server_transport_mode_prediction_rotation_vector_frequency", 10);
        // Same pattern, with its own enabled key and frequency key.
        final int rotationVectorFrequencyMicro = Utils.getHzToMicros(rotationVectorFrequency, 10L);
        settings.setBoolean("server_transport_mode_prediction_rotation_vector_enabled", rotationVectorEnabled);
        settings.setInt("server_transport_mode_prediction_rotation_vector_frequency", rotationVectorFrequencyMicro);

        //Geomagnetic rotation vector
        final boolean geomagneticRotationVectorEnabled = config.optLong("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", 0L) == 1L;
        final double geomagneticRotationVectorFrequency = config.optDouble("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", 10);
        // Same pattern; a missing frequency falls back to 10 before conversion.
        final int geomagneticRotationVectorFrequencyMicro = Utils.getHzToMicros(geomagneticRotationVectorFrequency, 10L);
        settings.setBoolean("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", geomagneticRotationVectorEnabled);
        settings.setInt("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", geomagneticRotationVectorFrequencyMicro);

        //Game Rotation vector
        final boolean gameRotationVectorEnabled = config.optLong("server_transport_mode_prediction_game_rotation_vector_enabled", 0L) == 1L;
        final double gameRotationVectorFrequency = config.optDouble("server_transport_mode_prediction_game_rotation_vector_frequency", 10);
        // Same pattern, stored under the game rotation vector keys.
        final int gameRotationVectorFrequencyMicro = Utils.getHzToMicros(gameRotationVectorFrequency, 10L);
        settings.setBoolean("server_transport_mode_prediction_game_rotation_vector_enabled", gameRotationVectorEnabled);
        settings.setInt("server_transport_mode_prediction_game_rotation_vector_frequency", gameRotationVectorFrequencyMicro);

        //Azimuth/Pitch/Roll
        final boolean azimuthPitchRollVectorEnabled = config.optLong("server_transport_mode_prediction_azimuth_pitch_roll_enabled", 0L) == 1L;
        final double azimuthPitchRollVectorFrequency = config.optDouble("server_transport_mode_prediction_azimuth_pitch_roll_frequency", 10);
        // Same pattern for the combined azimuth/pitch/roll readings.
        final int azimuthPitchRollVectorFrequencyMicro = Utils.getHzToMicros(azimuthPitchRollVectorFrequency, 10L);
        settings.setBoolean("server_transport_mode_prediction_azimuth_pitch_roll_enabled", azimuthPitchRollVectorEnabled);
        settings.setInt("server_transport_mode_prediction_azimuth_pitch_roll_frequency", azimuthPitchRollVectorFrequencyMicro);

        //Pressure sensor
        final boolean pressureVectorEnabled = config.optLong("server_transport_mode_prediction_pressure_enabled", 0L) == 1L;
        final double pressureVectorFrequency = config.optDouble("server_transport_mode_prediction_pressure_frequency", 10);
        // Same pattern for the pressure sensor.
        final int pressureVectorFrequencyMicro = Utils.getHzToMicros(pressureVectorFrequency, 10L);
        settings.setBoolean("server_transport_mode_prediction_pressure_enabled", pressureVectorEnabled);
        settings.setInt("server_transport_mode_prediction_pressure_frequency", pressureVectorFrequencyMicro);

        //Callback mode
        String stmpCallBackMode = config.optString("server_transport_mode_prediction_callback_mode",  Settings.DEFAULT_STMP_TRANSPORT_CALLBACK_MODE);
        settings.setString("server_transport_mode_prediction_callback_mode", stmpCallBackMode);

        //Set the STMP service URL
        final String stmpServiceURL = config.optString("transport_mode_prediction_service_url", "https://api.sdk-vendor.example/v3/transport_mode_predictions");
        // The default applies only when the key is missing. If the server sends an empty string,
        // this check skips the write and the previously stored URL stays.
        if(!TextUtils.isEmpty(stmpServiceURL)) {
            settings.setString("transport_mode_prediction_service_url", stmpServiceURL);
        }

        // cell change and geofencing should be enabled or not on precision location algorithm
        final long cellChangeGeofencingInHighPrecision = config.optLong("cell_change_and_geofencing_in_high_precision_mode_enabled", 0L);
        // Defaults to disabled when absent.
        settings.setServerCellChangeAndGeoFencingEnabledStatus(cellChangeGeofencingInHighPrecision == 1L);

        // The default is 3. Activity recognition is restarted only when the value changes. For
        // example, if 3 is stored and the server sends 5, recognition is stopped, 5 is stored,
        // then recognition is started again, so the restart comes after the new value is saved. If
        // the server sends 3, the value is simply rewritten.
        final long activityRecognitionDelay = config.optLong("activity_recognition_delay", 3);
        if(activityRecognitionDelay != settings.getServerActivityRecognitionDelaySecs()) {
            //Restart activity recognition with new delay setting sent by the server
            PredictIOSdk.stopActivityRecognition(this, "activity_recognition_delay_changed_on_server");
            settings.setServerActivityRecognitionDelaySecs(activityRecognitionDelay);
            PredictIOSdk.startActivityRecognition(this);
        } else {
            settings.setServerActivityRecognitionDelaySecs(activityRecognitionDelay);
        }

        //Check if seconds_since_last_active should be sent from the server
        final boolean secondsSinceLastActiveTracking = config.optLong("server_seconds_since_last_active_enabled", 0L) == 1L;
        // Enabled only when the server sends exactly 1.
        settings.setBoolean("server_seconds_since_last_active_enabled", secondsSinceLastActiveTracking);

        //Should we call callbackwithout location
        final long callbackWithoutLocation = config.optLong("callback_without_location", 0L);
        // Defaults to off; only exactly 1 turns it on.
        settings.setCallbackWithoutLocation(callbackWithoutLocation == 1L);

        PredictIO.getInstance(this);
        // These log lines record the state after the update, which helps when checking what a
        // given server response changed.
        Log.write("SETTING searching : " + PredictIOSdk.isSearchEnabled(this));
        Log.write("SETTING triprecorder : " + PredictIOSdk.isTripRecordingEnabled(this));
        Log.write("SETTING STMP : " + Settings.getInstance(this).getBoolean("server_transport_mode_prediction_enabled", false));
    }

    private void handleTransmitBatteryStatusAction(Intent intent) {
        Settings settings = Settings.getInstance(getApplicationContext());
        // With a null receiver, registerReceiver registers nothing and returns the last sticky
        // ACTION_BATTERY_CHANGED broadcast, which gives a one-off snapshot of battery state.
        Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The level is turned into a percentage of the scale. For example, level 45 with scale 100
        // gives 45.0, and level 90 with scale 200 also gives 45.0.
        float currBatteryLevel = (((float) level / (float) scale) * 100.0f);

        // A negative start level means no baseline exists yet. The first call only records a
        // baseline and returns without sending, so a report needs at least two calls.
        if (settings.getBatteryStartLevel() < 0.0f) {
            settings.setBatteryStartTimeStamp(System.currentTimeMillis());
            settings.setBatteryStartLevel(currBatteryLevel);
            return;
        }

        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging, along with actively charging.
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL;

        //Check if between  batteryStartTimeStamp and currTime, there was any
        //charging event
        boolean isRechargedInInterval = false;
        // A recharge is counted when the stored last charging time falls between the baseline time
        // and now. For example, a baseline of 1000 ms, a charge at 1500 ms and now at 2000 ms
        // gives true; a charge at 900 ms gives false.
        if (settings.getLastChargingTimeStamp() >= settings.getBatteryStartTimeStamp() &&
                settings.getLastChargingTimeStamp() <= System.currentTimeMillis()) {
            isRechargedInInterval = true;
        }

        //Get health
        int health = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        String healthString = "";
        // Health values not listed here leave healthString empty.
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                healthString = "unknown";
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                healthString = "good";
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                healthString = "dead";
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                healthString = "overheat";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                healthString = "over voltage";
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                healthString = "unspecified failure";
                break;
        }
        BatteryStats batteryStats = new BatteryStats();
        batteryStats.levelAtStart = settings.getBatteryStartLevel();
        batteryStats.levelAtEnd = currBatteryLevel;
        // The elapsed time since the baseline is divided by 1000 to turn milliseconds into
        // seconds; for example, 125000 ms becomes 125.
        batteryStats.levelCheckInterval = System.currentTimeMillis() - settings.getBatteryStartTimeStamp();
        batteryStats.levelCheckInterval /= 1000;
        // The flag is 1 if the device is charging right now or was charged during the interval;
        // otherwise it is 0.
        batteryStats.isRechargedInInterval = ((isCharging == true) || isRechargedInInterval == true) ? 1 : 0;
        batteryStats.batteryCapacity = Utils.getBatteryCapacity(getApplicationContext());
        batteryStats.batteryHealth = healthString;
        batteryStats.batteryTechnology = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        batteryStats.batteryEventId = Utils.getNewEventUuid(this, System.currentTimeMillis());
        // Records whether tracking was running at the moment of the report.
        batteryStats.isTraggaRunning = PredictIOSdk.isTraggaRunning(this) ? 1 : 0;

        //Now store this value of battery level in settings
        settings.setBatteryStartTimeStamp(System.currentTimeMillis());
        settings.setBatteryStartLevel(currBatteryLevel);

        //Send battery status
        ServerCalls.getInstance(this).sendBatteryStatus(batteryStats);
    }
}
