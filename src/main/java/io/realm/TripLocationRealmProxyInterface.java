/*
 * Accessor contract for a stored trip location: an int id, the trip segment id, and coordinate,
 * bearing, speed, accuracy, time and altitude fields, each with a paired getter and setter.
 */
package io.realm;

public interface TripLocationRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$tripSegmentId();
    public void realmSet$tripSegmentId(String value);
    /**
     * Boxed types such as Double, Float and Long can hold null, but id and altitude are primitives
     * and always have a value.
     */
    public Double realmGet$locLongitude();
    public void realmSet$locLongitude(Double value);
    public Double realmGet$locLatitude();
    public void realmSet$locLatitude(Double value);
    public Float realmGet$locBearing();
    public void realmSet$locBearing(Float value);
    public Float realmGet$locSpeed();
    public void realmSet$locSpeed(Float value);
    public Float realmGet$locAccuracy();
    public void realmSet$locAccuracy(Float value);
    public Long realmGet$locTime();
    public void realmSet$locTime(Long value);
    public double realmGet$locAltitude();
    public void realmSet$locAltitude(double value);
}
