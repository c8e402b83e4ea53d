package io.predict.sdk.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.DetectedActivity;

import io.predict.PredictIO;
import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.detection.Settings;
import io.predict.testapp.parktag.TripDetails;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Utils {

    private static final String TAG = "PredictIO";

    /**
     * Settings key of the device identifier, generated once per install.
     */
    private static final String PREF_DEVICE_IDENTIFIER = "device_identifier";

    /**
     * UTC with milliseconds, e.g. "2016-05-01T12:30:00.250Z".
     */
    private static final String ISO_8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static void print(String message) {
        print(TAG, message);
    }

    public static void print(String tag, String message) {
        android.util.Log.d(tag, String.valueOf(message));
    }

    public static boolean isGPSOn(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isAirplaneModeOn(Context context) {
        return android.provider.Settings.Global.getInt(context.getContentResolver(),
                android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAllRequiredPermissionsGranted(Context context) {
        for (String permission : PredictIO.getAllRequiredDangerousPermissions()) {
            if (!isPermissionGranted(context, permission))
                return false;
        }
        return true;
    }

    public static boolean isServiceRunningInOS(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    public static boolean isTrackerRunning(Context context) {
        return PredictIOSdk.isTraggaRunning(context);
    }

    public static boolean isSonyDevice() {
        return "sony".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The sticky battery broadcast; null only where the system has sent none yet.
     */
    private static Intent getBatteryIntent(Context context) {
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * A full battery counts as charging, as in the battery report.
     */
    public static boolean isCharging(Context context) {
        Intent batteryIntent = getBatteryIntent(context);
        if (batteryIntent == null)
            return false;
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public static boolean isConnectedToWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Percent of the battery's scale, e.g. level 90 with scale 200 gives 45.0; -1 when no battery
     * state is known.
     */
    public static float getBatteryLevel(Context context) {
        Intent batteryIntent = getBatteryIntent(context);
        if (batteryIntent == null)
            return -1;
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0)
            return -1;
        return ((float) level / (float) scale) * 100.0f;
    }

    /**
     * True when the battery is above the level at which trip recording pauses.
     */
    public static boolean enoughBatteryLevel(Context context) {
        return getBatteryLevel(context) > Settings.getInstance(context).getPrefPauseTripRecordingOnMinBattery();
    }

    /**
     * Full capacity in mAh, worked out from the remaining charge and the charge percent; 0 when
     * the device reports neither.
     */
    public static double getBatteryCapacity(Context context) {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int chargeMicroAh = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
        int percent = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        if (chargeMicroAh <= 0 || percent <= 0)
            return 0;
        // µAh * 100 / percent / 1000 gives mAh.
        return chargeMicroAh / (10.0 * percent);
    }

    /**
     * Stores the interval (seconds) and schedules the battery report with it.
     */
    public static void resetBatteryReportingInterval(Context context, long intervalInSecs) {
        Settings.getInstance(context).setBatteryReportingInterval(intervalInSecs);
        Alarm.scheduleBatteryTransmitAlarm(context, intervalInSecs);
    }

    /**
     * Generated on first use and kept in Settings, so it stays the same for the install.
     */
    public static synchronized String getDeviceIdentifier(Context context) {
        Settings settings = Settings.getInstance(context);
        String deviceId = settings.getString(PREF_DEVICE_IDENTIFIER, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            settings.setString(PREF_DEVICE_IDENTIFIER, deviceId);
        }
        return deviceId;
    }

    /**
     * A fresh id for every call, even for the same start time.
     */
    public static String getNewTripUuid(Context context, long startTime) {
        return UUID.randomUUID().toString();
    }

    /**
     * A fresh id for every call, even within the same millisecond.
     */
    public static String getNewEventUuid(Context context, long time) {
        return UUID.randomUUID().toString();
    }

    public static String timeStampToISO8601String(long timeStamp) {
        SimpleDateFormat format = new SimpleDateFormat(ISO_8601_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeStamp));
    }

    public static String dateToISO8601String(Date date) {
        return timeStampToISO8601String(date.getTime());
    }

    /**
     * An unset time (0) gives null.
     */
    public static Date getDateFromTimestamp(long timeStamp) {
        return timeStamp == 0 ? null : new Date(timeStamp);
    }

    public static String getDetectedActivityName(int type) {
        switch (type) {
            case DetectedActivity.IN_VEHICLE:
                return "IN_VEHICLE";
            case DetectedActivity.ON_BICYCLE:
                return "ON_BICYCLE";
            case DetectedActivity.ON_FOOT:
                return "ON_FOOT";
            case DetectedActivity.STILL:
                return "STILL";
            case DetectedActivity.TILTING:
                return "TILTING";
            case DetectedActivity.WALKING:
                return "WALKING";
            case DetectedActivity.RUNNING:
                return "RUNNING";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Sampling period in microseconds for a rate in Hz, e.g. 10 Hz gives 100000. A rate of 0 or
     * less uses defaultHz.
     */
    public static int getHzToMicros(double hz, long defaultHz) {
        if (hz <= 0)
            hz = defaultHz;
        return (int) Math.round(1_000_000d / hz);
    }

    /**
     * Rate in Hz for a sampling period in microseconds, the inverse of getHzToMicros.
     */
    public static double getMicrosToHz(int micros) {
        return 1_000_000d / micros;
    }

    /**
     * Whether callbacks fire for the transport mode in Store. The server's callback mode is a mode
     * value ("car", "non-car", ..., or "all"). An undetermined mode (no prediction yet) always
     * notifies, "all" admits every mode, any other value only its own mode.
     */
    public static boolean isNotify(Context context) {
        TransportModeStore mode = Store.getInstance().getTransportMode();
        if (mode == TransportModeStore.UNDETERMINED)
            return true;
        String callbackMode = Settings.getInstance(context).getString(Settings.PREF_STMP_TRANSPORT_CALLBACK_MODE,
                Settings.DEFAULT_STMP_TRANSPORT_CALLBACK_MODE);
        return TransportModeStore.ALL.getValue().equalsIgnoreCase(callbackMode)
                || mode.getValue().equalsIgnoreCase(callbackMode);
    }

    /**
     * Sends the event to the host app only: the action is the event name (a PredictIO.*_EVENT
     * constant) and the segment or location is the extra under that same name.
     */
    public static void sendEventBroadcast(Context context, Parcelable data, String eventName) {
        Intent intent = new Intent(eventName);
        intent.setPackage(context.getPackageName());
        intent.putExtra(eventName, data);
        context.sendBroadcast(intent);
    }

    /**
     * A trip is submitted only with both its vacated and parked points.
     */
    public static boolean isTripValidForSubmission(TripDetails tripDetails) {
        return !(tripDetails.vacatedLat == 0 && tripDetails.vacatedLon == 0)
                && !(tripDetails.parkedLat == 0 && tripDetails.parkedLon == 0);
    }
}
