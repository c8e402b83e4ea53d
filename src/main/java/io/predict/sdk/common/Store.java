/*
 * Keeps the state of the current trip-detection session in one process-wide object: a rolling
 * buffer of activity-recognition readings, trip start and end times and locations, parking alarm
 * status, known zones, device-usage counters and identifiers for the trip and event. Activity
 * readings pass through addActivity, which returns an activity type only once the buffer is full
 * and every reading agrees. getPIOTripSegmentCopy turns the stored fields into a trip segment for
 * callbacks. Some values (last active time, interval and last seen activity) live in a private
 * SharedPreferences file and are cleared by reset. Custom parameters are kept in a second file
 * that reset does not touch.
 */
package io.predict.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.location.DetectedActivity;

import io.predict.PIOTripSegment;
import io.predict.PIOZone;
import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.parkingzones.ClusterItem;
import io.predict.sdk.detection.state_machine.StateMachine;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Store {

    /**
     * Number of agreeing readings needed before an activity counts as detected, used when the
     * setting is absent.
     */
    public static final int DEFAULT_BUFFER_SIZE = 3;
    private static final String PREF_STORE = "mobi.parktag.sdk.STORE";
    private static final String PREF_WEBHOOK_STORE = "mobi.parktag.sdk.WEBHOOK_STORE";
    private static final String PREF_APP_ACTIVE_TIME_STAMP = PREF_STORE + ".APP_ACTIVE_TIME_STAMP";
    private static final String PREF_APP_ACTIVE_INTERVAL = PREF_STORE + ".APP_ACTIVE_INTERVAL";
    private static final String PREF_LAST_SEEN_ACTIVITY = PREF_STORE + ".LAST_SEEN_ACTIVITY";
    private static final String PREF_CUSTOM_PARAMS_MAP = PREF_STORE + ".PREF_CUSTOM_PARAMS_MAP";
    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000).
     */
    public static final long SEARCH_RESET_TIME = 5 * 60 * 1000;
    /**
     * Static, so it keeps its value across reset(), which only replaces the instance; -1 means no
     * agreed activity.
     */
    private static int sLastActivity = -1;
    /**
     * Also static and so it outlives reset(); getPIOTripSegmentCopy(Boolean) rebuilds from it.
     */
    private static PIOTripSegment sArrivedPIOTripSegment;
    private static Store sParkTagStore;
    private ArrayList<DetectedActivity> mActivities = new ArrayList<>();
    private TransportModeStore mTransportMode = TransportModeStore.UNDETERMINED;
    private boolean mInVehicle = false, mParkAlarmSet = false, mActive = false, mIsOnFootHighConfidence = false, mIsEndLocationAvailable = false, mIsNotACar = false;
    private long mStartTime, mEndTime, mLastSearchTime, mParkAlarmTime, mSonyStaminaCheckTime;
    private String mCellLocation, mTripSegmentUUID, mCurrentEventUUID;
    private Location mStartLocation, mEndLocation;
    private PIOZone mDepartureZone, mArrivalZone;
    private ArrayList<ClusterItem> mZones;
    private ClusterItem mParkingHomeZone, mMapHomeZone;
    private int mUserDeviceUsageCount, mUserDeviceUsageTotal;
    private Gson mGson;
    private HashMap<String, String> mCustomParamsMap;

    /**
     * Building a Store also resets the StateMachine and PredictIOCallbacks singletons, so each new
     * session starts them fresh.
     */
    private Store() {
        mStartTime = System.currentTimeMillis();
        mCellLocation = null;
        mStartLocation = new Location("startLocation");
        mEndLocation = new Location("endLocation");
        mLastSearchTime = 0;
        mParkAlarmTime = 0;
        mEndTime = 0;
        mSonyStaminaCheckTime = 0;
        mZones = new ArrayList<>();
        mUserDeviceUsageCount = 0;
        mUserDeviceUsageTotal = 0;
        mGson = new Gson();
        StateMachine.getInstance().reset();
        PredictIOCallbacks.getInstance().reset();
    }

    public static synchronized Store getInstance() {
        if (sParkTagStore == null) {
            sParkTagStore = new Store();
        }
        return sParkTagStore;
    }

    public static void setArrivedPIOTripSegment(PIOTripSegment pioTripSegment) {
        sArrivedPIOTripSegment = pioTripSegment;
    }

    public void setDepartureZone(PIOZone departureZone) {
        this.mDepartureZone = departureZone;
    }

    public void setArrivalZone(PIOZone arrivalZone) {
        this.mArrivalZone = arrivalZone;
    }

    /**
     * With a buffer of 3, readings A, A, A return A; A, B, A return -1. TILTING readings are
     * dropped without entering the buffer. When the buffer is full, only the oldest entry is
     * removed, and the newest reading is compared with each older one. Once the buffer is full,
     * the result, -1 included, is also stored in sLastActivity.
     */
    public int addActivity(Context context, DetectedActivity mostProbableActivity) {
        int bufferSize = getActivityBufferSize(context);
        int activity = mostProbableActivity.getType();
        if (activity == DetectedActivity.TILTING) return -1;
        mActivities.add(mostProbableActivity);
        if (mActivities.size() < bufferSize) return -1;
        else if (mActivities.size() > bufferSize) {
            mActivities.remove(0);
        }
        for (int i = 0; i < mActivities.size() - 1; i++) {
            if (mostProbableActivity.getType() != mActivities.get(i).getType()) {
                activity = -1;
                break;
            }
        }
        sLastActivity = activity;
        return activity;
    }

    private int getActivityBufferSize(Context context) {
        return Settings.getInstance(context).getInt("number_of_consecutive_activity_readings_for_detection", DEFAULT_BUFFER_SIZE);
    }

    /**
     * Divides by the configured buffer size rather than the number of readings, so a partly filled
     * buffer lowers the average: with a buffer of 3, confidences 90 and 80 give 170 / 3 = 56.
     */
    public int getActivityConfidence(Context context) {
        int confidenceSum = 0;
        for (DetectedActivity mostProbableActivity : mActivities) {
            confidenceSum += mostProbableActivity.getConfidence();
        }
        return confidenceSum / getActivityBufferSize(context);
    }

    /**
     * Same effect as geofenceBreached: drops buffered readings, marks the session active and
     * restarts the trip clock.
     */
    public void cellLocationChanged() {
        mActivities.clear();
        mActive = true;
        setStartTime(System.currentTimeMillis());
    }

    public void geofenceBreached() {
        mActivities.clear();
        setActive(true);
        setStartTime(System.currentTimeMillis());
    }

    /**
     * Returns the shared type when the buffer is full and all entries agree, -1 when they differ
     * or the buffer is empty, and -2 when it holds some readings but fewer than the buffer size.
     */
    public int getActivityStatus(Context context) {
        int activity = -1;
        if (mActivities.size() >= getActivityBufferSize(context)) {
            activity = mActivities.get(0).getType();
            for (DetectedActivity curr : mActivities) {
                if (activity != curr.getType())
                    return -1;
            }
        } else if (mActivities.size() > 0)
            activity = -2;

        return activity;
    }

    public PIOZone getDepartureZone() {
        return mDepartureZone;
    }

    public PIOZone getArrivalZone() {
        return mArrivalZone;
    }

    public ArrayList<DetectedActivity> getActivities() {
        return mActivities;
    }

    public void setActivities(ArrayList<DetectedActivity> activities) {
        mActivities = activities;
    }

    /**
     * Changing vehicle state clears the buffer, so detection starts over from new readings.
     */
    public void setInVehicle(boolean inVehicle) {
        mInVehicle = inVehicle;
        clearActivityArray();
    }

    public boolean isParkAlarmSet() {
        return mParkAlarmSet;
    }

    /**
     * Only the change from unset to set backdates the end time to 40 seconds before now. The alarm
     * time is kept only while the alarm is set and is zeroed otherwise.
     */
    public void setParkAlarmStatus(boolean alarmSet, long alarmTime) {
        if (!mParkAlarmSet && alarmSet)
            setEndTime(System.currentTimeMillis() - 40000L);
        mParkAlarmSet = alarmSet;
        if (mParkAlarmSet)
            mParkAlarmTime = alarmTime;
        else
            mParkAlarmTime = 0;
    }

    public long getEndTime() {
        return mEndTime;
    }

    /**
     * True when under 60 seconds remain before the alarm time; after the alarm is cleared, the
     * time is 0, so the result is always true.
     */
    public boolean isParkAlarmShort() {
        return (mParkAlarmTime - System.currentTimeMillis()) < 60000L;
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        this.mActive = active;
    }

    public void setTransportMode(TransportModeStore transportMode) {
        mTransportMode = transportMode;
    }

    public TransportModeStore getTransportMode() {
        return mTransportMode;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long startTime) {
        this.mStartTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.mEndTime = endTime;
    }

    public long getDurationFromCurrentTime() {
        return System.currentTimeMillis() - mStartTime;
    }

    public long getTripDuration() {
        return mEndTime - mStartTime;
    }

    public String getCellLocation() {
        return mCellLocation;
    }

    public void setCellLocation(String cellLocation) {
        this.mCellLocation = cellLocation;
    }

    public Location getStartLocation() {
        return mStartLocation;
    }

    public void setStartLocation(Location startLocation) {
        this.mStartLocation = startLocation;
    }

    public Location getEndLocation() {
        return mEndLocation;
    }

    /**
     * Also marks the end location available, which getPIOTripSegmentCopy(Context) requires before
     * it reports the arrival location.
     */
    public void setEndLocation(Location endLocation) {
        setEndLocationAvailable(true);
        this.mEndLocation = endLocation;
    }

    /**
     * Replaces the singleton, so a caller still holding the earlier instance keeps seeing its old
     * fields. Only the PREF_STORE file is cleared, so custom parameters in the webhook file
     * survive and are reloaded lazily by the new instance.
     */
    public synchronized void reset(Context context, String reason) {
        Log.write("TRACKER RESET:" + reason);
        sParkTagStore = null;
        sParkTagStore = new Store();
        context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply();
        System.gc();
    }

    public void clearActivityArray() {
        mActivities.clear();
    }

    public long getLastSearchTime() {
        return mLastSearchTime;
    }

    public void setLastSearchTime(long lastSearchTime) {
        this.mLastSearchTime = lastSearchTime;
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * False until a search time is set, because the initial 0 is far more than five minutes ago.
     */
    public boolean isAlreadySearching() {
        return (System.currentTimeMillis() - mLastSearchTime) < SEARCH_RESET_TIME;
    }

    public ArrayList<ClusterItem> getZones() {
        return mZones;
    }

    /**
     * The list is rebuilt from a copy of the given items, and the current home zones are appended
     * so they are not lost when the clustered zones are refreshed.
     */
    public void setZones(ArrayList<ClusterItem> clusterParkings) {

        mZones = new ArrayList<>();
        mZones.addAll(clusterParkings);

        if (mMapHomeZone != null) mZones.add(mMapHomeZone);
        if (mParkingHomeZone != null) mZones.add(mParkingHomeZone);

        Log.write("Zones Updated " + mZones.size());
    }

    /**
     * The previous parking home zone is removed from the list before the new one is added, so the
     * list holds one parking home zone. setMapHomeZone follows the same steps for the map home
     * zone.
     */
    public void setParkingHomeZone(double latitude, double longitude) {
        mZones.remove(mParkingHomeZone);
        mParkingHomeZone = new ClusterItem(
                ClusterItem.ZoneType.PARKING,
                new ParkingLocation(
                        latitude,
                        longitude,
                        System.currentTimeMillis(), 0f
                )
        );
        mZones.add(mParkingHomeZone);
    }

    public void setMapHomeZone(double latitude, double longitude) {
        mZones.remove(mMapHomeZone);
        mMapHomeZone = new ClusterItem(
                ClusterItem.ZoneType.MAP,
                new ParkingLocation(
                        latitude,
                        longitude,
                        System.currentTimeMillis(), 0f
                )
        );
        mZones.add(mMapHomeZone);
    }

    /**
     * Integer percentage rounded down, for example 3 uses out of 8 checks gives 300 / 8 = 37; a
     * zero total returns 0 rather than dividing.
     */
    public int getUserDeviceUsagePercent() {
        if (mUserDeviceUsageTotal == 0) return 0;
        try {
            return (mUserDeviceUsageCount * 100) / mUserDeviceUsageTotal;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void increaseUserDeviceUsageCount() {
        mUserDeviceUsageCount++;
    }

    public void increaseUserDeviceUsageTotal() {
        mUserDeviceUsageTotal++;
    }

    public void setSonyStaminaCheckTime(long sonyStaminaCheckTime) {
        Log.write("Alarm set for " + new SimpleDateFormat("HH:mm:ss").format(new Date(sonyStaminaCheckTime)));
        mSonyStaminaCheckTime = sonyStaminaCheckTime;
    }

    /**
     * 0 means no check was scheduled. Otherwise the result is true once more than
     * Alarm.SONY_STAMINA_CHECK_DELAY milliseconds have passed since the check time.
     */
    public boolean isStaminaModeOn() {
        if (mSonyStaminaCheckTime == 0)
            return false;
        if ((System.currentTimeMillis() - mSonyStaminaCheckTime - Alarm.SONY_STAMINA_CHECK_DELAY) > 0)
            return true;
        return false;
    }

    public void setIsNotACar(boolean isNotACar) {
        this.mIsNotACar = isNotACar;
    }

    public boolean isNotACar() {
        return mIsNotACar;
    }

    private static SharedPreferences getStorePreferences(Context context) {
        return context.getSharedPreferences(PREF_STORE, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getWebhookStorePreferences(Context context) {
        return context.getSharedPreferences(PREF_WEBHOOK_STORE, Context.MODE_PRIVATE);
    }

    /**
     * Returns -1 when no time has been stored, which includes the time after reset clears the
     * file.
     */
    public static long getLastActiveTime(Context context) {
        SharedPreferences preferences = getStorePreferences(context);
        return preferences.getLong(PREF_APP_ACTIVE_TIME_STAMP, -1);
    }

    public static void setLastActiveTime(Context context, long lastActiveTime) {
        SharedPreferences preferences = getStorePreferences(context);
        preferences.edit().putLong(PREF_APP_ACTIVE_TIME_STAMP, lastActiveTime).apply();
    }

    public static void setSecondsSinceLastActive(Context context, long seconds) {
        SharedPreferences preferences = getStorePreferences(context);
        preferences.edit().putLong(PREF_APP_ACTIVE_INTERVAL, seconds).apply();
    }

    public static long getSecondsSinceLastActive(Context context) {
        SharedPreferences preferences = getStorePreferences(context);
        return preferences.getLong(PREF_APP_ACTIVE_INTERVAL, 0L);
    }

    /**
     * The activity is stored as its name string, and the default is the name of STILL.
     */
    public static String getLastSeenActivity(Context context) {
        SharedPreferences preferences = getStorePreferences(context);
        return preferences.getString(PREF_LAST_SEEN_ACTIVITY, Utils.getDetectedActivityName(DetectedActivity.STILL));
    }

    public static void setLastSeenActivity(Context context, int detectedActivity) {
        SharedPreferences preferences = getStorePreferences(context);
        preferences.edit().putString(PREF_LAST_SEEN_ACTIVITY, Utils.getDetectedActivityName(detectedActivity)).apply();
    }

    public boolean isOnFootHighConfidence() {
        return mIsOnFootHighConfidence;
    }

    public void setOnFootHighConfidence(boolean isOnFootHighConfidence) {
        this.mIsOnFootHighConfidence = isOnFootHighConfidence;
    }

    public boolean isEndLocationAvailable() {
        return mIsEndLocationAvailable;
    }

    public void setEndLocationAvailable(boolean locationAvailable) {
        this.mIsEndLocationAvailable = locationAvailable;
    }

    /**
     * Both locations are null when the callback-without-location setting is on. Otherwise the
     * arrival location is included only after setEndLocation has run. The stationary flag is
     * always false here.
     */
    public PIOTripSegment getPIOTripSegmentCopy(Context context) {
        boolean callbackWithoutLocationEnabled = Settings.getInstance(context).callbackWithoutLocationEnabled();
        return new PIOTripSegment(
                mTripSegmentUUID, // UUID
                mCurrentEventUUID, // event identifier
                Utils.getDateFromTimestamp(mStartTime), // departure time
                callbackWithoutLocationEnabled ? null : mStartLocation, // departure location
                Utils.getDateFromTimestamp(mEndTime), // arrival time
                callbackWithoutLocationEnabled ?
                        null : mIsEndLocationAvailable ? // arrival location
                        mEndLocation : null,
                getTransportMode().getCallbackTransportMode(), // transportation mode
                mDepartureZone, mArrivalZone, // departure and arrival zone
                false // not stationary after arrival
        );
    }


    /**
     * Copies the stored arrived segment with only the stationary flag changed; returns null when
     * no segment has been stored.
     */
    public PIOTripSegment getPIOTripSegmentCopy(Boolean isStationaryAfterArrival) {
        return sArrivedPIOTripSegment == null ? null : new PIOTripSegment(
                sArrivedPIOTripSegment.UUID, // UUID
                sArrivedPIOTripSegment.event_UUID, // event identifier
                sArrivedPIOTripSegment.departureTime, // departure time
                sArrivedPIOTripSegment.departureLocation, // departure location
                sArrivedPIOTripSegment.arrivalTime, // arrival time
                sArrivedPIOTripSegment.arrivalLocation, // arrival location
                sArrivedPIOTripSegment.transportationMode, // transportation mode
                sArrivedPIOTripSegment.departureZone, // departure zone
                sArrivedPIOTripSegment.arrivalZone, // arrival zone
                isStationaryAfterArrival
        );
    }

    public String getTripSegmentUUID() { return mTripSegmentUUID; }

    /**
     * The identifier comes from the current start time, so setStartTime must be called first for
     * the identifier to match the trip.
     */
    public void setTripSegmentUUID(Context context) {
        this.mTripSegmentUUID = Utils.getNewTripUuid(context , getStartTime());
    }

    public int getLastActivity() {
        return sLastActivity;
    }

    /**
     * Loads the map through getCustomParamsMap before writing, so a persisted map is read first
     * and the whole map, not only the new entry, is saved back.
     */
    public void setCustomParam(Context context, String key , String value){
        getCustomParamsMap(context).put(key, value);

        persistCustomParamsMap(context);
    }

    private void persistCustomParamsMap(Context context){
        SharedPreferences preferences = getWebhookStorePreferences(context);
        String jsonString = mGson.toJson(mCustomParamsMap);
        preferences.edit().putString(PREF_CUSTOM_PARAMS_MAP, jsonString).apply();
    }

    /**
     * Reads the JSON once and then reuses the in-memory map; an empty or missing stored string
     * starts an empty map.
     */
    public HashMap<String, String> getCustomParamsMap(Context context){
        if(mCustomParamsMap == null){
            SharedPreferences preferences = getWebhookStorePreferences(context);
            String jsonString = preferences.getString(PREF_CUSTOM_PARAMS_MAP, "");
            if(TextUtils.isEmpty(jsonString)){
                mCustomParamsMap = new HashMap<>();
            }else{
                mCustomParamsMap = mGson.fromJson(jsonString, new TypeToken<HashMap<String, String>>() {}.getType());
            }
        }

        return mCustomParamsMap;
    }

    public String getCurrentEventUUID() {
        return mCurrentEventUUID;
    }

    public void setCurrentEventUUID(String currentEventUUID) {
        this.mCurrentEventUUID = currentEventUUID;
    }

    /**
     * The new event identifier comes from the current time, not from the trip start time.
     */
    public void setCurrentEventUUID(Context context) {
        this.mCurrentEventUUID = Utils.getNewEventUuid(context , System.currentTimeMillis());
    }
}
