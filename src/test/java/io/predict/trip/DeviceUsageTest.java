/*
 * Checks that using the phone during a trip, sampled as orientation pitch at each usage-check
 * alarm, can cancel the departure. With the orientation check enabled and a shadow orientation
 * sensor added, each alarm is followed by one sensor event. Two of the four pitches are in the
 * held-in-hand range, so usage is 50 %, over the 30 % that TripRulesTest accepts. The arrival six
 * minutes later therefore becomes canceledDeparture with DEVICE_USAGE_EXCEEDED.
 */
package io.predict.trip;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import io.predict.sdk.common.Store;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOUtilService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceUsageTest extends TripTestCase {

    @Test
    public void aPhoneHeldUpForMoreThanAThirdOfTheChecksCancelsTheTrip() throws Exception {
        Settings.getInstance(app).setDeviceOrientationCheckEnabled(true);
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        sensors.addSensor(orientation);
        listen();
        depart(52.50, 13.40);

        // Held in hand means a pitch strictly between -80 and -20 degrees.
        for (float pitch : new float[]{-50, -20, -80, -21}) {
            // The alarm is fired before each event, so every event is the reading for its own
            // check.
            fireAlarm(PIOUtilService.ACTION_USER_DEVICE_USAGE_CHECK);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(orientation)
                    .setValues(new float[]{0, pitch, 0}).build());
        }
        // -50 and -21 are inside the range, while -20 and -80 sit on its edges and do not count: 2
        // of 4 is 50.
        assertEquals(50, Store.getInstance().getUserDeviceUsagePercent());

        // Six minutes clears the five-minute minimum, so usage is the only rule that fails.
        idleFor(6 * 60_000);
        arrive(52.51, 13.40);

        assertEquals(1, heard("canceledDeparture").size());
        assertEquals(0, heard("arrived").size());
        assertTrue(postedEvents("vacated_parking_canceled", 1).get(0).body.contains("DEVICE_USAGE_EXCEEDED"));
    }
}
