/*
 * During a confirmed trip, treats on-foot or still activity as a sign the vehicle has stopped. It
 * asks for an ending-point fix, drops the device usage check, schedules park alarms and moves to
 * PARKED_UNCONFIRMED. When still, the park delay comes from a setting given in seconds, and a
 * parking-suspected alarm is added; when on foot, the delay is one minute.
 */
package io.predict.sdk.detection.state_machine;

import android.content.Context;

import com.google.android.gms.location.DetectedActivity;

import io.predict.sdk.common.Alarm;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.Store;
import io.predict.sdk.detection.Settings;
import io.predict.testapp.testapps.TestAppLog;

public class VacatedConfirmedState extends State {
    @Override
    public String getName() {
        return "VACATED_CONFIRMED";
    }


    @Override
    public void onActivityUpdated(StateMachine stateMachine, Context context, DetectedActivity activity) {
        boolean isUserOnFoot = (DetectedActivity.ON_FOOT == activity.getType());
        boolean isUserStill = (DetectedActivity.STILL == activity.getType());

        if (isUserOnFoot || isUserStill) {

            Log.write(isUserOnFoot?"Location Manager Stopped user on foot "
                    :"User is still");

            // The setting is in seconds and is scaled to milliseconds, so for example 120 gives
            // 120000.
            long delayMillis = Settings.getInstance(context).getLong("max_vehicle_stop_detection_delay", Settings.DEFAULT_MAX_VEHICLE_STOP_DETECTION_DELAY_SECS)*1000;

            getLocation(context, "ENDING_POINT");

            Alarm.removeDeviceUsageCheckAlarm(context);
            // The configured delay is kept so the check below can tell whether the on-foot
            // override replaced it.
            long longDelay = delayMillis;

            if (isUserOnFoot) {
                delayMillis = 1000 * 60;
            }

            Store store = Store.getInstance();
            if (isUserOnFoot && activity.getConfidence() > 59) {
                store.setOnFootHighConfidence(true);
            }

            // This holds when still, and also when on foot if the setting is exactly 60 seconds,
            // since both delays are then 60000.
            if (delayMillis == longDelay) {
                Alarm.setParkAlarm(context, Alarm.PARKING_SUSPECTED_DELAY, true);
            }
            Alarm.setParkAlarm(context, delayMillis, false);

            TestAppLog.sendLog("TENTATIVE_PARKED_DETECTED_USER_" + (isUserOnFoot ? "ON_FOOT." : "STILL."), TestAppLog.LOGGING_ACTIVITY_RECOGNITION);

            // Alert true has no effect here, because changeState fires the callback only for
            // VACATED_CONFIRMED.
            stateMachine.changeState(context, StateMachine.PARKED_UNCONFIRMED, true);
        }
    }
}
