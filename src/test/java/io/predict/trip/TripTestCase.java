package io.predict.trip;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.location.DetectedActivity;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;
import io.predict.PredictIO;
import io.predict.PredictIOListener;
import io.predict.SdkTestCase;
import io.predict.sdk.common.Store;
import io.predict.sdk.detection.state_machine.StateMachine;

import static org.robolectric.Shadows.shadowOf;

/** Drives a trip as the phone would, and records what the host app's listener hears. */
abstract class TripTestCase extends SdkTestCase {

    /** Each call on the listener: the method name, then its argument. */
    protected final List<Object[]> heard = new CopyOnWriteArrayList<>();

    protected void listen() {
        PredictIO.getInstance(app).setListener((PredictIOListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{PredictIOListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == args[0] : 0;
                    heard.add(new Object[]{method.getName(), args[0]});
                    return null;
                }));
    }

    protected List<Object> heard(String callback) {
        List<Object> args = new ArrayList<>();
        for (Object[] call : heard) if (call[0].equals(callback)) args.add(call[1]);
        return args;
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected void activity(int type) {
        Store.getInstance(); // as PIOUtilService does before the state machine: a first Store resets it
        StateMachine.getInstance().onActivityUpdated(app, new DetectedActivity(type, 90));
    }

    /** One GPS fix, as the phone delivers it to the location requests of running services. */
    protected Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        fix.setTime(ShadowSystem.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idleFor(1000);
        return fix;
    }

    /** Trip start by activity, its start fix, then the location window closing: departed. */
    protected void depart(double lat, double lon) throws Exception {
        activity(DetectedActivity.IN_VEHICLE);
        runStartedServices();
        fix(lat, lon);
        idleFor(60_000);
    }

    /** The user is still: the end fix, then the park alarm fires. */
    protected void arrive(double lat, double lon) throws Exception {
        activity(DetectedActivity.STILL);
        runStartedServices();
        fix(lat, lon);
        runService(alarm("mobi.parktag.sdk.ACTION_PARKING_CONFIRMED"));
    }

    /** The body of the event the backend got with this name, waiting a while for it. */
    protected String posted(String event) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            for (BackendServer.Event posted : backend.events()) if (event.equals(posted.event)) return posted.body;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no " + event + " event in " + backend.events());
    }

    /** The intent of the scheduled alarm with this action. */
    protected Intent alarm(String action) {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }
}
