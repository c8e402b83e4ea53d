/*
 * Keeps the SDK's detection settings in one private SharedPreferences file, reached through a
 * single shared instance from getInstance. Each setter writes one key with apply(), which updates
 * the in-memory copy at once and writes to disk in the background. Each getter reads its key back,
 * with a fixed fallback for keys that were never written. The auto-detection and in-app search
 * setters also send a local broadcast whose action is the key string, so receivers in the same
 * process can react. The instance listens to its own file, and generic get/set methods let callers
 * use any key, including the public constants declared here.
 */
package io.predict.sdk.detection;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import io.predict.sdk.common.Store;
import io.predict.sdk.common.TransportModeStore;

/**
 * Every key below is stored in the same preferences file, named by PREF_SETTINGS, so the typed
 * accessors and the generic ones share one namespace.
 */
public class Settings implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String PREF_SETTINGS = "mobi.parktag.sdk.SETTINGS";
	private static final String PREF_SETTINGS_AUTO_DETECTION = "mobi.parktag.sdk.SETTINGS.AUTO_DETECTION";
	private static final String PREF_SETTINGS_SEARCH = "mobi.parktag.sdk.SETTINGS.SEARCH";
	private static final String PREF_SETTINGS_PARKING = "mobi.parktag.sdk.SETTINGS.PARKING";
	private static final String PREF_SETTINGS_ADVERT_ID = "mobi.parktag.sdk.SETTINGS.ADVERT_ID";
	private static final String PREF_SETTINGS_FAMILIAR_VISIT = "mobi.parktag.sdk.SETTINGS.PREF_SETTINGS_FAMILIAR_VISIT";
	/**
	 * These four battery keys are public, so other code can also use them through getLong, setLong
	 * and the float accessors under the same names the typed methods use.
	 */
	public static final String PREF_BATTERY_START_TIME_STAMP ="mobi.parktag.sdk.SETTINGS.PREF_BATTERY_START_TIME_STAMP";
	public static final String PREF_BATTERY_START_LEVEL = "mobi.parktag.sdk.SETTINGS.PREF_BATTERY_START_LEVEL";
	public static final String PREF_LAST_CHARGING_TIME_STAMP= "mobi.parktag.sdk.SETTINGS.PREF_LAST_CHARGING_TIME_STAMP";
	public static final String PREF_BATTERY_REPORTING_INTERVAL = "mobi.parktag.sdk.SETTINGS.PREF_BATTERY_REPORTING_INTERVAL";
	private static final String PREF_SERVER_VACATED_DETECTION_STATUS = "mobi.parktag.sdk.SETTINGS.PREF_SERVER_VACATED_DETECTION_STATUS";
	private static final String PREF_SERVER_SEARCH_DETECTION_STATUS = "mobi.parktag.sdk.SETTINGS.PREF_SERVER_SEARCH_DETECTION_STATUS";
	private static final String PREF_SERVER_PARKED_DETECTION_STATUS = "mobi.parktag." +
			"sdk.SETTINGS.PREF_SERVER_PARKED_DETECTION_STATUS";
	/**
	 * Server flag defaults are stored as longs and turned into booleans by comparing with 1, so a
	 * default of 1 makes the getter return true until the server status has been written.
	 */
	public static final long DEFAULT_SERVER_VACATED_DETECTION_STATUS = 1;
	public static final long DEFAULT_SERVER_SEARCH_DETECTION_STATUS = 1;
	public static final long DEFAULT_SERVER_PARKED_DETECTION_STATUS = 1;

	/**
	 * These keys have server-style names but no setter here, so they can only be written through
	 * setBoolean with the same key.
	 */
	public static final String PREF_SERVER_TRAVELED_BY_AIRPLANE_DETECTION_ENABLED = "traveled_by_airplane_detection_enabled";
	public static final String PREF_SERVER_BEING_STATIONARY_AFTER_ARRIVAL_DETECTION_ENABLED = "being_stationary_after_arrival_detection_enabled";
	public static final String PREF_SERVER_USER_VISITING_ZONES_DETECTION_ENABLED = "user_visiting_zones_detection_enabled";
	public static final long DEFAULT_SERVER_TRAVELED_BY_AIRPLANE_DETECTION_STATUS = 1;
	public static final long DEFAULT_BEING_STATIONARY_AFTER_ARRIVAL_DETECTION_STATUS = 1;
	public static final long DEFAULT_SERVER_USER_VISITING_ZONES_DETECTION_STATUS = 1;

	public static final String PREF_AIRPLANE_TRAVEL_DISTANCE_THRESHOLD = "airplane_travel_distance_threshold";
	/**
	 * Fallback for getLongDistanceThreshold when no threshold has been stored; the value is
	 * returned as is, with no unit conversion.
	 */
	public static final long DEFAULT_AIRPLANE_TRAVEL_DISTANCE_THRESHOLD = 300000;


	public static final String PREF_STMP_ADVERTISING_TRACKING_ENABLED = "advertising_tracking_enabled";
	public static final long DEFAULT_SERVER_ADVERTISING_TRACKING_ENABLED = 1;

	private static final String IS_VALID_API_KEY="mobi.parktag.sdk.SETTINGS.IS_VALID_API_KEY";

	public static final String PREF_SERVER_TRIP_RECORDING_STATUS = "mobi.parktag.sdk." +
			"SETTINGS.PREF_SERVER_TRIP_RECORDING_STATUS";

	private static final String PREF_SERVER_SONY_STAMINA_STATUS = "mobi.parktag.sdk." +
			"SETTINGS.PREF_SERVER_SONY_STAMINA_STATUS";

	private static final String PREF_SERVER_DEVICE_USAGE = "mobi.parktag.sdk." +
			"SETTINGS.PREF_SERVER_DEVICE_USAGE";

	public static final String PREF_CALLBACK_WITHOUT_LOCATION = "callback_without_location";

	/**
	 * 210*1000 is 210000 milliseconds, three and a half minutes; it is a plain constant and is not
	 * read from preferences in this class.
	 */
	public static final long DEFAULT_STATIONARY_CALLBACK_DELAY_MILLIS = 210*1000;

    /**
     * There is no typed accessor for this key or the next, so callers read them through getInt or
     * getLong with a default of their own.
     */
    public static final String PREF_NUMBER_OF_CONSECUTIVE_ACTIVITY_READINGS_FOR_DETECTION =
            "number_of_consecutive_activity_readings_for_detection";

    public static final String PREF_GPS_ON_TIME_FOR_START_POINT =
            "gps_on_time_for_start_point";

    private static final String PREF_TRIP_RECORDING_STATUS = "mobi.parktag.sdk." +
			"SETTINGS" + "PREF_TRIP_RECORDING_STATUS";

	private static final String PREF_TRIP_RECORDING_MAX_MILLIS = "mobi.parktag.sdk." +
			"SETTINGS" + "PREF_TRIP_RECORDING_MAX_MILLIS";

	/**
	 * Stored limits are in milliseconds, but this default is in seconds; getTripRecordingMaxMillis
	 * multiplies it by 1000, so the fallback is 3600000 ms, one hour.
	 */
	public static final long DEFAULT_TRIP_RECORDING_MAX_SECS = 3600L;

	/**
	 * 480 seconds is eight minutes; the matching key on the next declaration has no typed
	 * accessor, so callers pass this default to the generic getters.
	 */
	public static final long DEFAULT_MAX_VEHICLE_STOP_DETECTION_DELAY_SECS = 480;

    public static final String PREF_MAX_VEHICLE_STOP_DETECTION_DELAY = "max_vehicle_stop_detection_delay";

	private static final String PREF_PAUSE_TRIP_RECORDING_ON_MIN_BATTERY = "mobi.parktag.sdk." +
			"SETTINGS" + "PREF_PAUSE_TRIP_RECORDING_ON_MIN_BATTERY";

	/**
	 * A stored minimum of 0 is the fallback returned by getPrefPauseTripRecordingOnMinBattery when
	 * nothing has been set.
	 */
	public static final float DEFAULT_PAUSE_TRIP_RECORDING_ON_MIN_BATTERY = 0;

	public static final String PREF_STM_PREDICTION_ENABLED = "server_transport_mode_prediction_enabled";

	public static final String PREF_STMP_RECORDING_LENGTH_SECONDS = "server_transport_mode_prediction_recording_length_seconds";

	public static final String PREF_STMP_INTERVAL_DELAY_SECONDS = "server_transport_mode_prediction_interval_delay_seconds";

	public static final String PREF_TRANSPORT_MODE_PREDICTION_SERVICE_URL = "transport_mode_prediction_service_url";

	public static final String PREF_STMP_ACCELERATION_ENABLED = "server_transport_mode_prediction_acceleration_enabled";
	public static final String PREF_STMP_ACCELERATION_FREQUENCY = "server_transport_mode_prediction_acceleration_frequency";

	public static final String PREF_STMP_ROTATION_ENABLED = "server_transport_mode_prediction_rotation_enabled";
	public static final String PREF_STMP_ROTATION_FREQUENCY = "server_transport_mode_prediction_rotation_frequency";

	public static final String PREF_STMP_ROTATION_VECTOR_ENABLED = "server_transport_mode_prediction_rotation_vector_enabled";
	public static final String PREF_STMP_ROTATION_VECTOR_FREQUENCY = "server_transport_mode_prediction_rotation_vector_frequency";

	public static final String PREF_STMP_GEOMAGNETIC_ROTATION_VECTOR_ENABLED = "server_transport_mode_prediction_geomagnetic_rotation_vector_enabled";
	public static final String PREF_STMP_GEOMAGNETIC_ROTATION_VECTOR_FREQUENCY = "server_transport_mode_prediction_geomagnetic_rotation_vector_frequency";

	public static final String PREF_STMP_GAME_ROTATION_VECTOR_ENABLED = "server_transport_mode_prediction_game_rotation_vector_enabled";
	public static final String PREF_STMP_GAME_ROTATION_VECTOR_FREQUENCY = "server_transport_mode_prediction_game_rotation_vector_frequency";


	public static final String PREF_STMP_AZIMUTH_PITCH_ROLL_ENABLED = "server_transport_mode_prediction_azimuth_pitch_roll_enabled";
	public static final String PREF_STMP_AZIMUTH_PITCH_ROLL_FREQUENCY = "server_transport_mode_prediction_azimuth_pitch_roll_frequency";

	public static final String PREF_STMP_PRESSURE_ENABLED = "server_transport_mode_prediction_pressure_enabled";
	public static final String PREF_STMP_PRESSURE_FREQUENCY = "server_transport_mode_prediction_pressure_frequency";

	public static final String PREF_SERVER_SECONDS_SINCE_LAST_ACTIVE_ENABLED = "server_seconds_since_last_active_enabled";
	public static final String PREF_STMP_TRANSPORT_CALLBACK_MODE = "server_transport_mode_prediction_callback_mode";
	/**
	 * Computed once when the class loads, from the value TransportModeStore.CAR reports at that
	 * time.
	 */
	public static final String DEFAULT_STMP_TRANSPORT_CALLBACK_MODE = TransportModeStore.CAR.getValue();
	public static final long DEFAULT_STMP_ENABLED = 0;
	/**
	 * Recording length and the delay between recordings are both in seconds: 120 s of recording,
	 * then a 300 s delay.
	 */
	public static final int DEFAULT_STMP_RECORDING_LENGTH_SECONDS = 120;
	public static final int DEFAULT_STMP_INTERVAL_DELAY_SECONDS = 300;
	public static final long DEFAULT_STMP_FREQUENCY_HZ = 10;
	public static final int DEFAULT_STMP_FREQUENCY_MICROS = 10000;

	public static final long DEFAULT_ACTIVITY_RECOGNITION_DELAY_SECS = 3;
	private static final String PREF_SERVER_ACTIVITY_RECOGNITION_DELAY = "PREF_SERVER_ACTIVITY_RECOGNITION_DELAY";
	private static final String PREF_SERVER_CELL_CHANGE_AND_GEOFENCING_IN_HIGH_PRECISION_MODE_ENABLED = "PREF_SERVER_CELL_CHANGE_AND_GEOFENCING_IN_HIGH_PRECISION_MODE_ENABLED";
	private static final String PREF_LAST_CELL_ID = "PREF_LAST_CELL_ID";

	private static final String PREF_LAST_CELL_LOCATION = "PREF_LAST_CELL_LOCATION";

	/**
	 * Shared by every caller in the process; whatever Context is passed on the first getInstance
	 * call is the one kept for broadcasts.
	 */
	private static Settings mSingletonInstance;
	private Context mContext;
	private SharedPreferences mPrefs;

	/**
	 * Private, so getInstance is the only way to create the object and the preference listener is
	 * registered only once.
	 */
	private Settings(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
		// SharedPreferences holds registered listeners weakly; the static singleton reference is
		// what keeps this listener reachable.
		mPrefs.registerOnSharedPreferenceChangeListener(this);

		init();
	}

	/**
	 * Lazily creates the instance on first use; later calls ignore their context argument and
	 * return the existing object.
	 */
	public static Settings getInstance(Context context) {
		if (mSingletonInstance == null) {
			mSingletonInstance = new Settings(context);
		}
		return mSingletonInstance;
	}

	/**
	 * Turns off only the two app-side flags, and each one sends its broadcast; server flags,
	 * stored strings and battery values stay as they are.
	 */
	public void clearSettings() {
		setAutoDetection(false);
		setAppSearchStatus(false);
	}

	/**
	 * @hide
	 */
	public void init() {
	}

	/**
	 * Returns false until setAutoDetection has been called at least once.
	 */
	public boolean isAutoDetectionOn() {
		return mPrefs.getBoolean(PREF_SETTINGS_AUTO_DETECTION, false);
	}

	/**
	 * @hide
	 */
	public void setAutoDetection(boolean autoDetection) {
		// The value is applied before the broadcast is sent, so a receiver that calls
		// isAutoDetectionOn already sees the new value in memory.
		mPrefs.edit().putBoolean(PREF_SETTINGS_AUTO_DETECTION, autoDetection).apply();
		// The key string itself is the broadcast action, so receivers register for that exact
		// string.
		Intent intent = new Intent(PREF_SETTINGS_AUTO_DETECTION);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	public boolean isSearchEnabledInApp() {
		return mPrefs.getBoolean(PREF_SETTINGS_SEARCH, false);
	}

	/**
	 * @hide
	 */
	public void setAppSearchStatus(boolean enable) {
		// Same order as setAutoDetection: store first, then broadcast with the key as the action.
		mPrefs.edit().putBoolean(PREF_SETTINGS_SEARCH, enable).apply();
		Intent intent = new Intent(PREF_SETTINGS_SEARCH);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	/**
	 * Defaults to true, so vacated detection counts as enabled on the server until a status is
	 * stored.
	 */
	public boolean isVacatedDetectionEnabledOnServer() {
		return mPrefs.getBoolean(PREF_SERVER_VACATED_DETECTION_STATUS,
				DEFAULT_SERVER_VACATED_DETECTION_STATUS == 1);
	}

	/**
	 * @hide
	 */
	public void setServerVacatedDetectionStatus(boolean enable) {
		mPrefs.edit().putBoolean(PREF_SERVER_VACATED_DETECTION_STATUS, enable).apply();
	}

	public boolean isSearchDetectionEnabledOnServer() {
		return mPrefs.getBoolean(PREF_SERVER_SEARCH_DETECTION_STATUS,
				DEFAULT_SERVER_SEARCH_DETECTION_STATUS == 1);
	}

	/**
	 * @hide
	 */
	public void setServerSearchDetectionStatus(boolean enable) {
		mPrefs.edit().putBoolean(PREF_SERVER_SEARCH_DETECTION_STATUS, enable).apply();
	}

	public boolean isParkedDetectionEnabledOnServer() {
		return mPrefs.getBoolean(PREF_SERVER_PARKED_DETECTION_STATUS,
				DEFAULT_SERVER_PARKED_DETECTION_STATUS == 1);
	}

	public boolean isAirplaneTravelDetectionEnabledOnServer() {
		return mPrefs.getBoolean(PREF_SERVER_TRAVELED_BY_AIRPLANE_DETECTION_ENABLED,
				DEFAULT_SERVER_TRAVELED_BY_AIRPLANE_DETECTION_STATUS == 1);
	}

	public boolean isBeingStationaryAfterArrivalDetectionEnabledOnServer() {
		return mPrefs.getBoolean(PREF_SERVER_BEING_STATIONARY_AFTER_ARRIVAL_DETECTION_ENABLED,
				DEFAULT_BEING_STATIONARY_AFTER_ARRIVAL_DETECTION_STATUS == 1);
	}

	public boolean isUserVisitingZonesDetectionEnabledOnServer() {
		return mPrefs.getBoolean(PREF_SERVER_USER_VISITING_ZONES_DETECTION_ENABLED,
				DEFAULT_SERVER_USER_VISITING_ZONES_DETECTION_STATUS == 1);
	}

	/**
	 * Returns the stored threshold or 300000 when none is stored; no setter exists here, so it is
	 * written only through setLong with the same key.
	 */
	public long getLongDistanceThreshold() {
		return mPrefs.getLong(PREF_AIRPLANE_TRAVEL_DISTANCE_THRESHOLD,
				DEFAULT_AIRPLANE_TRAVEL_DISTANCE_THRESHOLD);
	}

	/**
	 * @hide
	 */
	public void setServerParkedDetectionStatus(boolean enable) {
		mPrefs.edit().putBoolean(PREF_SERVER_PARKED_DETECTION_STATUS, enable).apply();
	}

	/**
	 * @hide
	 */
	public void setAdvertisingTrackingEnabled(boolean enabled) {
		mPrefs.edit().putBoolean(PREF_STMP_ADVERTISING_TRACKING_ENABLED, enabled).apply();
	}

	/**
	 * Unlike the server detection flags, this falls back to false when nothing has been stored.
	 */
	public boolean isAdvertisingTrackingEnable() {
		return mPrefs.getBoolean(PREF_STMP_ADVERTISING_TRACKING_ENABLED, false);
	}


	/**
	 * @hide
	 */
	public void saveAllParkings(String string) {
		// The parkings are kept as one string in whatever format the caller built; each call
		// replaces the whole previous value.
		mPrefs.edit().putString(PREF_SETTINGS_PARKING, string).apply();
	}

	public String getSavedParkings() {
		// Returns an empty string rather than null when nothing has been saved.
		return mPrefs.getString(PREF_SETTINGS_PARKING, "");
	}

	/**
	 * @hide
	 */
	public void saveAllFamiliarVisits(String string) {
		mPrefs.edit().putString(PREF_SETTINGS_FAMILIAR_VISIT, string).apply();
	}

	/**
	 * @hide
	 */
	public String getSavedFamiliarVisits() {
		return mPrefs.getString(PREF_SETTINGS_FAMILIAR_VISIT, "");
	}

	/**
	 * @hide
	 */
	public void clearSavedFamiliarVisits() {
		// Writes an empty string instead of removing the key, so getSavedFamiliarVisits returns ""
		// before any save and after a clear alike.
		mPrefs.edit().putString(PREF_SETTINGS_FAMILIAR_VISIT, "").apply();
	}

	/**
	 * @hide
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Fires for a change to any key in the file, including writes made by this class, so init
		// runs after every setter.
		init();
	}

	public boolean isValidAPIKey() {
		// Returns false until setIsValidApiKey has stored a result.
		return mPrefs.getBoolean(IS_VALID_API_KEY, false);
	}

	/**
	 * @hide
	 */
	public void setIsValidApiKey(boolean isValid) {
		mPrefs.edit().putBoolean(IS_VALID_API_KEY, isValid).apply();
	}

	/**
	 * @hide
	 */
	public void setBatteryStartTimeStamp(long timeStamp) {
		mPrefs.edit().putLong(PREF_BATTERY_START_TIME_STAMP, timeStamp).apply();
	}

	/**
	 * @hide
	 */
	public void setBatteryStartLevel(float batteryStartLevel) {
		mPrefs.edit().putFloat(PREF_BATTERY_START_LEVEL, batteryStartLevel).apply();
	}

	/**
	 * @hide
	 */
	public void setLastChargingTimeStamp(long timeStamp) {
		mPrefs.edit().putLong(PREF_LAST_CHARGING_TIME_STAMP, timeStamp).apply();
	}

	public long getBatteryStartTimeStamp() {
		// -1 is the fallback when no timestamp has been stored; the other battery getters below
		// use the same fallback.
		return mPrefs.getLong(PREF_BATTERY_START_TIME_STAMP, -1);
	}

	public float getBatteryStartLevel() {
		return mPrefs.getFloat(PREF_BATTERY_START_LEVEL, -1);
	}
	public long getLastChargingTimeStamp() {
		return mPrefs.getLong(PREF_LAST_CHARGING_TIME_STAMP, -1);
	}

	/**
	 * @hide
	 */
	public void setBatteryReportingInterval(long batteryReportingInterval) {
		mPrefs.edit().putLong(PREF_BATTERY_REPORTING_INTERVAL, batteryReportingInterval).apply();
	}

	public long getBatteryReportingInterval() {
		return mPrefs.getLong(PREF_BATTERY_REPORTING_INTERVAL, -1);
	}

	public boolean isTripRecordingEnabledOnServer() {
		// Defaults to false, unlike the vacated, search and parked server flags, which default to
		// true.
		return mPrefs.getBoolean(PREF_SERVER_TRIP_RECORDING_STATUS, false);
	}

	/**
	 * @hide
	 */
	public void setServerTripRecordingStatus(boolean status) {
		mPrefs.edit().putBoolean(PREF_SERVER_TRIP_RECORDING_STATUS, status).apply();
	}

	public boolean isTripRecordingEnabledInApp() {
		return mPrefs.getBoolean(PREF_TRIP_RECORDING_STATUS, false);
	}

	/**
	 * @hide
	 */
	public void setTripRecordingStatusInApp(boolean status) {
		mPrefs.edit().putBoolean(PREF_TRIP_RECORDING_STATUS, status).apply();
	}

	/**
	 * True only when all three server flags are false; with none of them stored, each getter
	 * returns true, so this returns false.
	 */
	public boolean isAllTraggaEventsDetectionDisabledOnServer() {
		return !isVacatedDetectionEnabledOnServer() && !isSearchDetectionEnabledOnServer() &&
				!isParkedDetectionEnabledOnServer();
	}

	/**
	 * Falls back to 3 seconds when the server has not supplied a delay.
	 */
	public long getServerActivityRecognitionDelaySecs() {
		return mPrefs.getLong(PREF_SERVER_ACTIVITY_RECOGNITION_DELAY,
				DEFAULT_ACTIVITY_RECOGNITION_DELAY_SECS);
	}

	/**
	 * @hide
	 */
	public void setServerActivityRecognitionDelaySecs(long activityRecognitionDelay) {
		mPrefs.edit().putLong(PREF_SERVER_ACTIVITY_RECOGNITION_DELAY,
				activityRecognitionDelay).apply();
	}

	public boolean isCellChangeAndGeoFencingEnabledOnServer() {
		// Defaults to false, so this mode stays off until the server status is stored.
		return mPrefs.getBoolean(PREF_SERVER_CELL_CHANGE_AND_GEOFENCING_IN_HIGH_PRECISION_MODE_ENABLED,
				false);
	}

	/**
	 * @hide
	 */
	public void setServerCellChangeAndGeoFencingEnabledStatus(boolean status) {
		mPrefs.edit().putBoolean(PREF_SERVER_CELL_CHANGE_AND_GEOFENCING_IN_HIGH_PRECISION_MODE_ENABLED,
				status).apply();
	}

	public boolean isSonyStaminaCheckEnable(){
		return mPrefs.getBoolean(PREF_SERVER_SONY_STAMINA_STATUS, false);
	}

	/**
	 * @hide
	 */
	public void setSonyStaminaCheckEnable(boolean enable){
		mPrefs.edit().putBoolean(PREF_SERVER_SONY_STAMINA_STATUS, enable).apply();
	}

	/**
	 * @hide
	 */
	public String getAdvertisingId(){
		// Returns an empty string when no identifier has been stored.
		return mPrefs.getString(PREF_SETTINGS_ADVERT_ID, "");
	}

	/**
	 * @hide
	 */
	public void setAdvertisingId(String advertisingId){
		mPrefs.edit().putString(PREF_SETTINGS_ADVERT_ID, advertisingId).apply();
	}

	public boolean isDeviceOrientationCheckEnabled(){
		return mPrefs.getBoolean(PREF_SERVER_DEVICE_USAGE, false);
	}

	/**
	 * @hide
	 */
	public void setDeviceOrientationCheckEnabled(boolean status){
		mPrefs.edit().putBoolean(PREF_SERVER_DEVICE_USAGE, status).apply();
	}

	/**
	 * @hide
	 */
	public void setCallbackWithoutLocation(boolean status){
		mPrefs.edit().putBoolean(PREF_CALLBACK_WITHOUT_LOCATION, status).apply();
	}

	/**
	 * @hide
	 */
	public boolean callbackWithoutLocationEnabled(){
		return mPrefs.getBoolean(PREF_CALLBACK_WITHOUT_LOCATION, false);
	}

	/**
	 * @hide
	 */
	public void setTripRecordingMaxMillis(long tripRecordingMaxMillis){
		mPrefs.edit().putLong(PREF_TRIP_RECORDING_MAX_MILLIS, tripRecordingMaxMillis).apply();
	}

	public long getTripRecordingMaxMillis(){
		// Stored values are already in milliseconds; only the fallback is converted from seconds,
		// giving 3600 * 1000 = 3600000.
		return mPrefs.getLong(PREF_TRIP_RECORDING_MAX_MILLIS, DEFAULT_TRIP_RECORDING_MAX_SECS*1000);
	}

	/**
	 * @hide
	 */
	public void setPrefPauseTripRecordingOnMinBattery(float minBatteryLevel){
		mPrefs.edit().putFloat(PREF_PAUSE_TRIP_RECORDING_ON_MIN_BATTERY,
				minBatteryLevel).apply();
	}

	public float getPrefPauseTripRecordingOnMinBattery(){
		return mPrefs.getFloat(PREF_PAUSE_TRIP_RECORDING_ON_MIN_BATTERY,
				DEFAULT_PAUSE_TRIP_RECORDING_ON_MIN_BATTERY);
	}
	/**
	 * @hide
	 */
	public void setLastCellId(String value){
		mPrefs.edit().putString(PREF_LAST_CELL_ID, value).apply();
	}

	public String getLastCellId(){
		// Null, not an empty string, is the fallback, so callers can tell that no cell ID was ever
		// stored.
		return mPrefs.getString(PREF_LAST_CELL_ID, null);
	}

	/**
	 * @hide
	 */
	public void setLastCellLocation(String value){
		// Passing null to putString removes the key, after which getLastCellLocation returns null
		// again; the same holds for setLastCellId.
		mPrefs.edit().putString(PREF_LAST_CELL_LOCATION, value).apply();
	}

	public String getLastCellLocation(){
		return mPrefs.getString(PREF_LAST_CELL_LOCATION, null);
	}

	/**
	 * The time left is the recording start from Store plus the maximum length, minus now. For
	 * example, start 1000000, limit 3600000 and now 4700000 give -100000, so this returns true; at
	 * exactly the limit the result is 0 and it returns false.
	 */
	public boolean shouldPauseTripRecording(){
		long tripRecordingTimeLeft = (Store.getInstance().getStartTime() +
				getTripRecordingMaxMillis()) - System.currentTimeMillis();
		if (tripRecordingTimeLeft < 0){
			return true;
		}
		return false;
	}

	/**
	 * Generic accessors read and write any key in this file. If a key is read with a different
	 * type than it was stored with, SharedPreferences throws ClassCastException, so callers must
	 * keep each key's type consistent with the typed methods.
	 */
	public long getLong(String prefName, long defaultValue){
		return mPrefs.getLong(prefName, defaultValue);
	}

	public void setLong(String prefName, long value){
		mPrefs.edit().putLong(prefName, value).apply();
	}

	public int getInt(String prefName, int defaultValue){
		return mPrefs.getInt(prefName, defaultValue);
	}

	/**
	 * Like the other generic setters, this goes through apply and so triggers
	 * onSharedPreferenceChanged.
	 */
	public void setInt(String prefName, int value){
		mPrefs.edit().putInt(prefName, value).apply();
	}

	public boolean getBoolean(String prefName, boolean defaultValue){
		return mPrefs.getBoolean(prefName, defaultValue);
	}

	public void setBoolean(String prefName, boolean value){
		mPrefs.edit().putBoolean(prefName, value).apply();
	}

	/**
	 * A null value removes the key, so a later getString returns the caller's default.
	 */
	public void setString(String prefName, String value) {
		mPrefs.edit().putString(prefName, value).apply();
	}

	public String getString(String prefName, String defaultValue){
		return mPrefs.getString(prefName, defaultValue);
	}
}
