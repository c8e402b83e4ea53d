package io.predict;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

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
}
