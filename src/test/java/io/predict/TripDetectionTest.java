/*
 * Drives whole trips through the SDK's services the way the phone reports them:
 * activity-recognition results, GPS locations, cell and geofence changes, and fired alarms. It
 * then checks listener callbacks, broadcasts, posted backend events and stored state.
 * recordCallbacks runs before each test and appends callback names to calls, so expected sequences
 * are compared as whole lists. depart and driveAndStop combine the helpers in the order the state
 * machine needs: three activity results, running the services they started, then locations spaced
 * one looper-second apart.
 */
package io.predict;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import io.predict.sdk.common.LastParkingQueue;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.models.FamiliarVisit;
import io.predict.sdk.common.models.FamiliarVisits;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOMainService;
import io.predict.sdk.detection.services.PIOUtilService;
import io.predict.sdk.detection.state_machine.StateMachine;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8-12: a trip as the phone reports it, from the activity results to the arrival alarms. */
public class TripDetectionTest extends SdkTestCase {

    /**
     * END_LAT lies 0.01 degree, about 1.1 km, north of LAT, so the arrival point is far from the
     * departure point.
     */
    private static final double LAT = 52.52, LON = 13.40, END_LAT = 52.53;

    /**
     * Callback names in the order they arrive; the stationary callback also appends its flag, as
     * in "stationary true".
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void recordCallbacks() {
        PredictIO.getInstance(app).setListener(new PredictIOListener() {
            public void departed(PIOTripSegment s) { calls.add("departed"); }
            public void canceledDeparture(PIOTripSegment s) { calls.add("canceledDeparture"); }
            public void suspectedArrival(PIOTripSegment s) { calls.add("suspectedArrival"); }
            public void arrived(PIOTripSegment s) { calls.add("arrived"); }
            // Callbacks that no test here checks record nothing, so calls holds only the sequences
            // the tests assert.
            public void detectedTransportationMode(PIOTripSegment s) { }
            public void beingStationaryAfterArrival(PIOTripSegment s) { calls.add("stationary " + s.stationaryAfterArrival); }
            public void traveledByAirplane(PIOTripSegment s) { }
            public void searchingInPerimeter(Location l) { }
            public void didUpdateLocation(Location l) { }
        });
    }

    private void activities(int type) throws Exception {
        // Three reports, the number of agreeing readings the activity buffer needs by default, as
        // TripRulesTest shows.
        for (int i = 0; i < 3; i++) reportActivity(type);
    }

    private void fix(double lat, float accuracy, float speed) {
        Location location = gpsFix(lat, LON, accuracy);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis()); // the wall clock: test code isn't instrumented
        simulateFix(location);
        // One second of main-looper time after each location lets it be processed before the next
        // one arrives.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** IN_VEHICLE x3, then a STARTING_POINT window whose second fix is 167 m from the first. */
    private void depart() throws Exception {
        activities(DetectedActivity.IN_VEHICLE);
        // The services started by the activity results are run before the first location is
        // simulated.
        runStartedServices();
        // Both departure locations move at 8 m/s with 10 m accuracy.
        fix(LAT, 10, 8);
        fix(LAT + 0.0015, 10, 8);
    }

    /** Drives for the given minutes, then STILL x3 and an ENDING_POINT fix at END_LAT. */
    private void driveAndStop(int minutes) throws Exception {
        depart();
        // The drive time is looper time. Six minutes passes the five-minute minimum that
        // TripRulesTest shows, and two minutes does not.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        activities(DetectedActivity.STILL);
        runStartedServices();
        // Speed 0 with 8 m accuracy marks the ending point at END_LAT.
        fix(END_LAT, 8, 0);
    }

    private List<String> registeredActions() {
        List<String> actions = new ArrayList<>();
        // The actions come from the intents saved by the shadow PendingIntents that are registered
        // with the activity recognition API.
        for (PendingIntent registered : ActivityRecognition.ActivityRecognitionApi.getRegisteredIntents().keySet()) {
            actions.add(shadowOf(registered).getSavedIntent().getAction());
        }
        return actions;
    }

