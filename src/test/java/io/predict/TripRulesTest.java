/*
 * Tests the rules under trip detection directly rather than through broadcasts. These rules are
 * the consecutive-reading activity buffer in Store, low-confidence UNKNOWN results, the vacated
 * decision from a STARTING_POINT window, TripResult validity limits and heading lookup in
 * RealmManager. The helpers build the inputs: at places a location some metres north, window
 * resets the Store and feeds locations to the StateMachine, and trip resets the Store and fills it
 * with times, end points and device-usage counts. Each case resets the shared singletons before
 * reuse because they outlive single calls.
 */
package io.predict;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;

import java.util.List;

import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.common.RealmManager;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.TransportModeStore;
import io.predict.sdk.common.models.TripResult;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOLocationService;
import io.predict.sdk.detection.services.PIOUtilService;
import io.predict.sdk.detection.state_machine.StateMachine;

import static android.os.Looper.getMainLooper;
import static com.google.android.gms.location.DetectedActivity.IN_VEHICLE;
import static com.google.android.gms.location.DetectedActivity.ON_FOOT;
import static com.google.android.gms.location.DetectedActivity.STILL;
import static com.google.android.gms.location.DetectedActivity.TILTING;
import static com.google.android.gms.location.DetectedActivity.UNKNOWN;
import static org.junit.Assert.assertEquals;

/** The rules trip detection rests on: the activity buffer, the vacated decision, trip validity. */
public class TripRulesTest extends SdkTestCase {

    /**
     * 111 195 m per degree of latitude turns metres north into degrees; the longitude stays fixed.
     */
    private static final double LAT = 52.52, LON = 13.40, METRES_PER_DEGREE = 111195;

    /**
     * Counts calls of the disconnect callback that window passes in; it is reset at the start of
     * each window.
     */
    private int disconnections;

    private Location at(double metresNorth, double accuracy, double speed) {
        Location location = new Location("gps");
        // For example, 120 m north adds 120 / 111195, about 0.00108 degree, to LAT.
        location.setLatitude(LAT + metresNorth / METRES_PER_DEGREE);
        location.setLongitude(LON);
        location.setAccuracy((float) accuracy);
        location.setSpeed((float) speed);
        return location;
    }

    private int add(int type) {
        // addActivity returns -1 until enough readings agree and the agreed type after that, as
        // the assertions below trace.
        return Store.getInstance().addActivity(app, new DetectedActivity(type, 90));
    }

    @Test
    public void activityBufferPassesOnATypeOnlyWhenItsLastReadingsAgree() {
        assertEquals(-1, add(STILL));
        assertEquals(-1, add(STILL));
        // The third STILL in a row is passed on, together with its confidence of 90.
        assertEquals(STILL, add(STILL));
        assertEquals(90, Store.getInstance().getActivityConfidence(app));
        // TILTING returns -1 but does not break the run: the next STILL is passed on at once.
        assertEquals(-1, add(TILTING));
        assertEquals(STILL, add(STILL));
        // A change of type needs three fresh IN_VEHICLE readings, and a single STILL after them
        // returns -1 again.
        assertEquals(-1, add(IN_VEHICLE));
        assertEquals(-1, add(IN_VEHICLE));
        assertEquals(IN_VEHICLE, add(IN_VEHICLE));
        assertEquals(-1, add(STILL));

        Store.getInstance().clearActivityArray();
        // Once the buffer is cleared and this setting is 2, two agreeing readings are enough.
        Settings.getInstance(app).setInt("number_of_consecutive_activity_readings_for_detection", 2);
        assertEquals(-1, add(ON_FOOT));
        assertEquals(ON_FOOT, add(ON_FOOT));
    }

    private void recognised(int first, int firstConfidence, int second) throws Exception {
        ActivityRecognitionResult result = new ActivityRecognitionResult(List.of(
                new DetectedActivity(first, firstConfidence), new DetectedActivity(second, 20)), 0);
        runService(new Intent(app, PIOUtilService.class).setAction(PIOUtilService.ACTION_ACTIVITY_RECOGNITION)
                .putExtra(ActivityRecognitionResult.class.getName(), result));
    }

    @Test
    public void unsureUnknownResultCountsAsTheSecondActivity() throws Exception {
        // UNKNOWN at 40 keeps the machine in IDLE. At 39 the results count as the second activity,
        // IN_VEHICLE, and start a trip, so the limit lies between 39 and 40.
        for (int i = 0; i < 3; i++) recognised(UNKNOWN, 40, IN_VEHICLE);
        assertEquals("IDLE", StateMachine.getInstance().getCurrentStateName());
        for (int i = 0; i < 3; i++) recognised(UNKNOWN, 39, IN_VEHICLE);
        assertEquals("VACATED_UNCONFIRMED", StateMachine.getInstance().getCurrentStateName());
    }

    /** Runs one STARTING_POINT window of fixes {metres north, accuracy, speed} and its end. */
    private String window(double[]... fixes) {
        Store.getInstance().reset(app, "next window");
        StateMachine machine = StateMachine.getInstance();
        // Each window starts from an emptied Store with the machine forced into
        // VACATED_UNCONFIRMED.
        machine.changeState(app, StateMachine.VACATED_UNCONFIRMED, false);
        disconnections = 0;
        Handler handler = new Handler(getMainLooper());
        for (double[] fix : fixes) {
            // The callback counts disconnections; every location is handled as a STARTING_POINT
            // update on the main looper.
            machine.onLocationChanged(app, () -> disconnections++, at(fix[0], fix[1], fix[2]), handler,
                    PIOLocationService.STARTING_POINT);
        }
        // Ending the updates closes the window so that the vacated decision is made and read back.
        machine.disconnectLocationUpdates(app);
        return StateMachine.getInstance().getCurrentStateName();
    }

