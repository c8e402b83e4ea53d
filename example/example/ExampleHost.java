package example;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.lang.reflect.Method;

import backend.BackendServer;
import io.predict.PredictIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * Launcher of the example host (run by the Maven profile "example", asserts nothing): Robolectric
 * plays the phone. The user grants the location permission (not with -Dexample.permission=false),
 * the backend stand-in runs on 127.0.0.1, then the app process starts (ExampleApp.onCreate) and
 * the services the SDK asked for are run as the phone would run them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        BackendServer backend = BackendServer.start();
        System.setProperty("io.predict.sdk.base_url", backend.url());
        if (!"false".equals(System.getProperty("example.permission"))) {
            InstrumentationRegistry.getInstrumentation().getUiAutomation()
                    .grantRuntimePermission("io.predict.sdk", Manifest.permission.ACCESS_FINE_LOCATION);
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("[phone] runs " + intent.getComponent().getShortClassName() + " " + intent.getAction());
            run(intent);
        }
        System.out.println("[app] getStatus() = " + PredictIO.getInstance(app).getStatus());
        backend.stop();
    }

    /** An IntentService's work runs off the main thread while the main looper delivers results. */
    @SuppressWarnings("unchecked")
    private static void run(final Intent intent) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        if (!IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        final Service service = Robolectric.buildService(type, intent).create().get();
        final Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        Thread worker = new Thread(() -> {
            try {
                work.invoke(service, intent);
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
        });
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
