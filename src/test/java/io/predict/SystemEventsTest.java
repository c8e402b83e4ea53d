/*
 * Exercises the SDK's reactions to system broadcasts under Robolectric: GPS and airplane-mode
 * changes, boot, package replacement, power connect and disconnect, and Wi-Fi state. The static
 * helpers tracker and stopped set up and read back the shadowed service state, and broadcast sends
 * an intent and then drains the main looper so the receivers have run before any assertion.
 * Settings, the Store singleton and the shadow application's queues of started and stopped
 * services carry over from step to step. Within a test, each assertion therefore depends on the
 * state that the earlier steps left behind.
 */
package io.predict;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings.Global;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.predict.sdk.common.Store;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.receivers.PIOReceiver;
import io.predict.sdk.detection.services.PIOComService;
import io.predict.sdk.detection.services.PIOMainService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SystemEventsTest extends SdkTestCase {

    /** A tracker started by the host app; the phone reports its main service running or not. */
    static void tracker(Context app, boolean running) {
        // Auto-detection is switched on first, so the tracker counts as started by the host. The
        // running flag only changes what ActivityManager reports.
        Settings.getInstance(app).setAutoDetection(true);
        ActivityManager.RunningServiceInfo main = new ActivityManager.RunningServiceInfo();
        main.service = new ComponentName(app, PIOMainService.class);
        // setServices replaces the whole list, so calling tracker again with false undoes an
        // earlier true, and an empty list makes the main service look stopped.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running ? List.of(main) : List.of());
    }

    /**
     * Drains the shadow's queue of stopped-service intents. Because the queue is consumed, a
     * second call returns only the services stopped since the first call.
     */
    static List<String> stopped(Context app) {
        List<String> names = new ArrayList<>();
        for (Intent i; (i = shadowOf((android.app.Application) app).getNextStoppedService()) != null; ) {
            // The greedy regex removes everything up to the last dot, so
            // "io.predict.sdk.detection.services.PIOMainService" becomes "PIOMainService".
            names.add(i.getComponent().getClassName().replaceAll(".*\\.", ""));
        }
        return names;
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling runs the receivers and anything they post to the main looper, so the state seen
        // by the next assertion includes their effects.
        shadowOf(getMainLooper()).idle();
    }

    private void gps(boolean on) {
        // Only the shadow's GPS flag changes and no broadcast is sent. Callers send
        // PROVIDERS_CHANGED or airplane-mode intents themselves when a reaction is wanted.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private void airplane(boolean on) {
        // The setting is written before the broadcast so that a receiver reading AIRPLANE_MODE_ON
        // sees the new value.
        Global.putInt(app.getContentResolver(), Global.AIRPLANE_MODE_ON, on ? 1 : 0);
        broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    }

    private long keyCheckDelay() {
        // Milliseconds from the shadow clock's now until the scheduled license-check alarm. The
        // result of scheduledAlarm is dereferenced, so this may only be called when that alarm
        // exists.
        return scheduledAlarm(PIOComService.ACTION_LICENSE_CHECK).triggerAtTime - ShadowSystem.currentTimeMillis();
    }

    @Test
    public void gpsAndAirplaneModePauseAndResumeTheStartedTracker() {
        Intent providers = new Intent(LocationManager.PROVIDERS_CHANGED_ACTION);
        tracker(app, true);
        Settings.getInstance(app).setAutoDetection(false);
        // With auto-detection off, GPS off and airplane mode on, the test expects no service to be
        // stopped.
        gps(false);
        broadcast(providers);
        airplane(true);
        assertEquals(List.of(), stopped(app));

        Settings.getInstance(app).setAutoDetection(true);
        // The same providers broadcast is replayed with GPS still off, and now that auto-detection
        // is on it stops both the location service and the main service.
        broadcast(providers);
        assertTrue(stopped(app).containsAll(List.of("PIOLocationService", "PIOMainService")));

        tracker(app, false);
        gps(true);
        airplane(false);
        // The main service is reported not running, GPS is on and airplane mode is off. Nothing is
        // started directly; instead a license check is scheduled 120 000 ms, two minutes, ahead.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(120_000L, keyCheckDelay());

        tracker(app, true);
        airplane(true);
        // With the main service reported running, airplane mode alone is enough to stop it.
        assertTrue(stopped(app).contains("PIOMainService"));
    }

    /** Robolectric drops the manifest's data scheme from the filter: hand the intent to the receiver. */
    private void packageReplaced(String name) {
        // The "package:" URI names the replaced app. The test below expects a reaction only when
        // this is the app's own package name.
        Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + name));
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof PIOReceiver) {
                // Each matching receiver gets the intent with the context it was registered with.
                w.broadcastReceiver.onReceive(w.context, intent);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void bootResetsAndRestartsOwnAppUpdateRestartsOtherAppsDoNot() {
        tracker(app, false);
        gps(true);
        Store.getInstance().setActive(true);
        // Boot is sent while the Store is active. The test expects the flag to be cleared, a
        // license check two minutes ahead, and auto-detection left on.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(Store.getInstance().isActive());
        assertEquals(120_000L, keyCheckDelay());
        assertTrue(Settings.getInstance(app).isAutoDetectionOn());

        gps(false);
        // With GPS off, an update of another app leaves auto-detection on. The app's own update
        // turns it off, cancels the license alarm and stops the main service.
        packageReplaced("com.other.app");
        assertTrue(Settings.getInstance(app).isAutoDetectionOn());
        packageReplaced(app.getPackageName());
        assertFalse(Settings.getInstance(app).isAutoDetectionOn());
        assertNull(scheduledAlarm(PIOComService.ACTION_LICENSE_CHECK));
        assertTrue(stopped(app).contains("PIOMainService"));
    }

    @Test
    public void powerConnectAndDisconnectStoreTheChargingTime() {
        for (String action : List.of(Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED)) {
            // Each action first moves the clock 40 minutes, so the stored timestamp must differ
            // from the one the previous action stored.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(40));
            broadcast(new Intent(action));
            assertEquals(ShadowSystem.currentTimeMillis(), Settings.getInstance(app).getLastChargingTimeStamp());
        }
    }

    private Intent wifi(boolean on) {
        // The detailed state is looked up by its enum name. The last argument is the connected
        // flag and follows on.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(on ? "CONNECTED" : "DISCONNECTED"),
                ConnectivityManager.TYPE_WIFI, 0, true, on);
        // Off clears the active network to null, so nothing reports Wi-Fi when the delayed check
        // comes due.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? info : null);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    @Test
    public void wifiConnectedRechecksTheLicenceFiveSecondsLaterIfStillOnWifi() {
        broadcast(wifi(true));
        // At 4999 ms nothing has been started yet. One more millisecond, exactly 5000 ms, starts
        // the license check.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertNull(shadowOf(app).peekNextStartedService());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(PIOComService.ACTION_LICENSE_CHECK, shadowOf(app).getNextStartedService().getAction());

        broadcast(wifi(true));
        broadcast(wifi(false));
        // A connect followed at once by a disconnect starts no check, even after 10 s, because the
        // phone is no longer on Wi-Fi when the delay ends.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
