// Stand-in for Google Play services' LocationRequest: interval, fastest interval and priority of
// a fused location request. The priorities keep Play services' values, which are also the
// platform's quality values.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    /* Play services' defaults: one hour, a sixth of it, balanced power */
    private long mInterval = 3600000L;
    private long mFastestInterval = 600000L;
    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    long getInterval() {
        return mInterval;
    }

    long getFastestInterval() {
        return mFastestInterval;
    }

    int getPriority() {
        return mPriority;
    }
}
