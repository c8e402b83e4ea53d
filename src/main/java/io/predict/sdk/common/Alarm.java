/*
 * Schedules and cancels AlarmManager alarms that start PIOComService or PIOUtilService with a
 * fixed action string. Each alarm kind has a private builder that makes its PendingIntent from the
 * same action and request code every time, so the remove method rebuilds a matching token and
 * cancel() hits the alarm that was set. One-shot alarms go through setAlarm, which picks the most
 * exact API the OS level offers. Repeating alarms use setRepeating. The park alarm also records
 * its state in Store and can chain a stationary alarm after it.
 */
package io.predict.sdk.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOComService;
import io.predict.sdk.detection.services.PIOUtilService;

public class Alarm {

    // constants of reminders

    public static final long AUTH_INTERVAL = 1000 * 60 * 60 * 12 ;// 12hrs
    public static final long AUTH_DELAY = 1000 * 60 * 2 ;// 2min

    public static final long SONY_STAMINA_CHECK_DELAY = 5 * 60 * 1000; //5 mins

    public static final long STMP_CALL_WAIT_TIME = 2 * 60 * 1000 ; //2 mins
    public static final long PARKING_SUSPECTED_DELAY = 4 * 60 * 1000; //4 minutes

    public static final long USER_DEVICE_USAGE_CHECK_INTERVAL = 30 * 1000 ; //30 seconds

