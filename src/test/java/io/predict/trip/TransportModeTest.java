/*
 * Checks transport-mode prediction on the server. A trip's linear-acceleration recording is split
 * into windows and sent to the backend, and the answer comes back as a detectedTransportationMode
 * callback and a posted "stmp" event. Setup enables server prediction with acceleration, adds a
 * shadow sensor, listens and starts the main service, which is destroyed after each test.
 * tripWithVibration starts a trip, waits for both recorders to register, feeds alternating
 * acceleration, then steps the clock and the recorder loopers 10 s at a time while polling for the
 * prediction.
 */
package io.predict.trip;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.predict.PIOTripSegment;
import io.predict.TransportationMode;
import io.predict.sdk.common.models.PTTripState;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.sensors.TMSensorController;
import io.predict.sdk.detection.sensors.TMSensorWindowedController;
import io.predict.sdk.detection.state_machine.StateMachine;
import io.predict.sdk.detection.services.PIOMainService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TransportModeTest extends TripTestCase {

    private ShadowSensorManager sensors;
    private Service mainService;
    /**
     * A single sensor is shared by both recorders; each event sent to it reaches every registered
     * listener.
     */
    private final Sensor acceleration = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);

    @Before
    public void predictionOnServer() throws Exception {
        Settings settings = Settings.getInstance(app);
        // These keys turn on server-side prediction and its use of acceleration.
        settings.setBoolean("server_transport_mode_prediction_enabled", true);
        settings.setBoolean("server_transport_mode_prediction_acceleration_enabled", true);
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(acceleration);
        listen();
        mainService = runService(new Intent(app, PIOMainService.class));
    }

    @After
    public void stopMainService() {
        // The service the setup started is destroyed so that it does not carry over into the next
        // test.
        mainService.onDestroy();
    }

    /** Idles the main looper, as the waiting server call needs, until the count of predictions reaches this. */
    private List<Object> awaitPredictions(int count) throws Exception {
        // Polls at most 100 rounds of idle plus a 10 ms sleep and stops early once enough
        // predictions are heard. The list is returned either way, so the caller asserts the count.
        for (int i = 0; i < 100 && heard("detectedTransportationMode").size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return heard("detectedTransportationMode");
    }

    /** Starts a trip and feeds the recording (120 s) with acceleration of this amplitude on each axis. */
    private PIOTripSegment tripWithVibration(float amplitude) throws Exception {
        // The count from earlier trips in the same test, so only this trip's prediction is taken.
        int before = heard("detectedTransportationMode").size();
        activity(DetectedActivity.IN_VEHICLE);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 500 × 10 ms for both recorders to register on the sensor, then asserts that
        // they did.
        for (int i = 0; i < 500 && sensors.getListeners().size() < 2; i++) Thread.sleep(10);
        assertEquals(2, sensors.getListeners().size());
        for (int i = 0; i < 100; i++) {
            // One hundred events alternate between +amplitude and -amplitude on every axis, so the
            // spread per axis is about the amplitude.
            float a = i % 2 == 0 ? amplitude : -amplitude;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acceleration)
                    .setValues(new float[]{a, a, a}).build());
        }
        // The windowed recorder takes ten 10 s windows; the clock goes on in its steps. The last
        // window ends on the recorder's own thread, which may make the server call. The recorder
        // of an earlier trip has quit its thread.
        for (int s = 10; s <= 120; s += 10) {
            idleFor(10_000);
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Only windowed-recorder threads that are still alive are idled, and only before
                // 100 s; after that the last window is left to the recorder's own thread.
                if (s < 100 && looper.getThread().getName().startsWith("MSensorWindowed") && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            // At 90 s no new prediction may be there yet, so a prediction made from an unfinished
            // recording would fail here.
            if (s == 90) assertEquals("predicted before the trip's windows were in", before, awaitPredictions(before + 1).size());
        }
        assertEquals(before + 1, awaitPredictions(before + 1).size());
        // The new prediction is the first one heard after the earlier count.
        return (PIOTripSegment) heard("detectedTransportationMode").get(before);
    }

    @Test
    public void theTripsSensorRecordingIsClassifiedByTheBackend() throws Exception {
        PIOTripSegment trip = tripWithVibration(1f); // std about 1 m/s^2: road vibration
        assertEquals(TransportationMode.CAR, trip.transportationMode);
        // The posted stmp event names the mode as car.
        assertTrue(postedEvents("stmp", 1).get(0).body.contains("\"mode_of_transport\":\"car\""));
    }

    @Test
    public void aFailedPredictionCallIsReportedAsAnException() throws Exception {
        // Appending "gone" to the backend's URL makes the prediction call fail. The trip is then
        // UNDETERMINED and an exception event mentioning STMP is posted.
        Settings.getInstance(app).setString(Settings.PREF_TRANSPORT_MODE_PREDICTION_SERVICE_URL, backend.url() + "gone");
        PIOTripSegment trip = tripWithVibration(1f);
        assertEquals(TransportationMode.UNDETERMINED, trip.transportationMode);
        assertTrue(postedEvents("exception", 1).get(0).body.contains("STMP"));
    }

    @Test
    public void aShorterRecordingWaitsForTheWindowsOfItsTripAndTheNextTripIsClassifiedToo() throws Exception {
        // With a 60 s recording, the first trip is classified as CAR.
        Settings.getInstance(app).setInt("server_transport_mode_prediction_recording_length_seconds", 60);
        assertEquals(TransportationMode.CAR, tripWithVibration(1f).transportationMode);
        // Forcing IDLE ends the first trip, so the next IN_VEHICLE result starts a second one. Its
        // weaker 0.1 vibration is classified as TRAIN.
        StateMachine.getInstance().changeState(app, StateMachine.IDLE, false);
        assertEquals(TransportationMode.TRAIN, tripWithVibration(0.1f).transportationMode);
    }

    @Test
    public void bothRecordersRecordAgainOnceTheirRunIsOver() throws Exception {
        // A 10 s recording lets each run finish within one clock step.
        Settings.getInstance(app).setInt("server_transport_mode_prediction_recording_length_seconds", 10);
        TMSensorController recorder = new TMSensorController(app);
        TMSensorWindowedController windows = new TMSensorWindowedController(app);
        List<Object> done = new CopyOnWriteArrayList<>();
        for (int run = 1; run <= 2; run++) {
            recorder.start(PTTripState.TripState.VACATED, (state, values) -> done.add(values), 0, 1);
            windows.start(PTTripState.TripState.VACATED, (state, frames) -> done.add(frames), 0, 1);
            // Each step advances the clock and then idles both recorders' own loopers so that
            // their work runs.
            for (long step : new long[]{0, 10_000}) { // the start, then the end of the recording
                idleFor(step);
                shadowOf(recorder.getLooper()).idle();
                shadowOf(windows.getLooper()).idle();
            }
            // Every run adds one result from each recorder: two after the first run and four after
            // the second.
            assertEquals("recordings after run " + run, 2 * run, done.size());
        }
        // Quitting both loopers ends the recorders' threads once the runs are over.
        recorder.getLooper().quit();
        windows.getLooper().quit();
    }
}
