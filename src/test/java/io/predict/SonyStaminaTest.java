/*
 * Tests the check alarm that an SDK sets when the screen goes off on a Sony device that is not
 * charging. When that alarm runs more than five minutes late, the tracker is stopped and a
 * stamina-mode event is sent to the backend. Otherwise the check is set again five minutes ahead.
 * startTracker() prepares the device and starts the main service, screenOff() returns the alarm
 * the broadcast caused, and fireLate() runs an alarm as late as asked.
 */
package io.predict;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import backend.BackendServer;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOComService;
import io.predict.sdk.detection.services.PIOMainService;
import io.predict.sdk.detection.services.PIOUtilService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SonyStaminaTest extends SdkTestCase {

    private void startTracker(String manufacturer, int batteryStatus) throws Exception {
        ShadowBuild.setManufacturer(manufacturer);
        // The battery status is sent as a sticky broadcast, so it stays readable after delivery.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, batteryStatus));
        Settings.getInstance(app).setSonyStaminaCheckEnable(true);
        SystemEventsTest.tracker(app, true);
        runService(new Intent(app, PIOMainService.class));
    }

    private ScheduledAlarm screenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(getMainLooper()).idle();
        return screenOffCheck();
    }

    private ScheduledAlarm screenOffCheck() {
        return scheduledAlarm(PIOUtilService.ACTION_SONY_STAMINA_CHECK);
    }

    private void fireLate(ScheduledAlarm alarm, long lateMs) throws Exception {
        // The clock moves to the trigger time plus lateMs. For example, a trigger 5000 ms ahead
        // fired 360 000 ms late advances the clock by 365 000 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(alarm.triggerAtTime + lateMs - ShadowSystem.currentTimeMillis()));
        runService(shadowOf(alarm.operation).getSavedIntent());
    }

    @Test
    public void checkAlarmHeldBackByStaminaModePausesTheTrackerAndReportsIt() throws Exception {
        startTracker("Sony", BatteryManager.BATTERY_STATUS_DISCHARGING);
        // The clock moves 30 seconds so the screen-off comes some time after the tracker started.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        ScheduledAlarm check = screenOff();
        // The check is due 5 seconds after the screen goes off.
        assertEquals(5000L, check.triggerAtTime - ShadowSystem.currentTimeMillis());

        fireLate(check, 6 * 60 * 1000L);
        assertTrue(SystemEventsTest.stopped(app).contains("PIOMainService"));
        Intent report = shadowOf(app).getNextStartedService();
        assertEquals(PIOComService.ACTION_SONY_STAMINA_ACTIVE_STATUS, report.getAction());
        runService(report);
        postedEvents("Sony-stamina-mode-detected-on", 1);
        // The backend's first event is the stamina report, which is posted to its own path.
        BackendServer.Event event = backend.events().get(0);
        assertEquals("/events/sony_stamina_active", event.path);
        assertEquals("Sony-stamina-mode-detected-on", event.event);
    }

    @Test
    public void onlyAnUnchargedSonyCheckFiredOverFiveMinutesLateMeansStaminaMode() throws Exception {
        startTracker("Google", BatteryManager.BATTERY_STATUS_DISCHARGING);
        // A device from another maker gets no check alarm.
        assertNull(screenOff());

        startTracker("Sony", BatteryManager.BATTERY_STATUS_CHARGING);
        // A Sony device that is charging gets no check either.
        assertNull(screenOff());

        startTracker("Sony", BatteryManager.BATTERY_STATUS_DISCHARGING);
        // Exactly five minutes late does not count: the delay has to be over five minutes.
        fireLate(screenOff(), 5 * 60 * 1000L);
        assertEquals(0, SystemEventsTest.stopped(app).size());
        assertNull(shadowOf(app).getNextStartedService());
        // The check is set again five minutes from now.
        assertEquals(5 * 60 * 1000L, screenOffCheck().triggerAtTime - ShadowSystem.currentTimeMillis());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(getMainLooper()).idle();
        // Turning the screen on cancels the pending check.
        assertNull(screenOffCheck());
    }
}