    /**
     * Request code 2 keeps this token apart from the license-check token, which also targets
     * PIOComService but uses code 1. FLAG_UPDATE_CURRENT reuses any live matching PendingIntent
     * instead of creating a second one.
     */
    private static PendingIntent getBatteryTransmitIntent(Context context){
        Intent reminderIntent = new Intent(context, PIOComService.class);
		reminderIntent.setAction("mobi.parktag.sdk.ACTION_TRANSMIT_BATTERY_STATUS.");
        return PendingIntent.getService(context, 2, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The first run fires right away, then repeats every intervalInSecs seconds; the argument is
     * scaled to milliseconds, so 300 becomes 300,000. Setting again with an equal PendingIntent
     * replaces the earlier alarm. Failures are printed and swallowed.
     */
    public static void scheduleBatteryTransmitAlarm(Context context, long intervalInSecs){
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), intervalInSecs * 1000, getBatteryTransmitIntent(context));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void removeBatteryTransmitScheduler(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(getBatteryTransmitIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * alarmTime is wall-clock epoch milliseconds, and RTC_WAKEUP wakes the device. API 23+ uses
     * setExactAndAllowWhileIdle so the alarm can fire in Doze. API 19–22 uses setExact, because
     * plain set is inexact from 19 on. Older releases use set, which is exact there.
     */
    private static void setAlarm(Context context, long alarmTime, PendingIntent pendingIntent){
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(android.os.Build.VERSION.SDK_INT>=23)
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        else if (android.os.Build.VERSION.SDK_INT >= 19)
            am.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        else
            am.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
    }

    /**
     * The suspected and confirmed variants use different request codes, so both can be pending at
     * once. Only the confirmed one is recorded in Store with its fire time. The stationary alarm,
     * when the server setting allows it, is chained to either kind.
     */
    public static void setParkAlarm(Context context, long delay, boolean parkingSuspected) {
        long time = System.currentTimeMillis() + delay;
        setAlarm(context, time, parkingSuspected ? getParkIntent(context, true) : getParkIntent(context, false));
        if (!parkingSuspected)
            Store.getInstance().setParkAlarmStatus(true, time);

        if(Settings.getInstance(context).isBeingStationaryAfterArrivalDetectionEnabledOnServer())
            setStationaryAlarm(context, time);
    }

    /**
     * The stationary alarm fires DEFAULT_STATIONARY_CALLBACK_DELAY_MILLIS after the park alarm's
     * absolute time, not after the current time.
     */
    public static void setStationaryAlarm(Context context, long parkAlarmTime){
        long time = Settings.DEFAULT_STATIONARY_CALLBACK_DELAY_MILLIS + parkAlarmTime;
        setAlarm(context, time, getStationaryIntent(context));
    }

    private static PendingIntent getParkIntent(Context context, boolean parkingSuspected) {
        Intent parkIntent = new Intent(context, PIOUtilService.class);
        if(parkingSuspected){
            parkIntent.setAction("mobi.parktag.sdk.ACTION_PARKING_SUSPECTED_CONFIRMED");
            return PendingIntent.getService(context, PIOUtilService.REQUEST_CODE_PARKING_SUSPECTED_CONFIRMED, parkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        parkIntent.setAction("mobi.parktag.sdk.ACTION_PARKING_CONFIRMED");
        return PendingIntent.getService(context, PIOUtilService.REQUEST_CODE_PARKING_CONFIRMED, parkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    private static PendingIntent getStationaryIntent(Context context) {
        Intent stationaryIntent = new Intent(context, PIOUtilService.class);
        stationaryIntent.setAction("mobi.parktag.sdk.ACTION_STATIONARY_CONFIRMED");
        return PendingIntent.getService(context, PIOUtilService.REQUEST_CODE_STATIONARY_CONFIRMED, stationaryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * One call clears every alarm that setParkAlarm can create: confirmed, suspected and
     * stationary. It also resets the stored park status to (false, 0).
     */
    public static void removeParkAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getParkIntent(context, false));

        Store.getInstance().setParkAlarmStatus(false, 0);
        //also remove parking suspected
        removeParkSuspectedAlarm(context);
        removeStationaryAlarm(context);
    }
    public static void removeParkSuspectedAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getParkIntent(context, true));
    }
    public static void removeStationaryAlarm(Context context){
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getStationaryIntent(context));
    }

    /**
     * Request code 1 separates this token from the battery-transmit token on the same service.
     */
    private static PendingIntent getDailyKeyAuthIntent(Context context){
        Intent reminderIntent = new Intent(context, PIOComService.class);
		reminderIntent.setAction("mobi.parktag.sdk.ACTION_LICENSE_CHECK.");
        return PendingIntent.getService(context, 1, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The first run is at now + initialDelay, then every repeatDelay ms. Passing AUTH_DELAY and
     * AUTH_INTERVAL gives a first run 120,000 ms from now, then one every 43,200,000 ms.
     */
    public static void scheduleDailyKeyAuth(Context context, long initialDelay, long repeatDelay){
       try {
		   AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		   alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + initialDelay,
					repeatDelay , getDailyKeyAuthIntent(context));
		}catch (Exception e){
        	e.printStackTrace();
		}
    }

    public static void removeDailyKeyAuthScheduler(Context context) {
        try{
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(getDailyKeyAuthIntent(context));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The first check comes 5,000 ms from now. On API 19+ setRepeating is inexact, so the 30 s
     * period is approximate. Unlike the other schedulers, this method has no try/catch, so
     * exceptions reach the caller.
     */
    public static void startDeviceUsageCheckAlarm(Context context){
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long time = System.currentTimeMillis() + 5*1000;
        am.setRepeating(AlarmManager.RTC_WAKEUP, time, USER_DEVICE_USAGE_CHECK_INTERVAL, //currently 30 sec interval
                getUserDeviceUsageIntent(context));
    }

    private static PendingIntent getUserDeviceUsageIntent(Context context){
        Intent intent = new Intent(context, PIOUtilService.class);
        intent.setAction("mobi.parktag.sdk.ACTION_USER_DEVICE_USAGE_CHECK");
        return PendingIntent.getService(context, PIOUtilService.REQUEST_CODE_USER_DEVICE_USAGE, intent,PendingIntent.FLAG_UPDATE_CURRENT );
    }

    public static void removeDeviceUsageCheckAlarm(Context context){
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getUserDeviceUsageIntent(context));
    }

    /**
     * This is an exact one-shot alarm, and its absolute fire time is saved in Store. If setAlarm
     * throws, Store is left unchanged.
     */
    public static void scheduleSonyStaminaCheckAlarm(Context context, long delay){
        try{
            long time = System.currentTimeMillis() + delay;
            setAlarm(context, time, getSonyStaminaCheckIntent(context));
            Store.getInstance().setSonyStaminaCheckTime(time);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static PendingIntent getSonyStaminaCheckIntent(Context context){
        Intent intent = new Intent(context, PIOUtilService.class);
        intent.setAction("mobi.parktag.sdk.SONY_STAMINA_CHECK");
        return PendingIntent.getService(context, PIOUtilService.REQUEST_CODE_STAMINA_CHECK, intent,PendingIntent.FLAG_UPDATE_CURRENT );
    }

    public static void removeSonyStaminaCheckAlarm(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(getSonyStaminaCheckIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is an exact one-shot alarm at now + delay. Nothing is recorded in Store, and a new call
     * replaces any pending one.
     */
    public static void scheduleTripRecorderPauseAlarm(Context context, long delay){
        try{
            long time = System.currentTimeMillis() + delay;
            setAlarm(context, time, getTripRecorderPauseIntent(context));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    private static PendingIntent getTripRecorderPauseIntent(Context context){
        Intent intent = new Intent(context, PIOUtilService.class);
        intent.setAction("mobi.parktag.sdk.ACTION_TRIP_RECORDER_PAUSE");
        return PendingIntent.getService(context, PIOUtilService.REQUEST_CODE_TRIP_RECORDER_PAUSE, intent,PendingIntent.FLAG_UPDATE_CURRENT );
    }
    public static void removeTripRecorderPauseAlarm(Context context) {
        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(getTripRecorderPauseIntent(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
