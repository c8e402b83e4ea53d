/*
 * Holds one stay at a parking location as an arrival location plus arrival and departure
 * timestamps, filled either from a trip segment or from explicit values and then read or changed
 * through plain accessors.
 */
package io.predict.sdk.common.models;

import io.predict.PIOTripSegment;
import io.predict.sdk.common.ParkingLocation;

public class Visit {

    private ParkingLocation mArrivalLocation;
    private long mArrivalTime;
    private long mDepartureTime;

    /**
     * Wraps the segment's arrival location in a ParkingLocation and turns its arrival and
     * departure Date values into millisecond longs with getTime, so both dates must be non-null.
     */
    public Visit(PIOTripSegment pioTripSegment) {
        mArrivalLocation = new ParkingLocation(pioTripSegment.arrivalLocation);
        mArrivalTime = pioTripSegment.arrivalTime.getTime();
        mDepartureTime = pioTripSegment.departureTime.getTime();
    }

    /**
     * Stores the arguments as given, with no check that departure comes after arrival.
     */
    public Visit(ParkingLocation location, long arrival, long departure) {
        mArrivalLocation = location;
        mArrivalTime = arrival;
        mDepartureTime = departure;
    }
    public ParkingLocation getArrivalLocation() {
        return mArrivalLocation;
    }

    public void setArrivalLocation(ParkingLocation arrivalLocation) {
        this.mArrivalLocation = arrivalLocation;
    }

    public long getArrivalTime() {
        return mArrivalTime;
    }

    public void setArrivalTime(long arrivalTime) {
        this.mArrivalTime = arrivalTime;
    }

    public long getDepartureTime() {
        return mDepartureTime;
    }

    public void setDepartureTime(long departureTime) {
        this.mDepartureTime = departureTime;
    }
}
