/*
 * Keeps a single state machine that sends activity and location events to one of four State
 * objects, picked by the int constants, starting at IDLE. States move the machine by calling
 * changeState, which resets both the state being left and the state being entered. Entering
 * VACATED_CONFIRMED with alert set fires onVacatedParking. Every activity update first records the
 * last seen activity type in the Store and then goes to the current state.
 */
package io.predict.sdk.detection.state_machine;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.DetectedActivity;

import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.Utils;
import io.predict.sdk.detection.services.PIOLocationServiceCallback;
import io.predict.sdk.wrapper_modules.interfaces.IStateMachine;

public class StateMachine implements IStateMachine {
    private static StateMachine mInstance;

    public static synchronized StateMachine getInstance() {
        if (mInstance == null) {
            mInstance = new StateMachine();
        }
        return mInstance;
    }

    private StateMachine() {
        current = IDLE;
    }

    /**
     * The order must match the constants IDLE=0 through PARKED_UNCONFIRMED=3, because every
     * dispatch indexes this array by them.
     */
    private State mStates[] = new State[]{
            new IdleState(),
            new VacatedUnconfirmedState(),
            new VacatedConfirmedState(),
            new ParkedUnconfirmedState()
    };

    @Override
    public void reset() {
        // Later getInstance calls get a fresh machine at IDLE with new State objects.
        mInstance = new StateMachine();
    }


    public static final int IDLE = 0;
    public static final int VACATED_UNCONFIRMED = 1;
    public static final int VACATED_CONFIRMED = 2;
    public static final int PARKED_UNCONFIRMED = 3;

    private int current = IDLE;

    @Override
    public void changeState(Context context, int state, boolean alert) {
        Utils.print("<<<>>> state changed to " + mStates[state].getName());
        // Resetting on both leaving and entering means, for example, that VacatedUnconfirmedState
        // starts each trip with zero distance and no speed samples.
        mStates[current].reset();
        // Idle passes alert true, and ParkedUnconfirmedState passes false when driving resumes, so
        // the vacated callback is not repeated.
        if(state == VACATED_CONFIRMED && alert ){
            PredictIOCallbacks.getInstance().onVacatedParking(context);
        }
        current = state;
        mStates[current].reset();
    }

    @Override
    public void onActivityUpdated(Context context, DetectedActivity activity) {
        // The type is stored even when the current state ignores it.
        Store.setLastSeenActivity(context,activity.getType());
        mStates[current].onActivityUpdated(this, context, activity);
    }

    @Override
    public void onLocationChanged(Context context, PIOLocationServiceCallback callback, Location location, Handler disconnectionHandler, String requestType) {
        mStates[current].onLocationChanged(context, callback, location, disconnectionHandler, requestType);
    }

    @Override
    public void disconnectLocationUpdates(Context context) {
        mStates[current].disconnectLocationUpdates(context);
    }

    public String getCurrentStateName() {
        return mStates[current].getName();
    }

    public State getCurrentState() {
        return mStates[current];
    }

}
