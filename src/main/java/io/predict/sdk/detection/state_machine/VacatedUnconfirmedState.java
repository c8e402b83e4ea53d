/*
 * Decides whether a detected trip start is real by following location fixes. It keeps the most
 * accurate start location in the Store, measures the largest straight-line distance from the first
 * fix seen in this state, collects speeds from fixes accurate to 30 m, and counts fixes after the
 * first. Once that distance passes 100 m with an accurate stored start, it hands the start
 * location to the base handling. When updates disconnect, it keeps the trip if there are fewer
 * than 5 fixes, the average speed exceeds 1.5 m/s or the distance passes 100 m; otherwise it
 * returns to IDLE and resets tracker state. reset clears all of this on entering and leaving.
 */
package io.predict.sdk.detection.state_machine;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.Store;
import io.predict.sdk.detection.services.PIOLocationService;
import io.predict.sdk.detection.services.PIOLocationServiceCallback;
import io.predict.testapp.testapps.TestAppLog;

import java.util.ArrayList;

public class VacatedUnconfirmedState extends State {

    /**
     * Metres, compared against Location.distanceTo results.
     */
    final private int DISTANCE_METER_THRESHOLD = 100;
    /**
     * The first fix seen in this state, used as the origin for distance; it is separate from the
     * Store's start location.
     */
    private Location mStartLocation = null;
    private ArrayList<Float> mSpeedList = new ArrayList<>();
    /**
     * The largest distance from the origin seen so far, not the length of the path travelled.
     */
    private float mTotalDistance;
    /**
     * Counts every fix after the origin, accurate or not.
     */
    private int mLocationCount;

    @Override
    public String getName() {
        return "VACATED_UNCONFIRMED";
    }

    @Override
    protected void reset() {
        super.reset();
        mStartLocation = null;
        mSpeedList.clear();
        mTotalDistance = 0;
        mLocationCount = 0;
    }

    @Override
    public void onLocationChanged(Context context, PIOLocationServiceCallback callback, Location location, Handler disconnectionHandler, String requestType) {
        try {
            Store store = Store.getInstance();
            Location startLocation = store.getStartLocation();
            float startLocationAccuracy = startLocation.getAccuracy();
            // Location.getAccuracy returns 0 when there is no accuracy, so such a start is always
            // replaced; otherwise only a tighter fix replaces it, e.g. 25 m replaces 40 m but 50 m
            // does not.
            if (startLocationAccuracy > 0) {
                if (location.getAccuracy() < startLocationAccuracy) {
                    store.setStartLocation(location);
                }
            } else {
                store.setStartLocation(location);
            }

            // The first fix becomes the origin and is not counted.
            if (mStartLocation == null) {
                mStartLocation = location;
                mTotalDistance = 0.0f;
            } else {
                float locationDistance = location.distanceTo(mStartLocation);
                //location is reliable
                if (location.getAccuracy() <= 30f) {
                    // Only a new maximum is kept: fixes at 60, 120 and 90 m give 120, not 270.
                    if (locationDistance > mTotalDistance) {
                        mTotalDistance = locationDistance;

                        TestAppLog.sendLog("TotalDistance:" + mTotalDistance, TestAppLog.LOGGING_DETAIL);

                        // startLocationAccuracy was read before this fix could replace the stored
                        // start.
                        if (mTotalDistance > DISTANCE_METER_THRESHOLD && startLocationAccuracy > 0 && startLocationAccuracy < PIOLocationService.LOCATION_ACCURACY_TOLERANCE) {
                            Log.write("Distance Reached :" + DISTANCE_METER_THRESHOLD);
                            // The stored start is passed rather than the current fix; this repeats
                            // for each new maximum beyond 100 m.
                            super.onLocationChanged(context, callback, store.getStartLocation(), disconnectionHandler, requestType);
                        }
                    }
                    mSpeedList.add(location.getSpeed());
                }

                mLocationCount++;
            }

        } catch (Exception exception) {
            Log.write(exception);
        }
    }

    @Override
    public void disconnectLocationUpdates(Context context) {
        // For example, an origin plus 4 more fixes gives a count of 4, and the trip is accepted
        // without a speed check.
        if (mLocationCount < 5) {

            String validVacatedString = "CONSIDER VALID_VACATED: locations count < 5\n";
            TestAppLog.sendLog(validVacatedString, TestAppLog.LOGGING_DETAIL);
            Log.write(validVacatedString);


            onDisconnectLocation(context);
            return;
        }

        float totalSpeed = 0.0f;
        for (float speed : mSpeedList) {
            totalSpeed += speed;
        }

        // The mean covers only fixes accurate to 30 m; Location.getSpeed is in metres per second.
        float avgSpeed = totalSpeed / mSpeedList.size();


        String message = "VACATED_DECISION_PARAMS:" +
                " TOTAL_DISTANCE_CHANGES = " + mTotalDistance +
                ", AVG_SPEED = " + avgSpeed +
                ", LOCATIONS_COUNT = " + mLocationCount + "\n";
        TestAppLog.sendLog(message, TestAppLog.LOGGING_DETAIL);
        Log.write(message);

        if (avgSpeed > 1.5) {
            onDisconnectLocation(context);
        } else {
            if (mTotalDistance > DISTANCE_METER_THRESHOLD) {
                onDisconnectLocation(context);
            } else {
                String strVacatedCancelled = "VACATED_CANCELLED: avgSpeed !> 1 & totalDistanceChanges !> 50";
                TestAppLog.sendLog(strVacatedCancelled, TestAppLog.LOGGING_DETAIL);
                Log.write(strVacatedCancelled);

                // The move to IDLE fires no callback, and the tracker state is reset so detection
                // starts over.
                StateMachine.getInstance().changeState(context, StateMachine.IDLE, true);
                PredictIOSdk.resetTrackerState(context);
            }
        }
    }
}
