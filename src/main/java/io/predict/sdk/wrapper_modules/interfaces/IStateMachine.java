/*
 * Declares the contract a state machine implementation must fulfil: resetting, switching to an
 * integer-coded state with an alert flag, reacting to activity-recognition and location updates,
 * and stopping location updates.
 */
package io.predict.sdk.wrapper_modules.interfaces;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.DetectedActivity;

import io.predict.sdk.detection.services.PIOLocationServiceCallback;

public interface IStateMachine {
    public void reset();

    public void changeState(Context ctx, int newState, boolean alert);

    public void onActivityUpdated(Context ctx, DetectedActivity detectedActivity);

    public void onLocationChanged(Context context, PIOLocationServiceCallback callback, Location location, Handler disconnectionHandler, String requestType);

    public void disconnectLocationUpdates(Context ctx);
}
