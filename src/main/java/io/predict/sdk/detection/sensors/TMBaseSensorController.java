/*
 * Base for sensor controllers that are Handlers on a supplied looper, so their messages and
 * subclass work run on that looper's thread. It owns at most one partial wake lock at a time:
 * acquireWakeLock releases any held lock before taking a new one, and releaseWakeLock drops it and
 * clears the field. getType maps a trip state to a label.
 */
package io.predict.sdk.detection.sensors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import io.predict.sdk.common.models.PTTripState;

public abstract class TMBaseSensorController extends Handler {

    private Context mContext;
    private PowerManager.WakeLock mWakeLock;

    TMBaseSensorController(Looper looper, Context context) {
        super(looper);
        this.mContext = context;
    }

    public abstract boolean isRunning();

    public abstract void stop();

    public abstract void registerSensorUpdates ();

    public abstract void unRegisterSensorUpdates ();

    public abstract void putForCalculation(int sensorType, float[] v);

    public abstract Double getValue(float[] values, int index);

    /**
     * Acquires wakelock before updating sensor values
     * Also checks for previous wake lock and releasing it
     */
    public void acquireWakeLock() {
        PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

        // Releasing first keeps repeated acquire calls from overwriting the field while a lock is
        // still held.
        releaseWakeLock();

        // A partial wake lock keeps the CPU running with the screen off; acquire() without a
        // timeout holds it until released.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PARTIAL_WAKE_LOCK");
        mWakeLock.acquire();
    }

    /**
     * Releases wake lock
     */
    public void releaseWakeLock() {
        // A lock that is no longer held stays in the field; only a held lock is released and
        // cleared.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    public static String getType(PTTripState.TripState forTripState) {

        String type = "";
        // VACATED gives "Pre-Vacated", PARKED gives "Post-Vacated", and any other state gives an
        // empty string.
        switch (forTripState) {

            case VACATED:
                type = "Pre-Vacated";
                break;
            case PARKED:
                type = "Post-Vacated";
                break;
        }
        return type;
    }

}
