/*
 * Holds a parking point as four plain fields, either copied from a Location or given directly, so
 * it can be stored and rebuilt without keeping the Location object. getLocation turns it back into
 * a Location. Both distanceTo overloads pass the other point's coordinates to one private helper
 * that measures from this point.
 */
package io.predict.sdk.common;

import android.location.Location;

/**
 * A parking point: position, time and accuracy only, so Gson can store it as JSON.
 */
public class ParkingLocation {

    /**
     * Degrees. The setters can move the point, but time and accuracy are fixed after construction.
     */
    private double mLatitude;
    private double mLongitude;
    /**
     * Milliseconds, as Location.getTime gives them.
     */
    private long mTime;
    /**
     * Meters, as Location.getAccuracy reports them.
     */
    private float mAccuracy;

    /**
     * Copies the four primitive values once, so later changes to the given Location are not seen
     * here.
     */
    public ParkingLocation(Location location) {
        this(location.getLatitude(), location.getLongitude(), location.getTime(), location.getAccuracy());
    }

    public ParkingLocation(double latitude, double longitude, long time, float accuracy) {
        mLatitude = latitude;
        mLongitude = longitude;
        mTime = time;
        mAccuracy = accuracy;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public long getTime() {
        return mTime;
    }

    public float getAccuracy() {
        return mAccuracy;
    }

    /**
     * A new Location built from the fields on each call; its provider name is empty.
     */
    public Location getLocation() {
        Location location = new Location("");
        location.setLatitude(mLatitude);
        location.setLongitude(mLongitude);
        location.setTime(mTime);
        location.setAccuracy(mAccuracy);
        return location;
    }

    /**
     * In meters.
     */
    public float distanceTo(ParkingLocation other) {
        return distanceTo(other.mLatitude, other.mLongitude);
    }

    /**
     * In meters.
     */
    public float distanceTo(Location other) {
        return distanceTo(other.getLatitude(), other.getLongitude());
    }

    /**
     * Location.distanceBetween puts the distance in meters into results[0] and writes bearings
     * only into longer arrays, so one slot is enough.
     */
    private float distanceTo(double latitude, double longitude) {
        float[] results = new float[1];
        Location.distanceBetween(mLatitude, mLongitude, latitude, longitude, results);
        return results[0];
    }

    @Override
    public String toString() {
        return "ParkingLocation{" +
                "latitude=" + mLatitude +
                ", longitude=" + mLongitude +
                ", time=" + mTime +
                ", accuracy=" + mAccuracy +
                '}';
    }
}
