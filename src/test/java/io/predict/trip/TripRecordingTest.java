/*
 * Drives whole trips through the TripTestCase helpers and checks what trip recording produces: the
 * TripDetails passed to the listener, the rows of trip.csv and trip_events.csv, and the pressure
 * and sensor logs. Each test calls record() first, which switches recording on, installs the
 * listener that fills logged and posts a battery level; only then do depart, idleFor and arrive
 * move the trip along. Further tests cover pausing on low battery, the battery check ending with
 * the main service, and the maximum trip time for crowd workers.
 */
package io.predict.trip;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.predict.sdk.common.Store;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOMainService;
import io.predict.sdk.detection.services.testapp.PressureLoggerService;
import io.predict.sdk.detection.services.testapp.SensorLoggerService;
import io.predict.testapp.parktag.TripDetails;
import io.predict.testapp.parktag.TripRecorder;
import io.predict.testapp.parktag.TripRecorderInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TripRecordingTest extends TripTestCase {

    /**
     * Trips the listener has received, in order; JUnit makes a new instance per test, so each test
     * starts with it empty.
     */
    private final List<TripDetails> logged = new ArrayList<>();

    /**
     * Calling this again mid-trip, as record(false, 19) does, re-sets the same flags and listener,
     * so in effect it only changes the battery level.
     */
    private void record(final boolean crowdWorker, int batteryPercent) {
        Settings.getInstance(app).setServerTripRecordingStatus(true);
        TripRecorder recorder = TripRecorder.getInstance();
        recorder.setTripRecordingStatus(app, true);
        recorder.setListener(new TripRecorderInterface() {
            public boolean isCrowdWorker() {
                return crowdWorker;
            }

            public void newTripLogged(TripDetails tripDetails, boolean isCrowdWorker) {
                logged.add(tripDetails);
            }
        });
        // Sticky, so receivers registered later still get the latest level; with a scale of 100
        // the level is the percentage, so 80 becomes "80.0" in trip.csv.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, batteryPercent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Files.readAllBytes throws if the file was never written, which fails the test.
     */
    private String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(TripRecorder.FILE_DIR, name).toPath()));
    }

    @Test
    public void aRecordedTripIsLoggedToFilesAndToTheTestApp() throws Exception {
        record(false, 80);
        depart(52.50, 13.40);
        idleFor(6 * 60_000);
        arrive(52.51, 13.40);

        assertEquals(1, logged.size());
        assertEquals(52.50, logged.get(0).vacatedLat, 1e-9);
        assertEquals(52.51, logged.get(0).parkedLat, 1e-9);
        // The first event line must be the vacated one and the last the parked one; lines in
        // between are not checked.
        String[] events = file("trip_events.csv").split("\n");
        assertTrue(events[0].endsWith(",tragga_event,vacated_parking,"));
        assertTrue(events[events.length - 1].endsWith(",tragga_event,vehicle_parked,"));
        String[] csv = file("trip.csv").split("\n");
        assertEquals(2, csv.length);
        assertEquals(TripDetails.getHeader(","), csv[0]);
        String[] row = csv[1].split(",");
        // 0.01 degrees of latitude × about 111.2 km per degree ≈ 1112 m, checked to within 1 m.
        assertEquals(1112, Double.parseDouble(row[0]), 1); // metres from vacated to parked
        assertEquals("52.51", row[8]);
        assertEquals("80.0", row[12]); // battery at parking
        // the test app keeps the logged trip: it serializes with a recording location set
        logged.get(0).recordingStartLocation = gpsFix(52.50, 13.40, 10);
        // Fails with NotSerializableException if any field reachable from the trip, including the
        // location just set, cannot be serialized.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(logged.get(0));
    }

    @Test
    public void recordingPausesWhenTheBatteryRunsLowDuringTheTrip() throws Exception {
        record(false, 80);
        listen();
        // Recording should pause below 20%; the battery check is tied to the main service, started
        // here with auto detection on.
        TripRecorder.getInstance().setPauseTripRecordingOnMinBattery(app, 20);
        Settings.getInstance(app).setAutoDetection(true);
        Service mainService = runService(new Intent(app, PIOMainService.class));
        depart(52.50, 13.40);
        assertFalse(TripRecorder.getInstance().isPaused());

        // Drops the battery to 19%, under the 20% minimum; one idle minute is enough for recording
        // to pause.
        record(false, 19);
        idleFor(60_000);
        assertTrue(TripRecorder.getInstance().isPaused());
        idleFor(5 * 60_000);
        arrive(52.51, 13.40);
        mainService.onDestroy();

        // The arrival is still detected, but with recording paused no trip reaches the listener
        // and no vehicle_parked line is written.
        assertEquals(1, heard("arrived").size());
        assertEquals(0, logged.size());
        assertTrue(file("trip_events.csv").contains("trip_recorder,trip_recorder_paused,"));
        assertFalse(file("trip_events.csv").contains("vehicle_parked"));
    }

    @Test
    public void theBatteryCheckEndsWithTheMainServiceThoughItWasStartedTwice() throws Exception {
        record(false, 80);
        TripRecorder.getInstance().setPauseTripRecordingOnMinBattery(app, 20);
        Settings.getInstance(app).setAutoDetection(true);
        // Two starts then one destroy, before the trip; if either start left a battery check
        // running, the drop to 19% would pause recording.
        Robolectric.buildService(PIOMainService.class).create().startCommand(0, 1).startCommand(0, 2).destroy();
        depart(52.50, 13.40);
        record(false, 19);
        idleFor(2 * 60_000);

        assertFalse(TripRecorder.getInstance().isPaused());
    }

    @Test
    public void thePressureLoggerWritesCellChangesOnlyWhileItRuns() throws Exception {
        record(false, 80);
        Settings.getInstance(app).setAutoDetection(true);
        depart(52.50, 13.40);
        // Only cell changes between the logger's start and its onDestroy may be written: LAC 100,
        // CID 2 appears as "[100:2:", the later CID 3 must not.
        Service logger = runService(new Intent(app, PressureLoggerService.class));
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(100, 2);
        phone.setCellLocation(cell);
        logger.onDestroy();
        cell = new GsmCellLocation();
        cell.setLacAndCid(100, 3);
        phone.setCellLocation(cell);

        assertTrue(file("cell_locations.csv").contains("[100:2:"));
        assertFalse(file("cell_locations.csv").contains("[100:3:"));
    }

    @Test
    public void theSensorLoggerWritesTheValuesOfEachReading() throws Exception {
        PausedExecutorService tasks = new PausedExecutorService();
        // AsyncTask work waits in this executor until runAll, so both readings are queued before
        // either is written.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Sensor acceleration = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        sensors.addSensor(acceleration);
        Service logger = runService(new Intent(app, SensorLoggerService.class));
        SensorEvent event = SensorEventBuilder.newBuilder().setSensor(acceleration).setValues(new float[]{1, 2, 3}).build();
        sensors.sendSensorEventToListeners(event);
        // Both value rows appear only if each reading's values are taken on arrival; taken when
        // the queued task runs, both rows would read 4.0,2.0,3.0.
        event.values[0] = 4; // the phone reuses the event object for the next reading
        sensors.sendSensorEventToListeners(event);
        tasks.runAll();
        logger.onDestroy();

        String log = file(SensorLoggerService.SENSOR_FILE_NAME);
        assertTrue(log, log.contains(",1.0,2.0,3.0,") && log.contains(",4.0,2.0,3.0,"));
    }

    @Test
    public void crowdWorkersRecordingPausesOnceTheTripOutlastsTheMaximumTime() throws Exception {
        record(true, 80);
        Settings.getInstance(app).setTripRecordingMaxMillis(10 * 60_000);
        depart(52.50, 13.40);
        // Departure schedules the pause alarm; its saved intent is run by hand instead of waiting
        // for the alarm.
        Intent pause = shadowOf(scheduledAlarm("mobi.parktag.sdk.ACTION_TRIP_RECORDER_PAUSE").operation).getSavedIntent();
        long deadline = Store.getInstance().getStartTime() + 10 * 60_000;

        // Idles to exactly start + 10 minutes: a pause at that instant leaves recording on, one
        // millisecond later it pauses and cancels the alarm, so only trips longer than the maximum
        // are paused.
        idleFor(deadline - ShadowSystem.currentTimeMillis());
        runService(pause);
        assertFalse(TripRecorder.getInstance().isPaused());
        idleFor(1);
        runService(pause);
        assertTrue(TripRecorder.getInstance().isPaused());
        assertEquals(null, scheduledAlarm("mobi.parktag.sdk.ACTION_TRIP_RECORDER_PAUSE"));
    }
}
