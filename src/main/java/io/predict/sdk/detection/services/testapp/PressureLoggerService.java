/*
 * Logs barometric pressure, fused location fixes and cell location changes to trip files through
 * TripLogger while the service runs. onStartCommand registers the pressure listener, builds and
 * connects a location client whose onConnected callback then starts location updates, and starts
 * listening for cell location changes. Pressure readings and location fixes are written from
 * AsyncTasks, while cell changes are written on the listener's thread and checked against the
 * static mLastCellLocation. The cell listener keeps itself going by posting delayed update
 * requests through mHandler, and onDestroy tears down all three sources.
 */
package io.predict.sdk.detection.services.testapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.TripLogger;
import io.predict.sdk.common.Utils;
import io.predict.sdk.detection.Settings;

import java.io.IOException;

public class PressureLoggerService extends Service implements
        SensorEventListener,
        LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private SensorManager sensorManager = null;

    private Sensor sensor = null;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Created when the service object is built on the main thread, so the delayed cell update
     * requests posted by the phone state listener run on that looper and can all be cleared in
     * onDestroy.
     */
    private Handler mHandler = new Handler();

    private TelephonyManager mTeleManager;
    /**
     * Text of the last cell location passed to writeCellLocation, compared with the new location's
     * toString so the same cell is not written twice in a row; static, so it is shared by every
     * instance.
     */
    public static String mLastCellLocation = "";

    /**
     * Delay of 10 * 1000 = 10000 ms before the listener asks for the next cell location update.
     */
    private static final long REQUEST_TIME = 10 * 1000;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each source is set up in its own try block, so a failure in one does not stop the others
        // from starting.
        try {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
            sensorManager.registerListener(this, sensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Location listner based on google API
        try {
            // Updates are not requested here; they start in onConnected, because requesting them
            // needs a connected client.
            getLocationRequest();
            LocationRequest.create();


            getGoogleApiClient().connect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        //Phone state and cell Id listner.
        try {
            mTeleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mTeleManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again and sets every source up anew.
        return START_STICKY;
    }

    /**
     * Starts the service.
     *
     * @param context
     */
    public static void start(Context context) {
        try {
            Intent mServiceIntent = new Intent(context, PressureLoggerService.class);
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
            Intent mServiceIntent = new Intent(context, PressureLoggerService.class);
            context.stopService(mServiceIntent);

        } catch (Exception e) {

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // File writing happens off the main thread. The default AsyncTask executor runs tasks one
        // at a time, so rows keep event order. The framework reuses the event object, so the
        // value is read now. For TYPE_PRESSURE, values[0] is the pressure in hPa.
        new SensorEventLoggerTask().execute(event.values[0]);
    }

    /**
     * Runs the file append on a background thread so the sensor callback is not blocked; the
     * pressure is written as its decimal text.
     */
    private class SensorEventLoggerTask extends
            android.os.AsyncTask<Float, Void, Void> {
        @Override
        protected Void doInBackground(Float... values) {
            try {
                TripLogger.appendOnFile(5, values[0]+"");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Builds the client once, with this service as its connection and failure callbacks, and
     * returns the same instance afterwards; synchronized so two callers cannot each build one.
     */
    protected synchronized GoogleApiClient getGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        }
        return mGoogleApiClient;
    }

    /**
     * Lazily builds one request for balanced-power fixes every 2000 ms, with no faster delivery
     * than 2000 ms, and reuses it on later calls.
     */
    protected LocationRequest getLocationRequest() {
        if (mLocationRequest == null) {
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(2000);
            mLocationRequest.setFastestInterval(2000);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        }
        return mLocationRequest;
    }

    private void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                getGoogleApiClient(), getLocationRequest(), this);
    }

    protected void stopLocationUpdates() {
        // Updates are removed before disconnecting, and only from a connected client. A client
        // still connecting is disconnected too, so it never reaches onConnected.
        if (getGoogleApiClient().isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    getGoogleApiClient(), this);
        }
        getGoogleApiClient().disconnect();

    }


    /*
        LOCATION LISTNER
     */
    @Override
    public void onLocationChanged(Location location) {
        // Fixes are written only while Utils.isTrackerRunning reports true; others are dropped.
        if(Utils.isTrackerRunning(this)){
            try{
                new LocationLoggerTask().execute(location);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try{
            // Each teardown step has its own try block, so a failure in one, such as a null
            // sensorManager after setup failed, still lets the others run.
            stopLocationUpdates();
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            sensorManager.unregisterListener(this);
        }catch (Exception e){
            e.printStackTrace();
        }
        // The cell listener and its pending update requests end with the service.
        try{
            mTeleManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            mHandler.removeCallbacksAndMessages(null);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Location updates begin only here; a suspended or failed connection starts nothing, while
        // pressure and cell logging go on.
        startLocationUpdates();

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    private class LocationLoggerTask extends
            android.os.AsyncTask<Location, Void, Void> {
        @Override
        protected Void doInBackground(Location... locations) {
            try {
                writeLocation(locations[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Writes the location
     *
     * @param location the location fix
     * @throws Exception
     */
    public void writeLocation(Location location) throws Exception {
        // Writes one row of latitude, longitude, speed, accuracy and bearing only when
        // PredictIOSdk.isValidToLog allows it; otherwise the fix is dropped.
        if (PredictIOSdk.isValidToLog(this)) {
            StringBuilder msgBuffer = new StringBuilder(100);
            msgBuffer.append(String.valueOf(location.getLatitude()))
                    .append(",").append(String.valueOf(location.getLongitude()))
                    .append(",").append(String.valueOf(location.getSpeed()))
                    .append(",").append(String.valueOf(location.getAccuracy()))
                    .append(",").append(String.valueOf(location.getBearing()));

            TripLogger.appendOnFile(1, msgBuffer.toString());
        }
    }

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCellLocationChanged(CellLocation cellLocation) {
            super.onCellLocationChanged(cellLocation);
            // Auto detection is checked on each change, so turning it off ends cell logging at the
            // next change, unregistering the listener without posting another request.
            Settings settings = Settings.getInstance(getApplicationContext());
            // stops the auto detection if it is turned off.
            if (!settings.isAutoDetectionOn()) {
                mTeleManager.listen(phoneStateListener,
                        PhoneStateListener.LISTEN_NONE);
                return;
            }

            // A null location returns before the delayed request is posted, so no further update
            // is asked for until the system reports another change.
            if (cellLocation == null)
                return;

            try {

                String curLoc = cellLocation.toString();
                // mLastCellLocation is updated only after writeCellLocation returns, so a location
                // whose write throws is tried again on the next identical change; one skipped by
                // isValidToLog still counts as written.
                if (!curLoc.equals(mLastCellLocation)) {
                    writeCellLocation(cellLocation);
                    mLastCellLocation = curLoc;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // request another cell location update after REQUEST_TIME milliseconds.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Auto detection is checked again when the runnable fires, so switching it off
                    // during the wait also ends the chain of requests.
                    if (!Settings.getInstance(getApplicationContext())
                            .isAutoDetectionOn()) {
                        return;
                    }
                    CellLocation.requestLocationUpdate();
                }
            }, REQUEST_TIME);
        }
    };


    /**
     * Writes the cell location.
     *
     * @throws Exception
     */
    public void writeCellLocation(CellLocation location) throws Exception {
        if (PredictIOSdk.isValidToLog(this)) {
            // Builds three parts: the location text with commas turned into colons so it stays one
            // CSV field, the class name, and the text with brackets removed, padded by type. For a
            // GsmCellLocation whose text is [12,34], the row is
            // [12:34],android.telephony.gsm.GsmCellLocation,12,34,,,,, with five empty fields
            // after the values.
            String cellLocationText = location.toString().replace(",", ":");
            String type = location.getClass().getName();
            String mozillaLikeLoc = location.toString().replace("[", "")
                    .replace("]", "");
            if (location instanceof GsmCellLocation) {

                mozillaLikeLoc += ",,,,,";
            }else if (location instanceof CdmaCellLocation) {
                // CDMA values get four empty fields in front instead, and any other type is
                // written as eight commas, so its values appear only in the colon-joined first
                // part.
                mozillaLikeLoc = ",,,,"+mozillaLikeLoc ;
            } else {
                mozillaLikeLoc = ",,,,,,,,";
            }

            String mozillaLatLng = cellLocationText + "," + type +"," + mozillaLikeLoc;

            TripLogger.appendOnFile(0, mozillaLatLng);
        }
    }
}
