package io.predict.sdk.detection.state_machine;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.DetectedActivity;

import io.predict.sdk.detection.services.PIOLocationService;
import io.predict.sdk.detection.services.PIOLocationServiceCallback;

/**
 * Base of the trip states. StateMachine forwards activity results, location fixes and the end of
 * a location window to its current state; by default a state ignores all of them.
 */
public abstract class State {

    public abstract String getName();

    public void onActivityUpdated(StateMachine stateMachine, Context context, DetectedActivity activity) {
    }

    public void disconnectLocationUpdates(Context context) {
    }

    /**
     * Called by StateMachine when the state is left and when it is entered.
     */
    protected void reset() {
    }

    /**
     * Starts PIOLocationService for the given request: STARTING_POINT, ENDING_POINT or SEARCH.
     */
    protected void getLocation(Context context, String requestType) {
        PIOLocationService.start(context, requestType);
    }

    /**
     * During a STARTING_POINT or ENDING_POINT window, a fix more accurate than
     * LOCATION_ACCURACY_TOLERANCE ends the window at once instead of waiting for the timed
     * disconnection. SEARCH runs have no window.
     */
    public void onLocationChanged(Context context, PIOLocationServiceCallback callback, Location location, Handler disconnectionHandler, String requestType) {
        if (PIOLocationService.STARTING_POINT.equals(requestType) || PIOLocationService.ENDING_POINT.equals(requestType)) {
            if (location.getAccuracy() < PIOLocationService.LOCATION_ACCURACY_TOLERANCE) {
                // The handler holds only the timed disconnection.
                disconnectionHandler.removeCallbacksAndMessages(null);
                callback.requestDisconnection();
            }
        }
    }

    /**
     * The STARTING_POINT window has closed with the departure accepted. In VACATED_UNCONFIRMED the
     * trip is confirmed, and the alert fires onVacatedParking. Elsewhere (IDLE) nothing is decided
     * and the location service is stopped.
     */
    protected void onDisconnectLocation(Context context) {
        if (this instanceof VacatedUnconfirmedState) {
            StateMachine.getInstance().changeState(context, StateMachine.VACATED_CONFIRMED, true);
        } else {
            PIOLocationService.stop(context);
        }
    }
}
