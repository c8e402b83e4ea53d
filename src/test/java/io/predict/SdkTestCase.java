package io.predict;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;
import io.predict.sdk.common.Store;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOUtilService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the SDK's tests. Robolectric keeps one class loader for every test of a run, so the
 * SDK's singletons would carry one test's state into the next: each test starts from them cleared,
 * as in a fresh process, with the backend stand-in on 127.0.0.1 and the location permission
 * granted by the host app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    private static final String[][] PROCESS_STATE = {
            {"io.predict.PredictIO", "sContext", "sPredictIO", "sPredictIOListener", "sPIOActivationListener"},
            {"io.predict.sdk.detection.Settings", "mSingletonInstance"},
            {"io.predict.sdk.common.Store", "sParkTagStore", "sArrivedPIOTripSegment"},
            {"io.predict.sdk.network.ServerCalls", "instance"},
            {"io.predict.sdk.detection.state_machine.StateMachine", "mInstance"},
            {"io.predict.sdk.PredictIOCallbacks", "instance"},
            {"io.predict.sdk.common.models.FamiliarVisits", "mInstance"},
            {"io.predict.sdk.common.models.AirplaneTravelDetector", "sInstance"},
            {"io.predict.sdk.common.LastParkingQueue", "instance"},
            {"io.predict.sdk.search.ParkingProximity", "instance"},
            {"io.predict.sdk.detection.receivers.ScreenOnOffReceiver", "sReceiver"},
            {"io.predict.sdk.detection.services.PIOLocationService", "mLocation"},
            {"io.predict.testapp.testapps.TestAppLog", "instance"},
            {"io.predict.testapp.parktag.TripRecorder", "instance"},
            {"io.predict.testapp.parkybot.PBRecorder", "mInstance"},
    };

    protected Application app;
    protected BackendServer backend;

    /** Each call on the listener set by listen(): the method name, then its argument. */
    private final List<Object[]> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUpSdk() throws Exception {
        for (String[] row : PROCESS_STATE) {
            Class<?> owner = Class.forName(row[0]);
            for (int i = 1; i < row.length; i++) {
                Field field = owner.getDeclaredField(row[i]);
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        io.predict.sdk.detection.services.PIOLocationService.ACTIVE = false;
        for (PendingIntent registered : ActivityRecognition.ActivityRecognitionApi.getRegisteredIntents().keySet()) {
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(null, registered);
        }
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        backend = BackendServer.start();
        System.setProperty("io.predict.sdk.base_url", backend.url());
    }

    @After
    public void tearDownSdk() {
        backend.stop();
        System.clearProperty("io.predict.sdk.base_url");
    }

    /**
     * Runs the code on a worker thread, as the phone runs an IntentService's work, while the main
     * looper delivers what the worker waits for (network results are posted to the main thread).
     */
    protected void runOffMain(final Runnable work) throws Exception {
        final Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        worker.start();
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (worker.isAlive() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        if (worker.isAlive()) throw new AssertionError("worker still running");
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    /**
     * Runs every service start that the SDK asked the phone for, in order, until none is left, and
     * returns the intents that were run.
     */
    protected List<Intent> runStartedServices() throws Exception {
        List<Intent> ran = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
            ran.add(intent);
        }
        return ran;
    }

    /** Runs one service start as the phone would: an IntentService's work off the main thread. */
    @SuppressWarnings("unchecked")
    protected Service runService(final Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (IntentService.class.isAssignableFrom(type)) {
            final IntentService service = (IntentService) Robolectric.buildService(type, intent).create().get();
            final Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            work.setAccessible(true);
            runOffMain(new Runnable() {
                @Override
                public void run() {
                    try {
                        work.invoke(service, intent);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            return service;
        }
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Sets a listener of the host app's own that records each callback in heard. */
    protected void listen() {
        PredictIO.getInstance(app).setListener((PredictIOListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{PredictIOListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : 0;
                    heard.add(new Object[]{method.getName(), args[0]});
                    return null;
                }));
    }

    /** The argument of each call of this callback, in order. */
    protected List<Object> heard(String callback) {
        List<Object> args = new ArrayList<>();
        for (Object[] call : heard) if (call[0].equals(callback)) args.add(call[1]);
        return args;
    }

    /** Search on, and listen(); the phone has been up a while (the SDK takes time 0 as a search just made). */
    protected void enableSearch() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Settings.getInstance(app).setAppSearchStatus(true);
        listen();
        Store.getInstance();
    }

    /** The phone's activity recognition sends PIOUtilService a result: this activity at 90 %, UNKNOWN at 10 %. */
    protected void reportActivity(int type) throws Exception {
        ActivityRecognitionResult result = new ActivityRecognitionResult(List.of(
                new DetectedActivity(type, 90), new DetectedActivity(DetectedActivity.UNKNOWN, 10)),
                System.currentTimeMillis());
        runService(new Intent(app, PIOUtilService.class).setAction(PIOUtilService.ACTION_ACTIVITY_RECOGNITION)
                .putExtra(ActivityRecognitionResult.class.getName(), result));
    }

    /** A GPS fix, stamped now by the phone's clocks. */
    protected static Location gpsFix(double lat, double lon, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(ShadowSystem.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** The phone delivers the fix to the location requests of running services. */
    protected static Location simulateFix(Location fix) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        return fix;
    }

    /** The scheduled alarm whose intent has this action, or null. */
    protected ScheduledAlarm scheduledAlarm(String action) {
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        }
        return null;
    }

    /** The alarm with this action goes off: its intent is run. */
    protected void fireAlarm(String action) throws Exception {
        ScheduledAlarm alarm = scheduledAlarm(action);
        if (alarm == null) throw new AssertionError("no alarm for " + action);
        runService(shadowOf(alarm.operation).getSavedIntent());
    }

    /** The events of this name the backend got, waiting up to 10 s (idling the main looper) for at least count. */
    protected List<BackendServer.Event> postedEvents(String name, int count) throws InterruptedException {
        List<BackendServer.Event> found = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            found.clear();
            for (BackendServer.Event event : backend.events()) if (name.equals(event.event)) found.add(event);
            if (found.size() >= count) return found;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("fewer than " + count + " " + name + " events in " + backend.events());
    }
}