    @Test
    public void threeInVehicleResultsAndAFixFarAwayReportDeparted() throws Exception {
        reportActivity(DetectedActivity.IN_VEHICLE);
        reportActivity(DetectedActivity.IN_VEHICLE);
        // Two IN_VEHICLE results are one short of the three needed, so no service has been started
        // yet.
        assertNull(shadowOf(app).peekNextStartedService());
        depart();

        assertEquals(List.of("departed"), calls);
        assertEquals("VACATED_CONFIRMED", StateMachine.getInstance().getCurrentStateName());
        int broadcasts = 0;
        // Exactly one DEPARTED_EVENT broadcast is expected, and it must carry a PIOTripSegment
        // extra.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (PredictIO.DEPARTED_EVENT.equals(intent.getAction())) {
                assertNotNull(intent.getParcelableExtra(PredictIO.DEPARTED_EVENT, PIOTripSegment.class));
                broadcasts++;
            }
        }
        assertEquals(1, broadcasts);
        BackendServer.Event vacated = postedEvents("vacated", 1).get(0);
        assertEquals("/parkings/vacated", vacated.path);
        // The vacated latitude is the first departure location's, LAT, not the later one; the body
        // is passed as the failure message.
        assertTrue(vacated.body, vacated.body.contains("\"vacated_latitude\":\"" + LAT + "\""));
    }

    @Test
    public void startingWindowOfFixesThatStayCloseEndsTheTripWithoutDeparted() throws Exception {
        activities(DetectedActivity.IN_VEHICLE);
        runStartedServices();
        // Six locations 0.0001 degree, about 11 m, apart at 1 m/s never get far from the start, so
        // the state stays VACATED_UNCONFIRMED.
        for (int i = 0; i < 6; i++) fix(LAT + i * 0.0001, 10, 1);
        assertEquals("VACATED_UNCONFIRMED", StateMachine.getInstance().getCurrentStateName());
        // Sixty seconds on, the starting window has ended: the state is back to IDLE, the Store is
        // inactive and no callback was made.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));

        assertEquals("IDLE", StateMachine.getInstance().getCurrentStateName());
        assertFalse(Store.getInstance().isActive());
        assertEquals(List.of(), calls);
    }

    @Test
    public void cellChangeStartsTheTripAndActivityRecognition() throws Exception {
        Settings.getInstance(app).setAutoDetection(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The main service is run directly, so its TelephonyManager is the one whose shadow is
        // changed below.
        Service main = runService(new Intent(app, PIOMainService.class));
        ShadowTelephonyManager phone = shadowOf(main.getSystemService(TelephonyManager.class));
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(100, 1);
        phone.setCellLocation(cell);
        // The first cell seen does not start a trip or register activity recognition.
        assertFalse(Store.getInstance().isActive());
        assertEquals(List.of(), registeredActions());

        cell = new GsmCellLocation();
        cell.setLacAndCid(100, 2);
        phone.setCellLocation(cell);
        // Another cell id under the same area code activates the Store and registers the
        // activity-recognition intent.
        assertTrue(Store.getInstance().isActive());
        assertEquals(List.of(PIOUtilService.ACTION_ACTIVITY_RECOGNITION), registeredActions());
    }

    @Test
    public void geofenceExitStartsTheTripAndActivityRecognition() throws Exception {
        Intent intent = new Intent(app, PIOUtilService.class).setAction(PIOUtilService.ACTION_GEOFENCE);
        // The first event is sent on a copy, so the base intent stays free of extras until the
        // second call.
        runService(new Intent(intent).putExtra(GeofencingEvent.class.getName(),
                new GeofencingEvent(1000, Geofence.GEOFENCE_TRANSITION_EXIT, List.of(new Geofence("p")))));
        // The two events differ only in their first argument, 1000 here and -1 below. Only the -1
        // event starts a trip.
        assertFalse(Store.getInstance().isActive());
        assertEquals(List.of(), registeredActions());

        runService(intent.putExtra(GeofencingEvent.class.getName(),
                new GeofencingEvent(-1, Geofence.GEOFENCE_TRANSITION_EXIT, List.of(new Geofence("p")))));
        assertTrue(Store.getInstance().isActive());
        assertEquals(List.of(PIOUtilService.ACTION_ACTIVITY_RECOGNITION), registeredActions());
    }

    @Test
    public void parkAlarmAfterAValidTripReportsArrived() throws Exception {
        driveAndStop(6);
        // Before the alarm, the stop has left the trip PARKED_UNCONFIRMED.
        assertEquals("PARKED_UNCONFIRMED", StateMachine.getInstance().getCurrentStateName());
        fireAlarm(PIOUtilService.ACTION_PARKING_CONFIRMED);

        assertEquals(List.of("departed", "arrived"), calls);
        BackendServer.Event parked = postedEvents("parked", 1).get(0);
        assertTrue(parked.body, parked.body.contains("\"parking_latitude\":\"" + END_LAT + "\""));
        assertEquals(END_LAT, LastParkingQueue.getInstance(app).getLastParking().getLatitude(), 0);
        // The arrival is also saved as the one familiar visit, and its arrival latitude is
        // END_LAT.
        List<FamiliarVisit> visits = FamiliarVisits.getFamiliarVisitsFromString(Settings.getInstance(app).getSavedFamiliarVisits());
        assertEquals(1, visits.size());
        assertEquals(END_LAT, visits.get(0).getVisit().getArrivalLocation().getLatitude(), 0);
        // Once the arrival is confirmed, the machine returns to IDLE.
        assertEquals("IDLE", StateMachine.getInstance().getCurrentStateName());
    }

    @Test
    public void parkAlarmAfterAShortTripCancelsTheDeparture() throws Exception {
        driveAndStop(2);
        fireAlarm(PIOUtilService.ACTION_PARKING_CONFIRMED);

        // A two-minute trip gets canceledDeparture instead of arrived.
        assertEquals(List.of("departed", "canceledDeparture"), calls);
        BackendServer.Event canceled = postedEvents("vacated_parking_canceled", 1).get(0);
        assertTrue(canceled.body, canceled.body.contains("\"info\":\"LESS_TIME_TRAVELLED\""));
        // The canceled event gives LESS_TIME_TRAVELLED as its info, and no last parking is stored.
        assertNull(LastParkingQueue.getInstance(app).getLastParking());
    }

    @Test
    public void suspectedAlarmReportsSuspectedArrival() throws Exception {
        driveAndStop(6);
        fireAlarm(PIOUtilService.ACTION_PARKING_SUSPECTED_CONFIRMED);

        assertEquals(List.of("departed", "suspectedArrival"), calls);
        // The suspected alarm reports suspectedArrival but leaves the state at PARKED_UNCONFIRMED.
        assertEquals("PARKED_UNCONFIRMED", StateMachine.getInstance().getCurrentStateName());
    }

    @Test
    public void stationaryAlarmTellsWhetherTheUserStayedStill() throws Exception {
        driveAndStop(6);
        fireAlarm(PIOUtilService.ACTION_PARKING_CONFIRMED);
        fireAlarm(PIOUtilService.ACTION_STATIONARY_CONFIRMED);
        // The first stationary alarm reports true. After three ON_FOOT results, the second alarm
        // reports false.
        activities(DetectedActivity.ON_FOOT);
        fireAlarm(PIOUtilService.ACTION_STATIONARY_CONFIRMED);

        assertEquals(List.of("departed", "arrived", "stationary true", "stationary false"), calls);
    }
}
