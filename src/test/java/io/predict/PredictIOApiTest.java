/*
 * Tests the public PredictIO calls under Robolectric. They cover what stop() undoes and the order
 * in which getStatus() picks a blocking cause. They also cover how the search flag relates to
 * Settings, home and work zones learned from repeated arrivals, the device id and custom data sent
 * with events, and the app-recreated report. newProcess() nulls three singletons to act as a
 * process restart, so anything that survives it must have been kept in preferences.
 */
package io.predict;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognition;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import backend.BackendServer;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.models.FamiliarVisits;
import io.predict.sdk.common.models.Visit;
import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOComService;
import io.predict.sdk.detection.services.PIOLocationService;
import io.predict.sdk.detection.services.PIOMainService;
import io.predict.sdk.detection.services.PIOUtilService;
import io.predict.sdk.network.ServerCalls;

import static io.predict.PredictIOStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PredictIOApiTest extends SdkTestCase {

    /** The host process dies and comes back: the SDK's objects are gone, its preferences kept. */
    private void newProcess() throws Exception {
        // Unlike the base class's reset, only these three fields are nulled, so singletons such as
        // ServerCalls and FamiliarVisits keep their objects across the restart.
        String[][] state = {{"io.predict.PredictIO", "sPredictIO"}, {"io.predict.sdk.detection.Settings", "mSingletonInstance"},
                {"io.predict.sdk.common.Store", "sParkTagStore"}};
        for (String[] row : state) {
            Field field = Class.forName(row[0]).getDeclaredField(row[1]);
            field.setAccessible(true);
            // The fields are static and private, so the target is null and setAccessible must come
            // first.
            field.set(null, null);
        }
    }

    @Test
    public void stopStopsServicesRemovesAlarmsAndTurnsDetectionAndSearchOff() throws Exception {
        PredictIO predictIO = PredictIO.getInstance(app);
        // Search is turned on before start() so that start() carries it into Settings, which
        // stop() then has to turn off.
        predictIO.enableSearchingInPerimeter(true);
        predictIO.start(null);
        // Activity recognition is registered directly, so stop() has one registration to remove.
        PredictIOSdk.startActivityRecognition(app);
        Settings settings = Settings.getInstance(app);
        assertTrue(settings.isSearchEnabledInApp());
        // start() schedules the licence-check alarm that stop() must cancel.
        assertNotNull(scheduledAlarm(PIOComService.ACTION_LICENSE_CHECK));
        assertEquals(1, ActivityRecognition.ActivityRecognitionApi.getRegisteredIntents().size());

        predictIO.stop();

        assertFalse(settings.isAutoDetectionOn());
        assertFalse(settings.isSearchEnabledInApp());
        assertNull(scheduledAlarm(PIOComService.ACTION_LICENSE_CHECK));
        assertTrue(ActivityRecognition.ActivityRecognitionApi.getRegisteredIntents().isEmpty());
        List<String> stopped = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) stopped.add(intent.getComponent().getClassName());
        assertTrue(stopped.contains(PIOMainService.class.getName()));
        assertTrue(stopped.contains(PIOLocationService.class.getName()));
        assertEquals(IN_ACTIVE, predictIO.getStatus());
    }

    @Test
    public void statusReportsTheFirstBlockingCause() throws Exception {
        PredictIO predictIO = PredictIO.getInstance(app);
        assertEquals(IN_ACTIVE, predictIO.getStatus());
        predictIO.start(null);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location and airplane mode are both blocking here; LOCATION_DISABLED wins.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        android.provider.Settings.Global.putInt(app.getContentResolver(), android.provider.Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals(LOCATION_DISABLED, predictIO.getStatus());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Airplane mode outranks the missing permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(AIRPLANE_MODE_ENABLED, predictIO.getStatus());
        android.provider.Settings.Global.putInt(app.getContentResolver(), android.provider.Settings.Global.AIRPLANE_MODE_ON, 0);
        assertEquals(INSUFFICIENT_PERMISSION, predictIO.getStatus());
        shadowOf(app).grantPermissions(PredictIO.getAllRequiredDangerousPermissions());
        // Once no cause blocks, the status is still IN_ACTIVE: start() alone is not enough without
        // a running main service.
        assertEquals(IN_ACTIVE, predictIO.getStatus());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, PIOMainService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With PIOMainService listed as running, the status is ACTIVE even though GPS is off
        // again, which is not the case at 182.
        assertEquals(ACTIVE, predictIO.getStatus());
    }

    @Test
    public void searchFlagIsKeptAndReachesSettingsOnlyWhileEnabled() throws Exception {
        PredictIO predictIO = PredictIO.getInstance(app);
        Settings settings = Settings.getInstance(app);
        predictIO.enableSearchingInPerimeter(true);
        assertTrue(predictIO.isSearchingInPerimeterEnabled());
        // Before start() the flag is only kept by PredictIO; Settings stays off.
        assertFalse(settings.isSearchEnabledInApp());

        predictIO.start(null);
        assertTrue(settings.isSearchEnabledInApp());
        predictIO.enableSearchingInPerimeter(false);
        assertFalse(predictIO.isSearchingInPerimeterEnabled());
        assertFalse(settings.isSearchEnabledInApp());
        predictIO.enableSearchingInPerimeter(true);
        assertTrue(settings.isSearchEnabledInApp());

        newProcess();
        // The flag survives the restart, so it is read from preferences.
        assertTrue(PredictIO.getInstance(app).isSearchingInPerimeterEnabled());

        PredictIO.getInstance(app).stop();
        PredictIO.getInstance(app).enableSearchingInPerimeter(true);
        assertTrue(PredictIO.getInstance(app).isSearchingInPerimeterEnabled());
        // After stop(), enabling the flag records it but does not pass it to Settings until the
        // next start.
        assertFalse(Settings.getInstance(app).isSearchEnabledInApp());
    }

    @Test
    public void homeAndWorkZonesAreLearnedFromArrivalsAndCleared() throws Exception {
        PredictIO predictIO = PredictIO.getInstance(app);
        // Each day has one evening arrival and one morning arrival. The null check at the top of
        // each day shows that four days were not enough to learn the home zone.
        for (int day = 1; day <= 5; day++) {
            assertNull(predictIO.getHomeZone());
            arrive(day, 19, 52.5200, 13.4050);
            arrive(day, 9, 52.5300, 13.3900);
        }
        PIOZone home = predictIO.getHomeZone();
        PIOZone work = predictIO.getWorkZone();
        // The evening place becomes HOME and the morning place becomes WORK.
        assertEquals(PIOZone.PIOZoneType.HOME, home.zoneType);
        assertEquals(52.5200, home.center.latitude, 1e-9);
        assertEquals(150, home.radius);
        assertEquals(PIOZone.PIOZoneType.WORK, work.zoneType);
        assertEquals(13.3900, work.center.longitude, 1e-9);

        predictIO.clearZoneHistory();
        assertNull(predictIO.getHomeZone());
        assertNull(predictIO.getWorkZone());
    }

    /**
     * Calendar.clear() zeroes seconds and milliseconds, so each arrival falls exactly at the given
     * hour and 15 minutes.
     */
    private void arrive(int day, int hour, double latitude, double longitude) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, day, hour, 15);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        Date arrival = calendar.getTime();
        // The segment's other date is 1 200 000 ms, or 20 minutes, before the arrival, and the
        // mode is CAR.
        PIOTripSegment segment = new PIOTripSegment("trip", "event", new Date(arrival.getTime() - 1200000), null,
                arrival, location, TransportationMode.CAR, null, null, null);
        FamiliarVisits.getInstance().didVisit(app, new Visit(segment));
    }

    @Test
    public void deviceIdIsStableAndCustomParametersGoWithEveryEvent() throws Exception {
        PredictIO predictIO = PredictIO.getInstance(app);
        String id = predictIO.getDeviceIdentifier();
        // The id does not change between calls or across the restart checked at 269.
        assertEquals(id, predictIO.getDeviceIdentifier());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PredictIO.getAllRequiredDangerousPermissions());
        predictIO.setCustomParameter("member", "gold");
        predictIO.setWebhookURL("http://127.0.0.1:9/hook");
        // Setting "member" again replaces "gold" with "silver" rather than adding a second entry.
        predictIO.setCustomParameter("member", "silver");

        newProcess();
        assertEquals(id, PredictIO.getInstance(app).getDeviceIdentifier());
        // "lang" is set after the restart, so the events must carry data kept from before it as
        // well as this new key.
        PredictIO.getInstance(app).setCustomParameter("lang", "fr");
        ServerCalls serverCalls = ServerCalls.getInstance(app);
        serverCalls.sendSonyStaminaActiveEventCall();
        serverCalls.sendExceptionEvent("IOException", "test");
        for (String event : new String[]{"Sony-stamina-mode-detected-on", "exception"}) {
            BackendServer.Event e = postedEvents(event, 1).get(0);
            // The posted body holds the event under a top-level key named by the event's tag.
            JSONObject posted = new JSONObject(e.body).getJSONObject(e.tag);
            assertEquals(id, posted.getString("device_id"));
            JSONObject custom = posted.getJSONObject("custom_data");
            // There are exactly three entries, and the webhook URL travels inside custom_data
            // under its own key.
            assertEquals(3, custom.length());
            assertEquals("silver", custom.getString("member"));
            assertEquals("fr", custom.getString("lang"));
            assertEquals("http://127.0.0.1:9/hook", custom.getString("webhook_destination_url"));
        }
    }

    @Test
    public void appRecreatedReportsSecondsSinceLastActiveAndResumesTheTracker() throws Exception {
        PredictIO predictIO = PredictIO.getInstance(app);
        // Before start(), recreating the app starts no service.
        predictIO.setAppOnCreate(app);
        assertNull(shadowOf(app).peekNextStartedService());

        predictIO.start(null);
        // The services queued by start() are dropped, so the next peek sees only what
        // setAppOnCreate starts.
        shadowOf(app).clearStartedServices();
        Store.setLastActiveTime(app, ShadowSystem.currentTimeMillis());
        ShadowSystemClock.advanceBy(Duration.ofMillis(90500));
        predictIO.setAppOnCreate(app);

        Intent recreated = shadowOf(app).peekNextStartedService();
        assertEquals(PIOUtilService.ACTION_APP_RECREATED_EVENT, recreated.getAction());
        runStartedServices();
        BackendServer.Event appRecreated = postedEvents("app_recreated", 1).get(0);
        JSONObject info = new JSONObject(appRecreated.body).getJSONObject(appRecreated.tag).getJSONObject("info");
        // 90 500 ms is reported as "90": the seconds are whole, with the half second dropped.
        assertEquals("90", info.getString("seconds_since_last_active"));
        // The clock has not moved since the recreate, so the licence check is due two minutes
        // after it.
        assertEquals(ShadowSystem.currentTimeMillis() + 2 * 60 * 1000L, scheduledAlarm(PIOComService.ACTION_LICENSE_CHECK).getTriggerAtMs());
        // The wait lasts up to 500 × 10 ms, idling the main looper, until background work has
        // written the current time as the last active time.
        for (int i = 0; i < 500 && Store.getLastActiveTime(app) != ShadowSystem.currentTimeMillis(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        predictIO.setAppOnCreate(app);
        // With no time gone since last active and the preference off, nothing is started.
        assertNull(shadowOf(app).peekNextStartedService());
        Settings.getInstance(app).setBoolean(Settings.PREF_SERVER_SECONDS_SINCE_LAST_ACTIVE_ENABLED, true);
        predictIO.setAppOnCreate(app);
        // With the preference on, a start is queued even for a gap of 0 seconds.
        assertEquals(0, shadowOf(app).getNextStartedService().getLongExtra(PIOUtilService.ARGS_SECS_SINCE_LAST_ACTIVE, -1));
    }
}
