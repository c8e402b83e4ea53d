package io.predict.trip;

import android.os.Looper;

import com.google.android.gms.location.DetectedActivity;

import java.time.Duration;

import io.predict.SdkTestCase;
import io.predict.sdk.common.Store;
import io.predict.sdk.detection.state_machine.StateMachine;

import static org.robolectric.Shadows.shadowOf;

/** Drives a trip as the phone would. */
abstract class TripTestCase extends SdkTestCase {

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void activity(int type) {
        Store.getInstance(); // as PIOUtilService does before the state machine: a first Store resets it
        StateMachine.getInstance().onActivityUpdated(app, new DetectedActivity(type, 90));
    }

    /** One GPS fix, as the phone delivers it to the location requests of running services. */
    protected void fix(double lat, double lon) {
        simulateFix(gpsFix(lat, lon, 10));
        idleFor(1000);
    }

    /** Trip start by activity, its start fix, then the location window closing: departed. */
    protected void depart(double lat, double lon) throws Exception {
        activity(DetectedActivity.IN_VEHICLE);
        runStartedServices();
        fix(lat, lon);
        idleFor(60_000);
    }

    /** The user is still: the end fix, then the park alarm fires. */
    protected void arrive(double lat, double lon) throws Exception {
        activity(DetectedActivity.STILL);
        runStartedServices();
        fix(lat, lon);
        fireAlarm("mobi.parktag.sdk.ACTION_PARKING_CONFIRMED");
    }
}
