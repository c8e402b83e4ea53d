/*
 * Pairs a location fix with a direction value, which callers fill with either a bearing or a
 * signed turn in degrees, and gives the fix's speed in km/h.
 */
package io.predict.sdk.search;

import android.location.Location;

public class CustomLocation {
	private Location mLocation;
    private double mDirection;
    
    public CustomLocation(Location location, double direction) {
        mDirection = direction;
        mLocation = location;
    }

    public double getDirection() {
        return mDirection;
    }

    public Location getLocation() {
        return mLocation;
    }

    public float getSpeedKmH() {
        return mLocation.getSpeed() * ParkingProximity.MPS_TO_KMH_MULTIPLIER;
    }
}
