/*
 * Records sensor samples in timed windows on its own handler thread and reports a computed result
 * for each window. start resets the run state, takes a wake lock and posts START after an initial
 * delay. START creates a fresh ResultCalculations, posts STOP after the configured recording
 * length and registers the enabled sensors, whose events feed putForCalculation. STOP unregisters
 * the sensors, schedules the next START after the interval delay unless the count is used up,
 * passes the calculated JSON to the listener and, after the last window, calls stop. A non-null
 * listener marks the controller as running; stop clears it, removes pending messages and releases
 * the wake lock.
 */
package io.predict.sdk.detection.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Message;

import io.predict.sdk.common.Log;
import io.predict.sdk.common.ProbableTransport;
import io.predict.sdk.common.models.PTHandlerThread;
import io.predict.sdk.common.models.PTTripState;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.feature_calculation.ResultCalculations;
import io.predict.testapp.testapps.TestAppLog;

import org.json.JSONObject;

public class TMSensorController extends TMBaseSensorController implements SensorEventListener {

    /**
     * Called on the controller's thread once per finished window, with the trip state that was
     * given to start.
     */
    public interface OnSensorStateChange {
        void recordingDone(PTTripState.TripState forTripState, JSONObject values);
    }

    private static final int STOP_SENSOR_UPDATES = 0;

    private static final int START_SENSOR_UPDATES = 1;

    /**
     * Count value meaning windows repeat until stop is called.
     */
    private static final int UN_LIMITED = -1;

    private OnSensorStateChange mOnSensorStateChanged;

    private Context mContext;

    /**
     * Number of windows to record in this run, or UN_LIMITED.
     */
    private int mCount = UN_LIMITED;

    /**
     * Windows finished in the current run, compared against mCount when each STOP is handled.
     */
    private int mCurrentCount = 0;

    private PTTripState.TripState mForTripState;

    private SensorManager sensorManager;

    private ResultCalculations mResultCalculations;

    public TMSensorController(Context context) {
        // This handler and all its sensor events run on the looper of the new PTHandlerThread, not
        // on the caller's thread.
        super(new PTHandlerThread("TMSensorController_Thread").startAndGetLooper(),
                context);
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.mContext = context;
    }

