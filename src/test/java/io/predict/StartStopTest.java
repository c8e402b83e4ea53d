/*
 * Tests PredictIO.start(). With the location permission, it turns auto detection on and queues a
 * licence check, which the test backend answers with 401. That failure reaches the activation
 * listener and leaves the key invalid and the tracker stopped. Without the permission, start()
 * throws and changes nothing.
 */
package io.predict;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOComService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class StartStopTest extends SdkTestCase {

    /**
     * Callbacks are recorded in the order they arrive; JUnit makes a new instance for each test,
     * so the list starts empty.
     */
    private final List<String> activation = new ArrayList<>();

    private PredictIO.PIOActivationListener recorder() {
        return new PredictIO.PIOActivationListener() {
            @Override
            public void onActivated() {
                activation.add("activated");
            }

            @Override
            public void onActivationFailed(int code) {
                activation.add("failed " + code);
            }
        };
    }

    @Test
    public void startSendsTheKeyCheckAndTheLicenceServerRefusesIt() throws Exception {
        PredictIO predictIO = PredictIO.getInstance(app);
        predictIO.start(recorder());

        Settings settings = Settings.getInstance(app);
        assertTrue(settings.isAutoDetectionOn());
        // Peeking leaves the start queued, so runStartedServices() at 702 still runs it.
        Intent check = shadowOf(app).peekNextStartedService();
        assertEquals(PIOComService.ACTION_LICENSE_CHECK, check.getAction());

        runStartedServices();

        // Exactly one callback arrives: the failure with the backend's code, and no activation.
        assertEquals(List.of("failed 401"), activation);
        assertFalse(settings.isValidAPIKey());
        assertFalse(PredictIOSdk.isTraggaRunning(app));
    }

    @Test
    public void startWithoutThePermissionThrowsAndLeavesSettingsUntouched() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try {
            PredictIO.getInstance(app).start(recorder());
            fail("start must refuse without the location permission");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains(Manifest.permission.ACCESS_FINE_LOCATION));
        }
        assertFalse(Settings.getInstance(app).isAutoDetectionOn());
        // Refusing also queues no service start.
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }
}