    private static double[][] still(int count, double speed) {
        double[][] fixes = new double[count][];
        // Every location sits at the start point with 10 m accuracy and the given speed.
        for (int i = 0; i < count; i++) fixes[i] = new double[]{0, 10, speed};
        return fixes;
    }

    @Test
    public void vacatedDecisionAcceptsFewFixesOrSpeedOrDistance() {
        // Five still locations confirm the departure and six do not, so only a short window passes
        // with no motion.
        assertEquals("VACATED_CONFIRMED", window(still(5, 0)));
        assertEquals("IDLE", window(still(6, 0)));
        // With six locations, speed 1.5 m/s still gives IDLE and 1.6 m/s confirms, which puts the
        // speed limit between them.
        assertEquals("IDLE", window(still(6, 1.5)));
        assertEquals("VACATED_CONFIRMED", window(still(6, 1.6)));

        double[] start = {0, 20, 0}, near = {90, 20, 0};
        // Locations 90 m away never confirm. One location 120 m away confirms, even when later
        // ones return to the start.
        assertEquals("IDLE", window(start, near, near, near, near, near));
        assertEquals("VACATED_CONFIRMED", window(start, near, new double[]{120, 20, 0}, near, start, start));
        assertEquals(0, disconnections);

        double[] farButVague = {300, 40, 5};
        // Locations 300 m away at 5 m/s, but with 40 m accuracy, leave the window IDLE, so these
        // locations count for neither distance nor speed.
        assertEquals("IDLE", window(new double[]{0, 10, 0}, farButVague, farButVague, farButVague, farButVague, farButVague));
        assertEquals(0, disconnections);
        // A second location 120 m away ends the window early and calls the disconnect callback
        // once; none of the earlier windows called it.
        window(new double[]{0, 10, 0}, new double[]{120, 20, 0});
        assertEquals(1, disconnections);
    }

    private TripResult.Result trip(long millis, double metres, int usedOf100, boolean eligible) {
        Store store = Store.getInstance();
        store.reset(app, "next trip");
        // The Store is read again after reset, so the values go to the instance getInstance
        // returns now.
        store = Store.getInstance();
        store.setStartTime(1_000_000);
        store.setEndTime(1_000_000 + millis);
        store.setStartLocation(at(0, 10, 0));
        store.setEndLocation(at(metres, 10, 0));
        // Out of 100 usage checks, usedOf100 are counted as usage, so the argument is the usage
        // percentage.
        for (int i = 0; i < 100; i++) {
            store.increaseUserDeviceUsageTotal();
            if (i < usedOf100) store.increaseUserDeviceUsageCount();
        }
        return TripResult.isValidTrip(app, store, PredictIOCallbacks.getInstance(), eligible);
    }

    @Test
    public void tripResultRejectsShortSlowUsedOrNonCarTripsAtTheirBoundaries() {
        // The limits are 300 000 ms (five minutes), 200 m between 199 and 201, and 30 % usage,
        // where 31 fails. When several rules fail, the time rule is reported.
        assertEquals(TripResult.Result.VALID_TRIP, trip(300_000, 201, 30, false));
        assertEquals(TripResult.Result.LESS_TIME_TRAVELLED, trip(299_999, 201, 30, false));
        assertEquals(TripResult.Result.LESS_DISTANCE_COVERED, trip(300_000, 199, 30, false));
        assertEquals(TripResult.Result.DEVICE_USAGE_EXCEEDED, trip(300_000, 201, 31, false));
        assertEquals(TripResult.Result.LESS_TIME_TRAVELLED, trip(299_999, 199, 31, false));

        trip(0, 0, 0, false);
        // A zero trip with the NON_CAR mode gives STMP_PRE_POST_VACATED_MODE when not eligible.
        // With eligible true it falls through to LESS_TIME_TRAVELLED.
        Store.getInstance().setTransportMode(TransportModeStore.NON_CAR);
        assertEquals(TripResult.Result.STMP_PRE_POST_VACATED_MODE,
                TripResult.isValidTrip(app, Store.getInstance(), PredictIOCallbacks.getInstance(), false));
        assertEquals(TripResult.Result.LESS_TIME_TRAVELLED,
                TripResult.isValidTrip(app, Store.getInstance(), PredictIOCallbacks.getInstance(), true));

        Settings.getInstance(app).setCallbackWithoutLocation(true);
        // With callbacks allowed without location, a five-minute trip is VALID_TRIP even at 0 m
        // and 100 % usage.
        assertEquals(TripResult.Result.VALID_TRIP, trip(300_000, 0, 100, false));
    }

    @Test
    public void headingOfAStoredFixIsTheBearingFromTheFixStoredBeforeIt() {
        PredictIO.getInstance(app);
        Location first = at(0, 5, 10), second = at(300, 5, 10);
        // The second location is 300 m north, 0.004 degree east and 30 s after the first.
        second.setLongitude(LON + 0.004);
        second.setTime(first.getTime() + 30_000);
        RealmManager.addLocation(first);
        RealmManager.addLocation(second);

        // The stored second location's heading equals the bearing from the location stored before
        // it.
        assertEquals(first.bearingTo(second), RealmManager.getLocationHeading(second), 0.01);
        Location unknown = at(900, 5, 10);
        unknown.setBearing(123);
        // A location that was never stored keeps its own bearing of 123.
        assertEquals(123, RealmManager.getLocationHeading(unknown), 0);
    }
}
