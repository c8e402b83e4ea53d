/*
 * Records linear acceleration, gyroscope, rotation vector, game and geomagnetic rotation vector
 * and orientation readings into sensor_data.csv under TripLogger.FILE_DIR while the service runs.
 * onStartCommand sets ACTIVE, opens an appending writer and registers one shared listener for all
 * six sensors; each event's values are copied and handed to an AsyncTask, which formats them by
 * sensor type, and write places them under their header columns after an ISO 8601 timestamp. Rows
 * pass through a BufferedWriter that is flushed every 109 rows and on close. Orientation pitch
 * readings also feed a rolling queue of the last 100, averaged by getAveragePitch.
 */
package io.predict.sdk.detection.services.testapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import io.predict.sdk.common.TripLogger;
import io.predict.sdk.common.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class SensorLoggerService extends Service {

    private SensorManager sensorManager;
    private BufferedWriter mLogWriter;

    /**
     * Directory for the CSV, created if needed each time the writer is set up.
     */
    private static File dir = new File(TripLogger.FILE_DIR);
    public static final String SENSOR_FILE_NAME = "sensor_data.csv";

    /**
     * Set true in onStartCommand and false in onDestroy; background tasks check it and unregister
     * the listener once it is false, so events queued after shutdown are not written.
     */
    public static boolean ACTIVE = false;

    private Sensor mOrientation;
    private Sensor mAcc;
    private Sensor mRotVec;
    private Sensor mGaRotVect;
    private Sensor mGeoRotVect;
    private Sensor mGyro;
    /**
     * Counts rows since the last flush; reset to zero after it passes 108.
     */
    int mFlushLagCount;
    /**
     * Static so getAveragePitch can read it without an instance; replaced with an empty queue on
     * each onCreate.
     */
    private static LimitedQueue mPitchList;

    private SensorEventListener mSensorListenerInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mPitchList = new LimitedQueue(100);
    }

    public static void start(Context context) {
        try {
            Intent mServiceIntent = new Intent(context, SensorLoggerService.class);
            context.startService(mServiceIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the service.
     *
     * @param context
     */
    public static void stop(Context context) {
        try {
            Intent mServiceIntent = new Intent(context, SensorLoggerService.class);
            context.stopService(mServiceIntent);
        } catch (Exception e) {
            //ignore this.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ACTIVE is set before sensors are registered so the first queued events are not discarded
        // by doOnSensorChange.
        ACTIVE = true;
        try {
            // set up log writer.
            setUpLogWriter();
            startSensorLogging();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // START_NOT_STICKY leaves the service stopped if the system kills it, so logging resumes
        // only through another start call.
        return START_NOT_STICKY;
    }

    /**
     * Opens the writer only once; later calls return at once, and writeOnFile calls this before
     * every row so a writer that failed to open is tried again. The header is written only when
     * the file did not exist, so restarts append under the existing header.
     */
    private void setUpLogWriter() {
        if (mLogWriter != null)
            return;

        String header = "";
        dir.mkdirs();
        try {
            File dataFile = new File(dir, SENSOR_FILE_NAME);
            final boolean fileExist = dataFile.exists();
            if (!fileExist) {
                dataFile.createNewFile();
                header = "time,acceleration_x,acceleration_y,acceleration_z,"
                        + "rotation_x,rotation_y,rotation_z,"
                        + "rotation_vector_x,rotation_vector_y,rotation_vector_z,rotation_vector_cos,rotation_vector_radian,"
                        + "geomagnetic_rotation_vector_x,geomagnetic_rotation_vector_y,geomagnetic_rotation_vector_z,geomagnetic_rotation_vector_cos,geomagnetic_rotation_vector_radian,"
                        + "game_rotation_vector_x,game_rotation_vector_y,game_rotation_vector_z,game_rotation_vector,"
                        + "azimuth,pitch,roll";
            }
            // The second argument opens the file in append mode, keeping earlier rows.
            mLogWriter = new BufferedWriter(new FileWriter(dataFile, true));
            if (!fileExist) {
                mLogWriter.append(header + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Sensors are unregistered and ACTIVE cleared before closing, and close flushes any
            // rows still buffered; tasks that run afterwards see ACTIVE false and return before
            // writing.
            stopSensorLogging();
            ACTIVE = false;
            try {
                mLogWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Unregister the sensor listener from the sensor manager
     */
    public void stopSensorLogging() {
        // Passes the same listener instance that was registered, which unregisterListener needs to
        // find and remove it.
        if(sensorManager!=null)
            sensorManager.unregisterListener(getSensorListener());
    }

    private void startSensorLogging() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mRotVec = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        mAcc = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        mGyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mGaRotVect = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        mGeoRotVect = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        mOrientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        // 10000 is a sampling period in microseconds, asking for about 100 events per second from
        // each sensor.
        sensorManager.registerListener(getSensorListener(), mAcc, 10000);
        sensorManager.registerListener(getSensorListener(), mRotVec, 10000);
        sensorManager.registerListener(getSensorListener(), mGyro, 10000);
        sensorManager.registerListener(getSensorListener(), mGaRotVect, 10000);
        sensorManager.registerListener(getSensorListener(), mGeoRotVect, 10000);
        sensorManager.registerListener(getSensorListener(), mOrientation, 10000);
    }

    /**
     * Creates the listener on first use and returns the same object afterwards, so every register
     * and unregister call refers to one listener.
     */
    public SensorEventListener getSensorListener() {

        if (mSensorListenerInstance == null) {
            mSensorListenerInstance = new SensorEventListener() {

                @Override
                public void onSensorChanged(SensorEvent event) {

                    try {
                        // The framework reuses the event object, so its values are copied now.
                        new SensorEventLoggerTask(event.values.clone()).execute(event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };
        }
        return mSensorListenerInstance;
    }

    private class SensorEventLoggerTask extends
            android.os.AsyncTask<SensorEvent, Void, Void> {
        private final float[] mValues;

        /**
         * Holds the copied values; the event is passed only so doOnSensorChange can read its
         * sensor type.
         */
        SensorEventLoggerTask(float[] values) {
            mValues = values;
        }

        @Override
        protected Void doInBackground(SensorEvent... event) {
            try {
                doOnSensorChange(event[0], mValues);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public void doOnSensorChange(SensorEvent event, float[] v) {

        // Once ACTIVE is false, any remaining queued task unregisters the listener and writes
        // nothing.
        if(!ACTIVE){
            stopSensorLogging();
            return;
        }

        try {
            StringBuilder sb = new StringBuilder(10);
            switch (event.sensor.getType()) {
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    // Events with fewer values than their row needs return early, skipping both
                    // the row and the flush count.
                    if (v == null || v.length < 3)
                        return;
                    sb.append(v[0]).append(",").append(v[1]).append(",")
                            .append(v[2]);
                    write(sb.toString(), LOG_TYPE.ACCELEROMETER);
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    if (v == null || v.length < 3)
                        return;
                    sb.append(v[0]).append(",").append(v[1]).append(",")
                            .append(v[2]);
                    write(sb.toString(), LOG_TYPE.GYROSCOPE);
                    break;
                case Sensor.TYPE_ROTATION_VECTOR:
                    // Rotation vector and geomagnetic rotation vector rows take five values and
                    // the game rotation vector four, matching their header columns.
                    if (v == null || v.length < 5)
                        return;
                    sb.append(v[0]).append(",").append(v[1]).append(",")
                            .append(v[2]).append(",").append(v[3])
                            .append(",").append(v[4]);
                    write(sb.toString(), LOG_TYPE.ROTATION_VECTOR);
                    break;
                case Sensor.TYPE_GAME_ROTATION_VECTOR:
                    if (v == null || v.length < 4)
                        return;
                    sb.append(v[0]).append(",").append(v[1]).append(",")
                            .append(v[2]).append(",").append(v[3]);
                    write(sb.toString(), LOG_TYPE.GAME_ROTATION_VECTOR);
                    break;
                case Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR:
                    if (v == null || v.length < 5)
                        return;
                    sb.append(v[0]).append(",").append(v[1]).append(",")
                            .append(v[2]).append(",").append(v[3])
                            .append(",").append(v[4]);
                    write(sb.toString(), LOG_TYPE.GEOMAGNETIC_ROTATION_VECTOR);
                    break;
                case Sensor.TYPE_ORIENTATION:
                    if (v == null || v.length < 3)
                        return;
                    sb.append(v[0]).append(",").append(v[1]).append(",")
                            .append(v[2]);
                    write(sb.toString(), LOG_TYPE.ORIENTATION);
                    // The second orientation value, under the header's pitch column, is kept for
                    // getAveragePitch.
                    mPitchList.add(v[1]);
                    break;
                default:
                    break;
            }

            mFlushLagCount++;
            // Flushes on the 109th counted row and then counts again, so up to 108 rows sit in the
            // buffer between flushes.
            if (mFlushLagCount > 108) {
                // flush the buffer periodically.
                mFlushLagCount = 0;
                mLogWriter.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs onCreate to have run, since mPitchList is created there.
     */
    public static float getAveragePitch() {
        return mPitchList.getAverage();
    }

    public enum LOG_TYPE {
        LOCATION, ACTIVITY, EVENT, ACCELEROMETER, GYROSCOPE, GAME_ROTATION_VECTOR, GEOMAGNETIC_ROTATION_VECTOR, ROTATION_VECTOR, ORIENTATION, EXCEPTION
    }

    /**
     * format the string and write the log.
     *
     * @param data the parameter string.
     * @param type the type of the data.
     */
    public void write(String data, LOG_TYPE type) {
        StringBuilder msgBuffer = new StringBuilder(50);
        // Each row is the timestamp followed by commas that place the values under the 24-column
        // header; a gyroscope row, for example, skips the three acceleration columns with four
        // commas, fills rotation_x to rotation_z, and trailing commas fill the rest.
        msgBuffer.append(Utils.dateToISO8601String(new Date()));
        switch (type) {
            case ACCELEROMETER:
                msgBuffer.append(",").append(data)
                        .append(",,,,,,,,,,,,,,,,,,,,");
                break;
            case GYROSCOPE:
                msgBuffer.append(",,,,").append(data)
                        .append(",,,,,,,,,,,,,,,,,");
                break;
            case ROTATION_VECTOR:
                msgBuffer.append(",,,,,,,").append(data)
                        .append(",,,,,,,,,,,,");
                break;
            case GEOMAGNETIC_ROTATION_VECTOR:
                msgBuffer.append(",,,,,,,,,,,,").append(data)
                        .append(",,,,,,,");
                break;
            case GAME_ROTATION_VECTOR:
                msgBuffer.append(",,,,,,,,,,,,,,,,,").append(data)
                        .append(",,,");
                break;
            case ORIENTATION:
                msgBuffer.append(",,,,,,,,,,,,,,,,,,,,,").append(data);
                break;
            // Types without a case, such as LOCATION, produce a row holding only the timestamp.
            default:
                break;
        }
        writeOnFile(msgBuffer.toString());
    }

    /**
     * Synchronized on the service so setting up the writer and appending a row happen together,
     * one caller at a time.
     */
    private synchronized void writeOnFile(String data) {
        try {
            setUpLogWriter();
            mLogWriter.append(data + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * List that keeps only the newest mLimit values and a running sum of them, so averaging needs
     * no pass over the list. With a limit of 100, the 101st add subtracts and removes the oldest
     * value before appending the new one.
     */
    public class LimitedQueue extends ArrayList<Float> {

        int mLimit = 0;
        float mSum = 0;

        public LimitedQueue(int limit) {
            mLimit = limit;
        }

        @Override
        public boolean add(Float object) {
            if (size() == mLimit) {
                mSum -= get(0);
                remove(0);
            }
            super.add(object);
            mSum += object;
            return true;
        }

        public float getAverage() {
            // Divides the running sum by the current count, so before the queue fills it averages
            // only the values so far; an empty queue gives 0 / 0, which is NaN for floats.
            return mSum / size();
        }
    }

}
