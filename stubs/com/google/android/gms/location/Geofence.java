// Stand-in for Google Play services' Geofence: a geofence known by its request id, and the
// transition types (Play services' values).
package com.google.android.gms.location;

import java.io.Serializable;

public class Geofence implements Serializable {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;

    private final String mRequestId;

    public Geofence(String requestId) {
        mRequestId = requestId;
    }

    public String getRequestId() {
        return mRequestId;
    }
}
