/*
 * Connects a GoogleApiClient for the ActivityRecognition API and, once connected, either requests
 * or removes activity updates sent to PIOUtilService through a PendingIntent, depending on the
 * flag given at construction. commit() only starts the asynchronous connect, and onConnected then
 * picks start or stopActivityUpdates, each of which disconnects the client afterwards. The client
 * and the PendingIntent are built lazily and cached per instance. A failed connection reports its
 * error code through PredictIOCallbacks and clears the stored Settings.
 */
package io.predict.sdk.detection.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.common.Log;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOUtilService;

public class ActivityRecognitionController implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private Context mContext;
    private PendingIntent recognitionIntent;
    private GoogleApiClient mGoogleApiClient;
    private boolean mRequestUpdates;

    public ActivityRecognitionController(Context context, boolean requestUpdates){
        mContext = context;
        mRequestUpdates = requestUpdates;
    }

    /**
     * Returns at once; the request or removal happens later in onConnected, so each commit() is
     * one connect, act, disconnect cycle.
     */
    public void commit(){
        getGoogleApiClient().connect();
    }

    private void start(){
        // The 3000 ms default stays only if reading the server delay throws; a server delay of 5
        // seconds gives 5000 ms.
        long fastestInterval = 3000L;
        try {
            fastestInterval = Settings.getInstance(mContext).getServerActivityRecognitionDelaySecs() * 1000L;
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.write("Activity Recog. started with "+ fastestInterval +" milli secs delay.");

        // Reads the field directly; it is set, because onConnected only runs as a callback of the
        // client built in getGoogleApiClient.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
                mGoogleApiClient,
                fastestInterval,
                getPendingIntent()
        ) ;
        if(getGoogleApiClient().isConnected()) getGoogleApiClient().disconnect();
    }

    private void stopActivityUpdates(){
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
                mGoogleApiClient,
                getPendingIntent()
        );

        if(getGoogleApiClient().isConnected()) getGoogleApiClient().disconnect();
    }

    /**
     * The same cached PendingIntent, built with the same request code and action, is passed to
     * both request and removal, so removeActivityUpdates names the registration that
     * requestActivityUpdates made.
     */
    protected PendingIntent getPendingIntent(){
        if(recognitionIntent == null){
            Intent recognition = new Intent(mContext, PIOUtilService.class);
            recognition.setAction("mobi.parktag.sdk.ACTION_ACTIVITY_RECOGNITION");
            recognitionIntent = PendingIntent.getService(mContext, PIOUtilService.REQUEST_CODE_ACTIVITY_RECOGNITION, recognition, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return recognitionIntent;
    }

    /**
     * Synchronized so that concurrent first callers share one client, with this object registered
     * for both connection callbacks.
     */
    protected synchronized GoogleApiClient getGoogleApiClient(){
        if(mGoogleApiClient == null){
            mGoogleApiClient =  new GoogleApiClient.Builder(mContext)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        return mGoogleApiClient;
    }


    public void onConnected(Bundle bundle) {
        if(mRequestUpdates) start();
        else stopActivityUpdates();
    }

    public void onConnectionSuspended(int i) {

    }

    /**
     * The error code goes to the SDK callback first, and then all stored settings are cleared.
     */
    public void onConnectionFailed(ConnectionResult connectionResult) {
        PredictIOCallbacks.getInstance().activationFailed(mContext, connectionResult.getErrorCode());
        Settings.getInstance(mContext).clearSettings();
    }
}
