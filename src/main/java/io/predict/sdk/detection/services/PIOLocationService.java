/*
 * Keeps fused location updates running for a limited time, set by the action each start command
 * carries (STARTING_POINT, ENDING_POINT or SEARCH). onStartCommand stores the action, builds the
 * LocationRequest and connects the GoogleApiClient; updates begin in onConnected, and a non-SEARCH
 * action also arms a timer that calls requestDisconnection. Each fix goes to the SDK listener,
 * Realm, the log and the StateMachine, then, when parking search is enabled and the trip is by
 * car, to ParkingProximity, while its speed picks an ACCURACY level that resets the update
 * intervals. The latest fix sits in a static field read by getLastLocation.
 */
package io.predict.sdk.detection.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import io.predict.PredictIO;
import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.RealmManager;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.Utils;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.state_machine.StateMachine;
import io.predict.sdk.search.ParkingProximity;

public class PIOLocationService extends Service implements LocationListener,PIOLocationServiceCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /*
    Invariants
     */

    /* Requests */
    public static final  String STARTING_POINT = "STARTING_POINT";
    /**
     * STARTING_POINT and ENDING_POINT get a disconnection timer in onStartCommand; SEARCH gets
     * none, and STARTING_POINT turns into SEARCH at the timer when parking search is enabled.
     */
    public static final String ENDING_POINT = "ENDING_POINT";
    public static final String SEARCH = "SEARCH";
    /**
     * Seconds; the default for the "gps_on_time_for_start_point" setting, multiplied by 1000 in
     * setupDisconnectionHandler.
     */
    public static final int START_POINT_DELAY = 60;
    public static final float LOCATION_ACCURACY_TOLERANCE = 15;

    /* Variables */
    public static boolean ACTIVE = false;

    /**
     * Built lazily by getGoogleApiClient, so connect, update removal and disconnect all act on the
     * same client.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Built once from mAccuracy; later level changes edit this same object in onLocationChanged.
     */
    private LocationRequest mLocationRequest;

    private Context mContext;
    private ParkingProximity mSearchManager;

    /**
     * Level the request intervals were last set to; onCreate starts it at Parking, so the first
     * request asks for 500 ms updates.
     */
    private ACCURACY mAccuracy;

    /**
     * Static, so getLastLocation can read the last fix from any instance without a reference to
     * the service.
     */
    private static Location mLocation;
    private PredictIO mPredictIOInstance;

    /**
     * Action of the latest start command; requestDisconnection may switch it from STARTING_POINT
     * to SEARCH.
     */
    private String mRequestType;
    private Store mStoreInstance;

    /**
     * Holds the timed disconnection and is handed to StateMachine with every fix; it stays null
     * while only SEARCH commands have arrived.
     */
    private Handler mDisconnectionHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mPredictIOInstance = PredictIO.getInstance(mContext);
        mStoreInstance = Store.getInstance();
        mSearchManager = ParkingProximity.getInstance();
        mAccuracy = ACCURACY.Parking;
    }

    /**
     * A start with a new action while the service runs delivers another onStartCommand to the same
     * instance, which overwrites mRequestType.
     */
    public static void start(Context context, String action) {
        Intent intent = new Intent(context, PIOLocationService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    /**
     * Leads to onDestroy, which removes updates and cancels the pending disconnection.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, PIOLocationService.class);
        context.stopService(intent);
    }

    /**
     * Builds a GoogleApiClient. Uses addApi() method to request the LocationServices API.
     */
    protected synchronized GoogleApiClient getGoogleApiClient() {
        // The synchronized check keeps concurrent callers from building two clients.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        return mGoogleApiClient;
    }

    /**
     * Sets up the location request with high accuracy priority and the update intervals
     * of the current accuracy level.
     */
    protected LocationRequest getLocationRequest() {
        if(mLocationRequest == null) {
            mLocationRequest = new LocationRequest();
            // Sets the desired interval for active location updates. This interval is
            // inexact. You may not receive updates at all if no location sources are available, or
            // you may receive them slower than requested. You may also receive updates faster than
            // requested if other applications are requesting location at a faster interval.
            mLocationRequest.setInterval(mAccuracy.getInterval());
            // Sets the fastest rate for active location updates. This interval is exact, and your
            // application will never receive updates faster than this value.
            mLocationRequest.setFastestInterval(mAccuracy.getFastestInterval());
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        return mLocationRequest;
    }

    private void startLocationUpdates() {
        // Called from onConnected; a repeated request with the same listener replaces the earlier
        // one in the fused API.
        LocationServices.FusedLocationApi.requestLocationUpdates(getGoogleApiClient(), getLocationRequest(), this);
    }
    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {

        // Removing location requests when they are no longer needed helps battery performance.
        // A client still connecting is disconnected too, so it never reaches onConnected.
        if(getGoogleApiClient().isConnected()){
            // Removal is tried only on a connected client; the disconnect below runs in either
            // case.
            LocationServices.FusedLocationApi.removeLocationUpdates(getGoogleApiClient(), this);
        }
        getGoogleApiClient().disconnect();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through start and stop.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Set before the checks below, so ACTIVE is true even when the command returns early.
        ACTIVE = true;
        if(!Utils.isAllRequiredPermissionsGranted(this))
            return START_NOT_STICKY;
        // Without an action there is no request type, so nothing connects.
        if(intent.getAction() == null)
            return START_NOT_STICKY;
        mRequestType = intent.getAction();

        getLocationRequest();
        LocationRequest.create();
        // Connecting is asynchronous; location updates are requested only once onConnected runs.
        getGoogleApiClient().connect();

        // SEARCH keeps updates on until stop is called; the other two types end by timer.
        if(!mRequestType.equals(SEARCH))
            setupDisconnectionHandler();

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // command.
        return START_NOT_STICKY;
    }

    /**
     * The listener and Realm steps have their own try, so a failure there still lets the fix reach
     * the state machine; the outer try logs any later failure.
     */
    @Override
    public void onLocationChanged(Location location) {

        try {

            try {
                if (mPredictIOInstance.getListener() != null)
                    mPredictIOInstance.getListener().didUpdateLocation(location);
                RealmManager.addLocation(location);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Stored before StateMachine sees the fix, so a getLastLocation call made during that
            // step returns this fix.
            mLocation = location;
            Log.write(location);

            // The service goes in both as context and as PIOLocationServiceCallback, so the state
            // machine can call requestDisconnection; the handler and current request type go with
            // it.
            StateMachine.getInstance().onLocationChanged(this, this, location, mDisconnectionHandler, mRequestType);

            /* Parking search only when searching is enabled and the trip is by car */

            if (!PredictIOSdk.isSearchEnabled(this))
                return;
            // PIOMainService sets this flag from the server transport prediction; every mode but
            // CAR stops here.
            if (mStoreInstance.isNotACar()) {
                return;
            }

            // ParkingProximity's verdict for this fix, taken before any change of update level.
            boolean searching = mSearchManager.locationChanged(location);

            // speed in m/s converted to km/h
            ACCURACY newAccuracy = ACCURACY.getDesiredAccuracy(location.getSpeed() * ParkingProximity.MPS_TO_KMH_MULTIPLIER);
            // Only a change of level re-requests updates, so speeds that stay within one band
            // cause no extra calls.
            if (mAccuracy != newAccuracy) {


                // setInterval returns the same request, so both intervals change on the cached
                // object before it is registered again.
                getLocationRequest().setInterval(newAccuracy.getInterval()).setFastestInterval(newAccuracy.getFastestInterval());

                LocationServices.FusedLocationApi.requestLocationUpdates(getGoogleApiClient(), getLocationRequest(), this);

                // Set only after the re-request, so if that call throws, the old level stays and
                // the change is tried again on the next fix.
                mAccuracy = newAccuracy;
            }

            // A search is reported only when ParkingProximity finds one and Store does not already
            // mark a search; the time is saved and ParkingProximity reset, so its state starts
            // over for later fixes.
            if (searching && !mStoreInstance.isAlreadySearching()) {
                Log.write("SEARCHING for parking " + location.getLatitude() + "," + location.getLongitude());
                mStoreInstance.setLastSearchTime(System.currentTimeMillis());
                PredictIOCallbacks.getInstance().lookingForParking(mContext, location);

                mSearchManager.reset();
            }
        }
        catch (Exception e){
            Log.write(e);
        }
    }


    /**
     * Stops location updates when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cancelling the timer keeps requestDisconnection from running after the service is
        // destroyed.
        super.onDestroy();
        stopLocationUpdates();
        if (mDisconnectionHandler != null)
            mDisconnectionHandler.removeCallbacksAndMessages(null);
        ACTIVE = false;
    }



    private void setupDisconnectionHandler(){
        try {

            // Created in onStartCommand, so the timer runs on the main thread.
            mDisconnectionHandler = new Handler();
            // disconnection goes off after the configured start point time, or one minute otherwise
            long startPointDelay = 1000L * Settings.getInstance(getApplicationContext()).getInt("gps_on_time_for_start_point", START_POINT_DELAY);
            // Example: a setting of 90 gives 90000 ms for STARTING_POINT, and a missing setting
            // gives 60000 ms; ENDING_POINT always gets 60000 ms.
            long delayMillis = mRequestType.equals(STARTING_POINT) ? startPointDelay : 60 * 1000;

            Log.write("Location On Time MilliSec:"+delayMillis);

            mDisconnectionHandler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        // A failure is logged, so it cannot escape the timer callback.
                        requestDisconnection();
                    } catch (Exception e) {
                        Log.write(e);
                    }
                }
            }, delayMillis);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called by the timer and by StateMachine through the callback. STARTING_POINT with search
     * enabled keeps updates running as SEARCH, otherwise updates end; ENDING_POINT ends them;
     * SEARCH does nothing here.
     */
    @Override
    public void requestDisconnection() {

        if(mRequestType.equals(STARTING_POINT)){
            if(PredictIOSdk.isSearchEnabled(this)){
                Log.write("Request Type from STARTING_POINT to SEARCH ");
                // After this switch, later calls fall through both branches, so updates run until
                // stop is called.
                mRequestType = SEARCH;
            }
            else {
                Log.write("Location Client Disconnected STARTING_POINT");
                stopLocationUpdates();
            }

            // Runs in both branches, so StateMachine hears the start-point phase ended whether or
            // not updates continue.
            StateMachine.getInstance().disconnectLocationUpdates(mContext);

        }
        else if(mRequestType.equals(ENDING_POINT)) {
            Log.write("Location Client Disconnected ENDING_POINT");
            stopLocationUpdates();

            Log.write(mStoreInstance.toString());
        }

    }

    /**
     * With no fix yet, it creates and caches a Location at latitude 0 and longitude 0 with
     * provider "NULL", which is returned until a real fix replaces it.
     */
    public static Location getLastLocation(){
        if(mLocation == null) {
            mLocation = new Location("NULL");
            mLocation.setLatitude(0);
            mLocation.setLongitude(0);
        }
        return mLocation;
    }


    @Override
    public void onConnected(Bundle bundle) {
        // The client is connected now, so updates are requested with the current request.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Update levels by speed; in every level the interval and the fastest interval are equal.
     */
    public enum ACCURACY {
        Parking(500, 500),
        SmallStreet(5000, 5000),
        LocalRoad(10000, 10000),
        CollectorRoad(15000, 15000),
        Expressway(30000, 30000),
        Freeway(60000, 60000);


        /**
         * Milliseconds, as LocationRequest takes them.
         */
        private final long interval,fastestInterval;

        ACCURACY(long interval, long fastestInterval) {
            this.interval = interval;
            this.fastestInterval = fastestInterval;
        }

        public long getInterval() {
            return interval;
        }

        public long getFastestInterval() {
            return fastestInterval;
        }

        /**
         * Speed is in km/h and each band includes its lower bound: 25 gives SmallStreet (5000 ms),
         * 59.9 gives LocalRoad (10000 ms), and 120 or more gives Freeway (60000 ms). Higher speeds
         * get slower updates.
         */
        public static ACCURACY getDesiredAccuracy(double speed) {
            if (speed < 25) {
                return Parking;
            } else if (speed < 40) {
                return SmallStreet;
            } else if (speed < 60) {
                return LocalRoad;
            } else if (speed < 100) {
                return CollectorRoad;
            } else if (speed < 120) {
                return Expressway;
            }else {
                return Freeway;
            }
        }
    }
}
