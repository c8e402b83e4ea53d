/*
 * Handles the state in which a stop is suspected and a park alarm is pending. Vehicle or bicycle
 * activity means driving has resumed: the park alarm is dropped, the device usage check is
 * restarted if enabled, a search fix may be requested, and the machine returns to
 * VACATED_CONFIRMED without an alert. On-foot activity records whether confidence is high and,
 * unless the park alarm is already short, replaces pending alarms with a one-minute park alarm. A
 * location update can shorten the park alarm further once on-foot confidence is high and the end
 * fix is accurate enough.
 */
package io.predict.sdk.detection.state_machine;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.DetectedActivity;

import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.Alarm;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.Store;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOLocationService;
import io.predict.sdk.detection.services.PIOLocationServiceCallback;
import io.predict.testapp.testapps.TestAppLog;

public class ParkedUnconfirmedState extends State {
    @Override
    public String getName() {
        return "PARKED_UNCONFIRMED";
    }


    @Override
    public void onActivityUpdated(StateMachine stateMachine, Context context, DetectedActivity activity) {
        Store store = Store.getInstance();

        if (activity.getType() == DetectedActivity.IN_VEHICLE || activity.getType() == DetectedActivity.ON_BICYCLE) {
            //restart the device usage check
            Settings settings = Settings.getInstance(context);
            if (settings.isDeviceOrientationCheckEnabled()) {
                Alarm.startDeviceUsageCheckAlarm(context);
            }

            // The park alarm set when this state was entered is removed because the vehicle is
            // moving again.
            Alarm.removeParkAlarm(context);

            Log.write("VEHICLE_STARTED_AGAIN isSearchOn " + PredictIOSdk.isSearchEnabled(context)
                    + " ParktagLocationManager active " + PIOLocationService.ACTIVE);
            // A search fix is requested only when search is enabled and the location service is
            // not already active, so no second request is started.
            if (PredictIOSdk.isSearchEnabled(context) && !PIOLocationService.ACTIVE) {
                getLocation(context, "SEARCH");
            }

            store.setOnFootHighConfidence(false);
            // Alert false means onVacatedParking is not fired again, since the trip is treated as
            // continuing.
            stateMachine.changeState(context, StateMachine.VACATED_CONFIRMED, false);
        } else if (activity.getType() == DetectedActivity.ON_FOOT) {
            // Confidence of 60 or more counts as high; 59 does not.
            if (activity.getConfidence() > 59) {
                store.setOnFootHighConfidence(true);
            }

            // When the store reports the park alarm as short, the pending alarms are left
            // untouched; otherwise the suspected-park and device usage alarms are dropped and a
            // park alarm 60000 ms out replaces them.
            if (!store.isParkAlarmShort()) {
                Alarm.removeParkSuspectedAlarm(context);
                Alarm.removeDeviceUsageCheckAlarm(context);
                Alarm.setParkAlarm(context, 1000 * 60, false);//60000 millisec is 1minute


                TestAppLog.sendLog("TENTATIVE_PARKED_DETECTED_DEVICE_STILL_THAN_USER_ON_FOOT.", TestAppLog.LOGGING_ACTIVITY_RECOGNITION);
            }
        }
    }

    @Override
    public void onLocationChanged(Context context, PIOLocationServiceCallback callback, Location
            location, Handler disconnectionHandler, String requestType) {
        try {
            Store store = Store.getInstance();
            // The end location comes from the location service's last fix, not from the location
            // passed in.
            store.setEndLocation(PIOLocationService.getLastLocation());
            // All three must hold: high on-foot confidence, an end location present, and an
            // accuracy radius below the tolerance (a smaller value means a tighter fix).
            if (store.isOnFootHighConfidence() && store.isEndLocationAvailable() && store
                    .getEndLocation().getAccuracy() < PIOLocationService.LOCATION_ACCURACY_TOLERANCE) {

                Alarm.removeParkSuspectedAlarm(context);
                Alarm.removeDeviceUsageCheckAlarm(context);
                // A delay of 1, against the 60000 used for one minute above, makes the park alarm
                // due almost at once.
                Alarm.setParkAlarm(context, 1, false);


                Log.write("STATE_PARKED_UNCONFIRMED User on foot" + " OnFootHighConfidence=" +
                        store.isOnFootHighConfidence());

            }

        } catch (Exception exception) {
            Log.write(exception);
        }

        // The base call sits outside the try, so it still runs when the store update throws.
        super.onLocationChanged(context, callback, location, disconnectionHandler, requestType);

    }
}
