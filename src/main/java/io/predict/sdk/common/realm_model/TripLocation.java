/*
 * Stores one location fix of a trip segment as a Realm row keyed by an integer id. The Location
 * constructor splits an Android Location into separate fields and tags the row with the trip
 * segment id current in the Store singleton. getLocation does the reverse, rebuilding an Android
 * Location from the stored fields. The empty constructor exists because Realm needs a public
 * no-argument constructor to create objects.
 */
package io.predict.sdk.common.realm_model;

import android.location.Location;

import io.predict.sdk.common.Store;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class TripLocation extends RealmObject {

    /**
     * Callers choose the id, and it must be unique among stored rows because it is the primary
     * key.
     */
    @PrimaryKey
    private int id;

    // Trip Segment Info
    private String tripSegmentId;

    /**
     * The boxed types let these fields stay null, while altitude is a primitive and defaults to 0.
     */
    private Double locLongitude;
    private Double locLatitude;
    private Float  locBearing;
    private Float  locSpeed;
    private Float  locAccuracy;
    private Long   locTime;
    private double locAltitude;

    /**
     * Sets only the id, segment, coordinates and bearing, leaving speed, accuracy and time null.
     */
    public TripLocation(int id, String tripSegmentId, Double locLongitude, Double locLatitude, Float locBearing) {
        setId(id);
        setTripSegmentId(tripSegmentId);
        setLocLongitude(locLongitude);
        setLocLatitude(locLatitude);
        setLocBearing(locBearing);
    }

    public TripLocation(){
    }

    /**
     * The segment id is read from Store at construction, so the row joins whichever segment is
     * current when the fix is wrapped, not when it is saved.
     */
    public TripLocation(int id, Location location){
        setTripSegmentId(Store.getInstance().getTripSegmentUUID());
        setId(id);

        setLocSpeed(location.getSpeed());
        setLocLongitude(location.getLongitude());
        setLocLatitude(location.getLatitude());
        setLocBearing(location.getBearing());
        setLocAccuracy(location.getAccuracy());
        setLocTime(location.getTime());
        setLocAltitude(location.getAltitude());

    }

    public int getId(){
        return id;
    }

    public void setId(int id){
        this.id = id;
    }

    public String getTripSegmentId() {
        return tripSegmentId;
    }

    public void setTripSegmentId(String tripSegmentId) {
        this.tripSegmentId = tripSegmentId;
    }

    public Double getLocLongitude() {
        return locLongitude;
    }

    public void setLocLongitude(Double loc_longitude) {
        this.locLongitude = loc_longitude;
    }

    public Double getLocLatitude() {
        return locLatitude;
    }

    public void setLocLatitude(Double loc_latitude) {
        this.locLatitude = loc_latitude;
    }

    public Float getLocBearing() {
        return locBearing;
    }

    public void setLocBearing(Float loc_bearing) {
        this.locBearing = loc_bearing;
    }

    public Float getLocSpeed() {
        return locSpeed;
    }

    public void setLocSpeed(Float loc_speed) {
        this.locSpeed = loc_speed;
    }

    public Float getLocAccuracy() {
        return locAccuracy;
    }

    public void setLocAccuracy(Float locAccuracy) {
        this.locAccuracy = locAccuracy;
    }

    public Long getLocTime() {
        return locTime;
    }

    public void setLocTime(Long loc_time) {
        this.locTime = loc_time;
    }

    public double getLocAltitude() {
        return locAltitude;
    }

    public void setLocAltitude(double loc_altitude) {
        this.locAltitude = loc_altitude;
    }

    /**
     * Every boxed getter is unboxed into a primitive Location setter, so speed, accuracy, time,
     * bearing and both coordinates must all be set first, which rows from the five-argument
     * constructor do not satisfy.
     */
    public Location getLocation(){
        // The provider name only marks that the fix was restored from storage.
        Location loc = new Location("Realm");
        loc.setLongitude(getLocLongitude());
        loc.setLatitude(getLocLatitude());
        loc.setSpeed(getLocSpeed());
        loc.setAccuracy(getLocAccuracy());
        loc.setTime(getLocTime());
        loc.setBearing(getLocBearing());
        loc.setAltitude(getLocAltitude());
        return loc;
    }
}
