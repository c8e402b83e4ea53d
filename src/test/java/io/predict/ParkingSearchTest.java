/*
 * Checks parking-search detection in ParkingProximity. fix() turns north/east meter offsets from a
 * fixed point into a GPS fix with a bearing and speed. score() feeds one fix a second straight
 * into locationChanged, while drive() feeds route fixes through the SDK's simulated location path
 * as the main looper advances. The tests cover the searching callback and its posted event,
 * limited to once per five minutes, and the metrics PBRecorder reports. They also cover which
 * fixes and turns count as hops, and how stops cancel points and old hops drop out.
 */
package io.predict;

import android.location.Location;

import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.detection.state_machine.StateMachine;
import io.predict.sdk.search.ParkingProximity;
import io.predict.testapp.parkybot.PBRecorder;
import io.predict.testapp.parkybot.SDKEventMetrics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ParkingSearchTest extends SdkTestCase {

    /** Around a 100 m block: {north m, east m, bearing}; from the 4th fix every second one turns 90 degrees. */
    static final double[][] BLOCK = {{100, 40, 100}, {100, 60, 100}, {100, 80, 100}, {100, 100, 190}, {50, 100, 190},
            {0, 100, 280}, {0, 50, 280}, {0, 0, 10}, {50, 0, 10}, {100, 0, 100}, {100, 50, 100}, {100, 100, 190}};

    static Location fix(double north, double east, double bearing, float speed) {
        // East offsets are divided by the cosine of the latitude, because a degree of longitude
        // spans fewer meters away from the equator.
        Location l = gpsFix(52.52 + north / 111320.0, 13.40 + east / (111320.0 * Math.cos(Math.toRadians(52.52))), 5);
        l.setBearing((float) bearing);
        l.setSpeed(speed);
        return l;
    }

    /** One second later, straight into the scorer. */
    static boolean score(double north, double east, double bearing, float speed) {
        // Advancing the clock before each fix puts consecutive fixes one second apart.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        return ParkingProximity.getInstance().locationChanged(fix(north, east, bearing, speed));
    }

    /** Feeds fixes from..to-1 of the route at 5 m/s as the phone reports them, one a second. */
    static List<Location> drive(double[][] route, int from, int to) {
        List<Location> fed = new ArrayList<>();
        for (int i = from; i < to; i++) {
            // Idling runs the main-looper work posted for that second before the next fix arrives.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            fed.add(simulateFix(fix(route[i][0], route[i][1], route[i][2], 5)));
        }
        return fed;
    }

    /** Parked but unconfirmed, the vehicle moves again: a SEARCH run starts and outlives the 60 s window. */
    void startSearchRun() throws Exception {
        enableSearch();
        // Forcing PARKED_UNCONFIRMED and then reporting in-vehicle activity three times is what
        // starts the SEARCH run.
        StateMachine.getInstance().changeState(app, StateMachine.PARKED_UNCONFIRMED, false);
        for (int i = 0; i < 3; i++) reportActivity(DetectedActivity.IN_VEHICLE);
        runStartedServices();
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(2));
    }

    @Test
    public void circlingTheBlockAfterMovingOnIsReportedAsSearchingOncePerFiveMinutes() throws Exception {
        startSearchRun();
        List<Location> lap = drive(BLOCK, 0, 12);
        // 4 hops score 88.3, the 5th back at the first corner 119.0 (> 100)
        assertEquals(1, heard("searchingInPerimeter").size());
        // The callback fires on the 12th fix, the one that pushes the score over 100.
        assertEquals(lap.get(11).getTime(), ((Location) heard("searchingInPerimeter").get(0)).getTime());
        assertEquals(119.0, ParkingProximity.getInstance().getCurrentSearchPoints(), 0.1);
        assertEquals("[/parkings/searching parking searching]", postedEvents("searching", 1).toString());

        // A second lap within five minutes crosses the threshold again but adds no callback.
        drive(BLOCK, 0, 12);
        assertEquals(1, heard("searchingInPerimeter").size());
        // After five idle minutes, the next lap reports searching a second time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        drive(BLOCK, 0, 12);
        assertEquals(2, heard("searchingInPerimeter").size());
        assertEquals(2, postedEvents("searching", 2).size());
    }

    @Test
    public void recordingReportsItsSearchMetricsOnceWhenParkedOrStopped() throws Exception {
        List<SDKEventMetrics> metrics = new ArrayList<>();
        PBRecorder recorder = PBRecorder.getInstance();
        recorder.setListener(metrics::add);
        startSearchRun();
        recorder.startRecording();
        List<Location> lap = drive(BLOCK, 0, 12);
        // after the search a new window and one more hop: the final search starts there
        List<Location> more = drive(new double[][]{{75, 100, 190}, {50, 100, 190}, {25, 100, 190}, {0, 100, 280}}, 0, 4);

        // Parking triggers one report, and the stopRecording call after it adds none.
        PredictIOCallbacks.getInstance().onVehicleParked(app);
        assertEquals(1, metrics.size());
        recorder.stopRecording();
        assertEquals(1, metrics.size());
        // The final search starts at the last extra fix, the 90 degree turn from 190 to 280.
        assertEquals(more.get(3).getTime(), metrics.get(0).finalSearchStartTime);
        assertEquals(lap.get(11).getTime(), metrics.get(0).peekTime);
        // One hop is worth 6.5 points, the same value asserted after a single hop in the stop
        // test.
        assertEquals(6.5, metrics.get(0).finalScore, 0.01);

        recorder.startRecording();
        // A recording with no fixes in between still reports once, with zero peek time and score.
        recorder.stopRecording();
        assertEquals(2, metrics.size());
        assertEquals(0, metrics.get(1).peekTime);
        assertEquals(0, metrics.get(1).finalScore, 0);
    }

    @Test
    public void onlyAccurateFixesWithABearingAndClearTurnsMakeHops() {
        ParkingProximity p = ParkingProximity.getInstance();
        p.reset();
        // Three straight fixes heading 100 set the baseline bearing before any turn.
        for (int i = 0; i < 3; i++) score(100, 20 * i, 100, 5);
        Location blurred = fix(100, 80, 190, 5);
        blurred.setAccuracy(31);
        p.locationChanged(blurred);
        // Neither the fix with accuracy 31 nor the one with bearing 0 makes a hop, although 0 is
        // 100 degrees off the baseline.
        p.locationChanged(fix(100, 80, 0, 5));
        assertEquals("0-0", ParkingProximity.HOPS_STOPS);
        // accuracy 30 is kept, but a turn of 70 is no hop; 71 is
        Location edge = fix(100, 80, 170, 5);
        edge.setAccuracy(30);
        p.locationChanged(edge);
        // 170 minus 100 is a 70 degree turn, too small for a hop.
        assertEquals("0 - 0", ParkingProximity.HOPS_STOPS);

        p.reset();
        for (int i = 0; i < 3; i++) score(100, 20 * i, 100, 5);
        // 171 minus 100 is 71 degrees, enough for one hop.
        score(100, 80, 171, 5);
        assertEquals("1 - 0", ParkingProximity.HOPS_STOPS);

        // gradual turns of 35, 30 and 30 add up past 90
        p.reset();
        for (int i = 0; i < 3; i++) score(100, 20 * i, 100, 5);
        score(100, 80, 135, 5);
        score(100, 100, 142, 5);
        assertEquals("0 - 0", ParkingProximity.HOPS_STOPS);
        score(100, 120, 156, 5);
        // The hop appears only at the third turning fix, once the turns have added up.
        assertEquals("1 - 0", ParkingProximity.HOPS_STOPS);

        // the same gradual turn across north: 35, 31 and 30
        p.reset();
        // Headings wrap at 360, so 340 to 15 is a 35 degree turn, not 325.
        for (int i = 0; i < 3; i++) score(100, 20 * i, 340, 5);
        score(100, 80, 15, 5);
        score(100, 100, 22, 5);
        assertEquals("0 - 0", ParkingProximity.HOPS_STOPS);
        score(100, 120, 36, 5);
        assertEquals("1 - 0", ParkingProximity.HOPS_STOPS);

        // 50 one way and 50 back cancel
        p.reset();
        for (int i = 0; i < 3; i++) score(100, 20 * i, 100, 5);
        score(100, 80, 150, 5);
        score(100, 100, 66, 5);
        // A turn one way followed by a turn back leaves no hop.
        assertEquals("0 - 0", ParkingProximity.HOPS_STOPS);
    }

    @Test
    public void stopsMustBeOutnumberedAndOldOrFarHopsAreForgotten() {
        ParkingProximity p = ParkingProximity.getInstance();
        for (int i = 0; i < 3; i++) score(100, 40 + 20 * i, 100, 5);
        score(100, 100, 190, 5);
        assertEquals(6.5, p.getCurrentSearchPoints(), 0.01);
        // slow (3.6 km/h) until the window averages under 5 km/h, 117 m from the first fix: a stop
        for (int i = 0; i < 3; i++) score(0, 100, 190, 1);
        assertTrue(p.getCurrentSearchPoints() > 0);
        score(0, 100, 190, 1);
        assertEquals("1 - 1", ParkingProximity.HOPS_STOPS);
        // The stop matches the single hop, and the points drop to 0.
        assertEquals(0, p.getCurrentSearchPoints(), 0);
        // still slow 110 m on: the same still period, no second stop
        score(0, -10, 190, 1);
        score(0, -10, 190, 5);
        assertFalse(score(0, -40, 280, 5));
        // Turning from 190 to 280 is a second hop, but returning false shows the score stays below
        // the searching threshold.
        assertEquals("2 - 1", ParkingProximity.HOPS_STOPS);
        assertTrue(ParkingProximity.DECISION, ParkingProximity.DECISION.startsWith("locs:3.5,"));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // Ten minutes later the earlier hops and stop are gone, and the turn to 10 counts as the
        // only hop.
        score(0, -60, 280, 5);
        score(0, -100, 10, 5);
        assertEquals("1 - 0", ParkingProximity.HOPS_STOPS);
        score(300, -100, 10, 5);
        score(700, -100, 100, 5);
        // Driving 300 m and then 700 m north, with a 90 degree turn at 700 m, leaves the count at
        // one.
        assertEquals("1 - 0", ParkingProximity.HOPS_STOPS);
    }
}
