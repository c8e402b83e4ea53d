/*
 * Records device motion sensors in fixed-length windows on a dedicated handler thread and reduces
 * each window to a JSON result for a given trip state. start() resets the run state, takes a wake
 * lock and posts a START message after the initial delay. START opens a window and registers the
 * enabled sensors, whose events pass through onSensorChanged into putForCalculation; STOP, posted
 * 10 seconds later, closes the window. In unlimited mode windows repeat every 10 seconds without
 * being reported. In limited mode finished windows are collected until the requested count is
 * reached, then the listener receives one result per window and stop() ends the run.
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

import java.util.ArrayList;

import org.json.JSONArray;

public class TMSensorWindowedController extends TMBaseSensorController implements SensorEventListener {
    /**
     * Message codes handled by handleMessage; STOP closes the current window and START opens a new
     * one.
     */
    private static final int STOP_SENSOR_UPDATES = 0;
    private static final int START_SENSOR_UPDATES = 1;
    /**
     * Window count meaning "repeat until stopped"; in this mode no result is ever delivered to the
     * listener.
     */
    private static final int UN_LIMITED = -1;
    /**
     * Called on the handler thread once per limited run, with the trip state passed to start and
     * an array holding one calculated result per window.
     */
    public interface OnSensorStateChange {
        void windowRecordingDone(PTTripState.TripState forTripState, JSONArray calculationResult);
    }
    private PTTripState.TripState mForTripState;
    private SensorManager sensorManager;
    private OnSensorStateChange mOnSensorStateChanged;
    private Context mContext;
    /**
     * Number of windows to record before reporting, or UN_LIMITED.
     */
    private int mCount= UN_LIMITED;
    /**
     * Windows completed so far in the current run; reset by start.
     */
    private int mCurrentCount= 0;
    /**
     * Accumulator for the window being recorded; replaced at each START and set to null by stop.
     */
    private ResultCalculations mResultCalculations;
    /**
     * Finished windows in recording order; only filled in limited mode.
     */
    private ArrayList<ResultCalculations> mResultCalculationsArrayList;
    public TMSensorWindowedController(Context context) {
        // The handler is bound to a new thread's looper, so every message and every sensor
        // callback runs on that one thread.
        super(new PTHandlerThread("MSensorWindowedController_Thread").startAndGetLooper(),context);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mContext=context;
    }
    /**
     * Example: initDelay 5000 and listenedWindowCount 3 give windows at 5–15 s, 15–25 s and 25–35
     * s after the call, since limited windows restart with no gap, and the listener then receives
     * an array of three results.
     */
    public void start(PTTripState.TripState forTripState,OnSensorStateChange listener,long initDelay,int listenedWindowCount) {
        try {
            // Restarting while a run is live first drops the old run's sensors, pending messages
            // and wake lock, so the two runs never mix.
            if (isRunning()) {
                try {
                    stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Held until stop() so the CPU keeps running through the initial delay and between
            // windows.
            acquireWakeLock();
            mForTripState = forTripState;
            mCount= listenedWindowCount;
            mCurrentCount=0;
            mOnSensorStateChanged = listener;
            // Fresh accumulators discard anything left from an earlier run.
            mResultCalculations = new ResultCalculations();
            mResultCalculationsArrayList= new ArrayList<>();
            Log.writeSTMP("TM_SENSOR_CONTROLLER_STARTED, " + mForTripState.name());
            // Sensors are not registered here; that happens only when this START message is
            // handled.
            sendEmptyMessageDelayed(START_SENSOR_UPDATES,initDelay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean isRunning() {
        // A non-null listener is the only running flag; stop() clears it.
        return mOnSensorStateChanged != null;
    }

    @Override
    public void stop() {
        try {
            try {
                unRegisterSensorUpdates();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // A null token removes every pending START and STOP, so no window can open after
                // the run ends.
                removeCallbacksAndMessages(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clearing the listener ends the run. The handler thread stays for the next start and
            // is quit by the service that owns the controller.
            mOnSensorStateChanged = null;
            mResultCalculations=null;
            releaseWakeLock();
            System.gc();
            Log.writeSTMP("TM_SENSORCONTROLLER_STOPPED, " + mForTripState.name());
        } catch (Exception e) {
            // ignored
        }
    }
    @Override
    public void registerSensorUpdates() {
        Settings settings = Settings.getInstance(mContext);
        // Passing this empty array to putForCalculation makes getValue return null for every axis,
        // putting the sensor's keys into the window before its first event.
        float[] values = {};
        if (settings.getBoolean("server_transport_mode_prediction_acceleration_enabled", false)) {
            Sensor acc = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            putForCalculation(Sensor.TYPE_LINEAR_ACCELERATION, values);
            // The delay is in microseconds: the default 10000 asks for about one reading every 10
            // ms, or roughly 100 Hz. Events are delivered on this handler's thread.
            int accDelayMicros = settings.getInt("server_transport_mode_prediction_acceleration_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            // The last argument is this handler, which is why callbacks arrive on the controller's
            // own thread.
            sensorManager.registerListener(this, acc, accDelayMicros, this);
        }
        if (settings.getBoolean("server_transport_mode_prediction_rotation_enabled", false)) {
            Sensor rot = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            putForCalculation(Sensor.TYPE_GYROSCOPE, values);
            int rotDelayMicros = settings.getInt("server_transport_mode_prediction_rotation_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, rot, rotDelayMicros, this);
        }
        if (settings.getBoolean("server_transport_mode_prediction_rotation_vector_enabled", false)) {
            Sensor rotVec = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            putForCalculation(Sensor.TYPE_ROTATION_VECTOR, values);
            int rotVectorDelayMicros = settings.getInt("server_transport_mode_prediction_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, rotVec, rotVectorDelayMicros, this);
        }
        if (settings.getBoolean("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", false)) {
            Sensor geoRotVect = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
            putForCalculation(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR, values);
            int geoRotationVectorDelayMicros = settings.getInt("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, geoRotVect, geoRotationVectorDelayMicros, this);
        }
        if (settings.getBoolean("server_transport_mode_prediction_game_rotation_vector_enabled", false)) {
            Sensor gaRotVect = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            putForCalculation(Sensor.TYPE_GAME_ROTATION_VECTOR, values);
            int gaRotationVectorDelayMicros = settings.getInt("server_transport_mode_prediction_game_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, gaRotVect, gaRotationVectorDelayMicros, this);
        }
        if (settings.getBoolean("server_transport_mode_prediction_azimuth_pitch_roll_enabled", false)) {
            Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            putForCalculation(Sensor.TYPE_ORIENTATION, values);
            int orientationDelayMicros = settings.getInt("server_transport_mode_prediction_azimuth_pitch_roll_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS);
            sensorManager.registerListener(this, orientation, orientationDelayMicros, this);
        }
    }

    @Override
    public void unRegisterSensorUpdates() {
        if (null != sensorManager) {
            // Unregistering the listener alone removes it from every sensor registered above in
            // one call.
            sensorManager.unregisterListener(this);
        }
    }
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each event is added to whatever window is open at the moment, keyed by the event's
        // sensor type.
        putForCalculation(event.sensor.getType(), event.values);
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    @Override
    public void putForCalculation(int sensorType, float[] values) {
        // If the accumulator is null, as after stop(), the put throws and the exception is
        // swallowed, so the event is dropped rather than ending the handler thread.
        try {
            switch (sensorType) {
                case Sensor.TYPE_GYROSCOPE: {
                    mResultCalculations.put("rotation_x", getValue(values, 0));
                    mResultCalculations.put("rotation_y", getValue(values, 1));
                    mResultCalculations.put("rotation_z", getValue(values, 2));
                    break;
                }
                case Sensor.TYPE_LINEAR_ACCELERATION: {
                    mResultCalculations.put("acceleration_x", getValue(values, 0));
                    mResultCalculations.put("acceleration_y", getValue(values, 1));
                    mResultCalculations.put("acceleration_z", getValue(values, 2));
                    break;
                }
                case Sensor.TYPE_ROTATION_VECTOR: {
                    mResultCalculations.put("rotation_vector_x", getValue(values, 0));
                    mResultCalculations.put("rotation_vector_y", getValue(values, 1));
                    mResultCalculations.put("rotation_vector_z", getValue(values, 2));
                    mResultCalculations.put("rotation_vector_cos", getValue(values, 3));
                    mResultCalculations.put("rotation_vector_radian", getValue(values, 4));
                    break;
                }
                case Sensor.TYPE_GAME_ROTATION_VECTOR: {
                    mResultCalculations.put("game_rotation_vector_x", getValue(values, 0));
                    mResultCalculations.put("game_rotation_vector_y", getValue(values, 1));
                    mResultCalculations.put("game_rotation_vector_z", getValue(values, 2));
                    mResultCalculations.put("game_rotation_vector", getValue(values, 3));
                    break;
                }
                case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR: {
                    mResultCalculations.put("geomagnetic_rotation_vector_x", getValue(values, 0));
                    mResultCalculations.put("geomagnetic_rotation_vector_y", getValue(values, 1));
                    mResultCalculations.put("geomagnetic_rotation_vector_z", getValue(values, 2));
                    mResultCalculations.put("geomagnetic_rotation_vector_cos", getValue(values, 3));
                    mResultCalculations.put("geomagnetic_rotation_vector_radian", getValue(values, 4));
                    break;
                }
                case Sensor.TYPE_ORIENTATION: {
                    mResultCalculations.put("azimuth", getValue(values, 0));
                    mResultCalculations.put("pitch", getValue(values, 1));
                    mResultCalculations.put("roll", getValue(values, 2));
                    break;
                }
                case Sensor.TYPE_PRESSURE: {
                    mResultCalculations.put("pressure", getValue(values, 0));
                    break;
                }
            }
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public Double getValue(float[] values, int index) {
        Double value = null;
        if (values.length > index) {
            value = (double) values[index];
        }
        return value;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        boolean stopRequired = false;
        Settings settings = Settings.getInstance(mContext);
        switch (msg.what) {
            case STOP_SENSOR_UPDATES: {
                ProbableTransport.getInstance().stop();
                TestAppLog.sendLog("Sensor logging finished.", TestAppLog.LOGGING_DETAIL);
                unRegisterSensorUpdates();
                long intervalDelaySeconds = settings.getInt("server_transport_mode_prediction_interval_delay_seconds", Settings.DEFAULT_STMP_INTERVAL_DELAY_SECONDS);
                // the configured delay is overridden by a fixed value
                intervalDelaySeconds=10;
                JSONArray calculationResult;
                // Unlimited mode never stores the window; the next one opens 10 seconds after this
                // one closes.
                if (mCount == UN_LIMITED) {
                    sendEmptyMessageDelayed(START_SENSOR_UPDATES, intervalDelaySeconds*1000);
                } else {
                    // Limited mode keeps the closed window before counting it.
                    mResultCalculationsArrayList.add(mResultCalculations);
                    mCurrentCount++;
                    // With mCount 3, the first and second STOP give counts 1 and 2 and reopen at
                    // once; the third gives 3, which is not below 3, so results are calculated and
                    // reported.
                    if (mCurrentCount < mCount) {
                        sendEmptyMessageDelayed(START_SENSOR_UPDATES, 0);
                    } else {
                        stopRequired = true;
                        calculationResult=calculateResultAndReturnArray(mResultCalculationsArrayList);
                        // The listener runs before stop(), so isRunning() is still true inside the
                        // callback.
                        mOnSensorStateChanged.windowRecordingDone(mForTripState, calculationResult);
                    }
                }
                if (stopRequired) {
                    // Cleanup follows the callback, so the list is released only after its results
                    // have been computed.
                    stop();
                    mResultCalculations =null;
                    mResultCalculationsArrayList=null;
                    System.gc();
                }
                break;
            }
            case START_SENSOR_UPDATES: {
                // A new accumulator ensures the window starts without data from the previous one.
                mResultCalculations = new ResultCalculations();
                TestAppLog.sendLog("Sensor logging started.", TestAppLog.LOGGING_DETAIL);
                long lengthSeconds = settings.getInt("server_transport_mode_prediction_recording_length_seconds", Settings.DEFAULT_STMP_RECORDING_LENGTH_SECONDS);
                // the configured recording length is overridden by a fixed value
                lengthSeconds=10;
                // The STOP is queued before sensors register, so the window's 10 seconds are
                // counted from this point.
                sendEmptyMessageDelayed(STOP_SENSOR_UPDATES, lengthSeconds*1000);
                mResultCalculations = new ResultCalculations();
                registerSensorUpdates();
                break;
            }
        }
    }
    /**
     * Calculates each window's result in recording order; an empty list gives an empty array.
     */
    public JSONArray calculateResultAndReturnArray(ArrayList<ResultCalculations> resultCalculationsArrayList){
        JSONArray resultsJsonArray=new JSONArray();
        for(ResultCalculations resultCalculation:resultCalculationsArrayList)
            resultsJsonArray.put(resultCalculation.calculateResult());
        return resultsJsonArray;
    }
}
