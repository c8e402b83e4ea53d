package io.predict;

import android.location.Location;

/**
 * Events of the SDK, implemented by the host app and set with PredictIO.setListener. The same
 * events are also sent as broadcasts named by the PredictIO *_EVENT constants.
 */
public interface PredictIOListener {

    /**
     * The user left the parking spot and started a trip.
     */
    void departed(PIOTripSegment tripSegment);

    /**
     * The departure reported before did not turn out to be a trip.
     */
    void canceledDeparture(PIOTripSegment tripSegment);

    /**
     * The trip seems to have ended; an arrival is not confirmed yet.
     */
    void suspectedArrival(PIOTripSegment tripSegment);

    /**
     * The trip ended and the user parked.
     */
    void arrived(PIOTripSegment tripSegment);

    /**
     * The transportation mode of the current trip was detected.
     */
    void detectedTransportationMode(PIOTripSegment tripSegment);

    /**
     * Whether the user stayed where he arrived is in the segment's stationaryAfterArrival.
     */
    void beingStationaryAfterArrival(PIOTripSegment tripSegment);

    /**
     * The user travelled by airplane.
     */
    void traveledByAirplane(PIOTripSegment tripSegment);

    /**
     * The user is searching for a parking spot around the given location.
     */
    void searchingInPerimeter(Location location);

    /**
     * A new location fix was received.
     */
    void didUpdateLocation(Location location);
}
