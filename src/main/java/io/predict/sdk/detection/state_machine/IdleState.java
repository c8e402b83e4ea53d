/*
 * Runs the idle step of trip detection: it waits for a vehicle or bicycle activity and then starts
 * a trip. Starting a trip resets the trip details in the callbacks, marks the store active and, if
 * enabled, schedules a device usage check. It then rebuilds parking zones from past parkings, asks
 * for a starting-point fix, back-dates the start time and starts transport mode prediction.
 * Finally it moves the machine to VACATED_UNCONFIRMED, or to VACATED_CONFIRMED when callbacks
 * without location are enabled; a fix that arrives while idle becomes the trip's start location.
 */
package io.predict.sdk.detection.state_machine;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.DetectedActivity;

import io.predict.PredictIO;
import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.Alarm;
import io.predict.sdk.common.LastParkingQueue;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.ParkingLocation;
import io.predict.sdk.common.ProbableTransport;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.models.PTTripState;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.parkingzones.Clustering;
import io.predict.sdk.detection.services.PIOLocationServiceCallback;
import io.predict.testapp.testapps.TestAppLog;

import java.util.Queue;

public class IdleState extends State {

    @Override
    public String getName() {
        return "IDLE";
    }

    @Override
    public void onActivityUpdated(StateMachine stateMachine, Context context, DetectedActivity activity) {
        Store store = Store.getInstance();
        Settings settings = Settings.getInstance(context);

        // Only vehicle and bicycle activity start a trip here; on foot, still and any other type
        // leave the machine idle.
        if (activity.getType() == DetectedActivity.IN_VEHICLE || activity.getType() == DetectedActivity.ON_BICYCLE) {
            int nextState = StateMachine.VACATED_UNCONFIRMED;

            PredictIOCallbacks.getInstance().resetTripDetails();

            store.clearActivityArray();
            store.setActive(true);

            if (settings.isDeviceOrientationCheckEnabled()) {
                Alarm.startDeviceUsageCheckAlarm(context);
            }

            // Zones are rebuilt before the trip moves on, so the clustered zones in the Store
            // reflect every parking saved up to now.
            updateZones(context);

            TestAppLog.sendLog("VACATED_DETECTED_BY_ACTIVITY_RECOGNITION.", TestAppLog.LOGGING_ACTIVITY_RECOGNITION);

            // The fix asked for here comes back through onLocationChanged below, which stores it
            // as the trip's start location.
            getLocation(context, "STARTING_POINT");

            // the trip start is set 40 seconds before the activity was detected
            store.setStartTime(System.currentTimeMillis() - 40000L);

            ProbableTransport.getInstance().start();
            PredictIOSdk.startTransportModePrediction(context, PTTripState.TripState.VACATED);

            // With alert true, entering VACATED_CONFIRMED makes changeState fire onVacatedParking
            // at once; for VACATED_UNCONFIRMED the alert flag has no effect.
            if (Settings.getInstance(context).callbackWithoutLocationEnabled()) {
                nextState = StateMachine.VACATED_CONFIRMED;
            }

            stateMachine.changeState(context, nextState, true);
        }
    }

    /**
     * Clusters every parking held in LastParkingQueue into zones and stores them; when
     * PredictIO.getInstance returns null, nothing is done and the zones already in the Store stay
     * as they were.
     */
    private void updateZones(Context context) {
        if (PredictIO.getInstance(context) != null) {
            Queue<ParkingLocation> parks = LastParkingQueue.getInstance(context).getAllParking();

            Store store = Store.getInstance();
            store.setZones(Clustering.clusterParkings(parks));
        }
    }


    @Override
    public void onLocationChanged(Context context, PIOLocationServiceCallback callback, Location location, Handler disconnectionHandler, String requestType) {
        // The base handling is inside the try, so if storing the start location throws, the
        // exception is logged and the base call is skipped.
        try {
            Store store = Store.getInstance();
            //we have started from an activity thus location found would be starting point
            store.setStartLocation(location);
            super.onLocationChanged(context, callback, location, disconnectionHandler, requestType);
        } catch (Exception exception) {
            Log.write(exception);
        }
    }

    /**
     * No check is done while idle; disconnecting goes straight to the shared onDisconnectLocation
     * handling.
     */
    @Override
    public void disconnectLocationUpdates(Context context) {
        onDisconnectLocation(context);
    }
}