    /**
     *
     * @param forTripState vacated or parked
     * @param listener callback receiving the result of each recording
     * @param initialDelayMs initial delay required to wait before initiating stuff
     * @param count number of recordings to make, or UN_LIMITED
     */
    public void start(PTTripState.TripState forTripState, OnSensorStateChange listener,
                      long initialDelayMs, int count) {

        try {
            // A run already in progress is stopped first so its pending messages, registered
            // sensors and wake lock don't overlap the new run.
            if(isRunning()) {
                try {
                    stop();
                } catch(Exception exc) {
                    exc.printStackTrace();
                }
            }
            // The wake lock is taken before the delayed START, so the CPU stays awake through the
            // initial delay and every later window until stop.
            acquireWakeLock();
            this.mForTripState = forTripState;
            mCount = count;
            // Example: count 3 gives three windows; the third STOP raises mCurrentCount to 3,
            // which is not below 3, so the run stops.
            mCurrentCount = 0;
            mOnSensorStateChanged = listener;
            mResultCalculations = new ResultCalculations();

            Log.writeSTMP("TM_SENSOR_CONTROLLER_STARTED, " + mForTripState.name());

            // With initialDelayMs 0 the first window begins as soon as the handler thread reaches
            // the message.
            sendEmptyMessageDelayed(START_SENSOR_UPDATES, initialDelayMs);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isRunning() {
        return mOnSensorStateChanged != null;
    }

    @Override
    public void stop() {
        try {
            try {
                // Each step has its own catch so a failure in one still lets the later steps run.
                unRegisterSensorUpdates();
            } catch(Exception exc) {
                exc.printStackTrace();
            }
            try {
                // A null token removes every pending START and STOP, so no window begins after
                // stop.
                removeCallbacksAndMessages(null);
            } catch(Exception exc1) {
                exc1.printStackTrace();
            }
            // Clearing the callback ends the run. The handler thread stays for the next start and
            // is quit by the service that owns the controller.
            mOnSensorStateChanged = null;
            mResultCalculations = null;
            releaseWakeLock();
            System.gc();

            Log.writeSTMP("TM_SENSORCONTROLLER_STOPPED, " + mForTripState.name());
        } catch (Exception e) {
        }
    }

    @Override
    public void registerSensorUpdates() {
        Settings settings = Settings.getInstance(mContext);

        // An empty array is passed to putForCalculation for each enabled sensor; getValue returns
        // null for every index of it, so that sensor's keys are put with null before any sample
        // arrives.
        float[] v = {};

        // Acceleration
        if(settings.getBoolean("server_transport_mode_prediction_acceleration_enabled", false)) {
            // Each sensor group is registered only when its setting is true, and every setting
            // defaults to false.
            Sensor mAccelerometer = sensorManager
                    .getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            putForCalculation(Sensor.TYPE_LINEAR_ACCELERATION, v);
            // The frequency settings are sampling periods in microseconds passed to
            // registerListener. The default of 10000 is 10 ms, about 100 samples per second.
            // Events are delivered on this handler's thread, in turn with START and STOP.
            int accelerationDelayMicroSeconds = settings.getInt
                    ("server_transport_mode_prediction_acceleration_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, mAccelerometer, accelerationDelayMicroSeconds, this);
        }

        // Rotation
        if(settings.getBoolean("server_transport_mode_prediction_rotation_enabled", false)) {
            Sensor mRotation = sensorManager
                    .getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            putForCalculation(Sensor.TYPE_GYROSCOPE, v);
            int rotationDelayMicroSeconds = settings.getInt
                    ("server_transport_mode_prediction_rotation_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, mRotation, rotationDelayMicroSeconds, this);
        }

        // Rotation Vector
        if(settings.getBoolean("server_transport_mode_prediction_rotation_vector_enabled", false)) {
            Sensor mRotationVector = sensorManager
                    .getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            putForCalculation(Sensor.TYPE_ROTATION_VECTOR, v);
            int rotationVectorDelayMicroSeconds = settings.getInt
                    ("server_transport_mode_prediction_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, mRotationVector, rotationVectorDelayMicroSeconds, this);
        }

        // Geomagnetic Rotation Vector
        if(settings.getBoolean("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", false)) {
            Sensor mGeomagneticRotationVector = sensorManager
                    .getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
            putForCalculation(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR, v);
            int geomagneticRotationVectorDelayMicroSeconds = settings.getInt
                    ("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, mGeomagneticRotationVector, geomagneticRotationVectorDelayMicroSeconds, this);
        }

        // Game Rotation Vector
        if(settings.getBoolean("server_transport_mode_prediction_game_rotation_vector_enabled", false)) {
            Sensor mGameRotationVector = sensorManager
                    .getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            putForCalculation(Sensor.TYPE_GAME_ROTATION_VECTOR, v);
            int gameRotationVectorDelayMicroSeconds = settings.getInt
                    ("server_transport_mode_prediction_game_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, mGameRotationVector, gameRotationVectorDelayMicroSeconds, this);
        }

        // Azimuth, Pitch, Roll
        if(settings.getBoolean("server_transport_mode_prediction_azimuth_pitch_roll_enabled", false)) {
            Sensor mOrientation = sensorManager
                    .getDefaultSensor(Sensor.TYPE_ORIENTATION);
            // TYPE_ORIENTATION reports azimuth, pitch and roll in degrees at indices 0, 1 and 2,
            // stored under those names.
            putForCalculation(Sensor.TYPE_ORIENTATION, v);
            int orientationDelayMicroSeconds = settings.getInt
                    ("server_transport_mode_prediction_azimuth_pitch_roll_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, mOrientation, orientationDelayMicroSeconds, this);
        }
    }

    @Override
    public void unRegisterSensorUpdates() {
        if (sensorManager != null) {
            // Unregistering with only the listener removes it from every sensor it was registered
            // for.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        putForCalculation(event.sensor.getType(), event.values);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void putForCalculation(int sensorType, float[] v) {
        // Exceptions are swallowed, so a sample arriving while mResultCalculations is null is
        // dropped rather than thrown on the handler thread.
        try {

            switch (sensorType) {

                case Sensor.TYPE_LINEAR_ACCELERATION:

                    mResultCalculations.put("acceleration_x", getValue(v, 0));
                    mResultCalculations.put("acceleration_y", getValue(v, 1));
                    mResultCalculations.put("acceleration_z", getValue(v, 2));

                    break;

                case Sensor.TYPE_GYROSCOPE:

                    mResultCalculations.put("rotation_x", getValue(v, 0));
                    mResultCalculations.put("rotation_y", getValue(v, 1));
                    mResultCalculations.put("rotation_z", getValue(v, 2));

                    break;

                case Sensor.TYPE_PRESSURE:

                    mResultCalculations.put("pressure", getValue(v, 0));

                    break;

                case Sensor.TYPE_ORIENTATION:

                    mResultCalculations.put("azimuth", getValue(v, 0));
                    mResultCalculations.put("pitch", getValue(v, 1));
                    mResultCalculations.put("roll", getValue(v, 2));

                    break;

                case Sensor.TYPE_ROTATION_VECTOR:

                    mResultCalculations.put("rotation_vector_x", getValue(v, 0));
                    mResultCalculations.put("rotation_vector_y", getValue(v, 1));
                    mResultCalculations.put("rotation_vector_z", getValue(v, 2));
                    // Index 3 of a rotation vector is the scalar component cos(θ/2) and index 4 is
                    // an optional accuracy value, so devices that send only four values get null
                    // for the radian key through getValue.
                    mResultCalculations.put("rotation_vector_cos", getValue(v, 3));
                    mResultCalculations.put("rotation_vector_radian", getValue(v, 4));

                    break;

                case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:

                    mResultCalculations.put("geomagnetic_rotation_vector_x", getValue(v, 0));
                    mResultCalculations.put("geomagnetic_rotation_vector_y", getValue(v, 1));
                    mResultCalculations.put("geomagnetic_rotation_vector_z", getValue(v, 2));
                    mResultCalculations.put("geomagnetic_rotation_vector_cos", getValue(v, 3));
                    mResultCalculations.put("geomagnetic_rotation_vector_radian", getValue(v, 4));

                    break;

                case Sensor.TYPE_GAME_ROTATION_VECTOR:

                    mResultCalculations.put("game_rotation_vector_x", getValue(v, 0));
                    mResultCalculations.put("game_rotation_vector_y", getValue(v, 1));
                    mResultCalculations.put("game_rotation_vector_z", getValue(v, 2));
                    // The game rotation vector has no accuracy value, so only indices 0 to 3 are
                    // read.
                    mResultCalculations.put("game_rotation_vector", getValue(v, 3));

                    break;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public Double getValue(float[] values, int index) {
        Double value = null;
        // Example: a three-value event asked for index 3 returns null instead of throwing.
        if (values.length > index)
            value = (double) values[index];
        return value;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        Settings settings = Settings.getInstance(mContext);

        switch (msg.what) {
            case STOP_SENSOR_UPDATES: {

                ProbableTransport.getInstance().stop();

                TestAppLog.sendLog("Sensor logging finished.", TestAppLog.LOGGING_DETAIL);

                // Sensors are unregistered at the end of each window and registered again at the
                // next START, so none run during the interval delay.
                unRegisterSensorUpdates();

                // The setting is in seconds and converted with a long multiply; 30 gives 30000 ms
                // between windows.
                long intervalDelayMs = 1000L * settings.getInt
                        ("server_transport_mode_prediction_interval_delay_seconds", Settings.DEFAULT_STMP_INTERVAL_DELAY_SECONDS);

                boolean doStop = false;

                // With UN_LIMITED the next window is always scheduled and doStop stays false.
                if (mCount == UN_LIMITED) {
                    sendEmptyMessageDelayed(START_SENSOR_UPDATES, intervalDelayMs);
                } else {
                    mCurrentCount++;
                    if (mCurrentCount < mCount) {
                        sendEmptyMessageDelayed(START_SENSOR_UPDATES, intervalDelayMs);
                    } else {
                        doStop = true;
                    }
                }

                // The result is delivered after the next START is queued but before stop, so
                // during the final callback isRunning is still true.
                mOnSensorStateChanged.recordingDone(mForTripState, mResultCalculations.calculateResult());

                if (doStop) {
                    // stop removes pending messages, clears the listener and releases the wake
                    // lock; on this path no next START was queued.
                    stop();
                }

                // Cleared so samples still queued after unregistering are dropped by
                // putForCalculation until START creates a new ResultCalculations.
                mResultCalculations = null;

                System.gc();

                break;
            }
            case START_SENSOR_UPDATES: {
                // Each window starts with a fresh calculation, so no samples carry over from the
                // previous window.
                mResultCalculations = new ResultCalculations();

                TestAppLog.sendLog("Sensor logging started.", TestAppLog.LOGGING_DETAIL);

                long lengthMs = 1000L * settings.getInt
                        ("server_transport_mode_prediction_recording_length_seconds", Settings.DEFAULT_STMP_RECORDING_LENGTH_SECONDS);

                // STOP is queued just before the sensors are registered, so the window length
                // counts from START handling; a setting of 10 ends the window 10000 ms later.
                sendEmptyMessageDelayed(STOP_SENSOR_UPDATES, lengthMs);

                registerSensorUpdates();

                break;
            }
        }
    }
}
