/*
 * Checks the battery reports the SDK posts when its battery alarm fires. battery() broadcasts a
 * sticky battery state and drains the main looper. fire() advances the clock, fires the alarm and
 * collects the inner "event" object of every posted "battery_level" event. The tests compare start
 * and end levels, the interval, the recharge flag, health and technology.
 */
package io.predict;

import android.content.Intent;
import android.os.BatteryManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import io.predict.sdk.common.Utils;
import io.predict.sdk.detection.services.PIOComService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BatteryReportTest extends SdkTestCase {

    /**
     * The scale is fixed at 200, so a raw level of 160 reads as 80 percent and 150 as 75, as
     * asserted below.
     */
    private void battery(int level, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 200)
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        // Draining the looper lets receivers on the main thread handle the broadcast before the
        // test goes on.
        shadowOf(getMainLooper()).idle();
    }

    /** Fires the battery alarm after the seconds; returns the reports the backend got. */
    private List<JSONObject> fire(int seconds, int expected) throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
        fireAlarm(PIOComService.ACTION_TRANSMIT_BATTERY_STATUS);
        List<JSONObject> reports = new ArrayList<>();
        // The expected count is cumulative: the list holds every battery report posted so far, so
        // callers index the newest one.
        for (BackendServer.Event event : postedEvents("battery_level", expected)) {
            reports.add(new JSONObject(event.body).getJSONObject("event"));
        }
        return reports;
    }

    @Test
    public void batteryAlarmReportsTheLevelSpentSinceTheLastReport() throws Exception {
        battery(160, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Utils.resetBatteryReportingInterval(app, 900);
        // The 900 seconds passed in become a 900000 ms repeating alarm interval.
        assertEquals(900_000L, scheduledAlarm(PIOComService.ACTION_TRANSMIT_BATTERY_STATUS).interval);
        // The first firing posts nothing (expected 0) and records the starting level for the next
        // report.
        fire(0, 0);

        battery(150, BatteryManager.BATTERY_STATUS_DISCHARGING);
        JSONObject report = fire(900, 1).get(0);
        assertEquals(80.0, report.getDouble("battery_level_at_start"), 1e-6);
        assertEquals(75.0, report.getDouble("battery_level_at_end"), 1e-6);
        // The interval is reported in seconds and matches the configured 900.
        assertEquals(900, report.getLong("battery_level_check_interval"));
        assertEquals(0, report.getInt("battery_level_recharged_in_interval"));
        assertEquals("good", report.getString("battery_health"));
        assertEquals("Li-ion", report.getString("battery_technology"));
    }

    @Test
    public void rechargeIsReportedWhenPluggedInDuringTheIntervalOrChargingNow() throws Exception {
        battery(100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Utils.resetBatteryReportingInterval(app, 600);
        fire(0, 0);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(300));
        // Plugging in halfway through the interval sets the recharge flag at the next report, even
        // though the status broadcast afterwards says discharging.
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(getMainLooper()).idle();
        battery(120, BatteryManager.BATTERY_STATUS_DISCHARGING);
        assertEquals(1, fire(300, 1).get(0).getInt("battery_level_recharged_in_interval"));

        // The following interval has no plug-in and a discharging status, so the flag is back to
        // 0.
        assertEquals(0, fire(600, 2).get(1).getInt("battery_level_recharged_in_interval"));

        // Level 200 of 200 is 100 percent. The FULL status alone sets the flag, since no plug-in
        // event came in this interval.
        battery(200, BatteryManager.BATTERY_STATUS_FULL);
        JSONObject full = fire(600, 3).get(2);
        assertEquals(1, full.getInt("battery_level_recharged_in_interval"));
        assertEquals(100.0, full.getDouble("battery_level_at_end"), 1e-6);
    }
}
