/*
 * Checks that messages sent through the TestAppLog singleton reach a test-app listener only for
 * logs that are switched on. listen installs a listener that collects into messages and enables
 * either the activity-recognition log alone or the other three logs. driveOff then feeds three
 * IN_VEHICLE results so that the state machine leaves IDLE and produces a trip-start message.
 */
package io.predict;

import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import io.predict.sdk.detection.services.PIOUtilService;
import io.predict.sdk.detection.state_machine.StateMachine;
import io.predict.testapp.testapps.TestAppLog;

import static org.junit.Assert.assertEquals;

public class TestAppLogTest extends SdkTestCase {

    /**
     * Filled in arrival order by the listener; JUnit creates a new test instance for each test, so
     * every test starts with an empty list.
     */
    private final List<String> messages = new ArrayList<>();

    /** A test app listening; the activity recognition log is on or all others are. */
    private void listen(boolean activityRecognition) {
        TestAppLog log = TestAppLog.getInstance();
        log.setListener(messages::add);
        // The flags are complementary: true enables only the activity-recognition log, and false
        // enables the base, detail and Wi-Fi logs but not activity recognition.
        log.setBaseLog(!activityRecognition);
        log.setDetailLog(!activityRecognition);
        log.setWifiLog(!activityRecognition);
        log.setActivityRecognitionLog(activityRecognition);
    }

    private void driveOff() throws Exception {
        for (int i = 0; i < 3; i++) {
            // IN_VEHICLE at 90 outranks STILL at 10, so each result counts as a vehicle reading.
            ActivityRecognitionResult result = new ActivityRecognitionResult(List.of(
                    new DetectedActivity(DetectedActivity.IN_VEHICLE, 90), new DetectedActivity(DetectedActivity.STILL, 10)),
                    System.currentTimeMillis());
            runService(new Intent(app, PIOUtilService.class).setAction(PIOUtilService.ACTION_ACTIVITY_RECOGNITION)
                    .putExtra(ActivityRecognitionResult.class.getName(), result));
        }
        // The state is asserted so that an empty message list in the second test cannot come from
        // a trip that never started.
        assertEquals("VACATED_UNCONFIRMED", StateMachine.getInstance().getCurrentStateName());
    }

    @Test
    public void tripStartDetectedByActivityIsLoggedToTheTestApp() throws Exception {
        listen(true);
        driveOff();
        // Exactly one message, with its trailing full stop, reaches the listener when only the
        // activity-recognition log is on.
        assertEquals(List.of("VACATED_DETECTED_BY_ACTIVITY_RECOGNITION."), messages);
    }

    @Test
    public void messagesOfASwitchedOffLogNeverReachTheTestApp() throws Exception {
        listen(false);
        driveOff();
        // The same trip start with every other log on delivers nothing.
        assertEquals(List.of(), messages);
    }
}
