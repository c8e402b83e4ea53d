package io.predict.testapp.parktag;

/**
 * Implemented by the test app to receive each recorded trip.
 */
public interface TripRecorderInterface {
    boolean isCrowdWorker();

    void newTripLogged(TripDetails tripDetails, boolean isCrowdWorker);
}
