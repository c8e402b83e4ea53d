// Stand-in for Google Play services' GeofencingEvent: an error code (-1 for none), the transition
// and the geofences that triggered it. It travels in an Intent extra keyed by this class's name,
// so a run builds the intent the phone would send:
// intent.putExtra(GeofencingEvent.class.getName(), event).
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent implements Serializable {

    private static final String EXTRA_EVENT = GeofencingEvent.class.getName();

    private final int mErrorCode;
    private final int mGeofenceTransition;
    private final ArrayList<Geofence> mTriggeringGeofences;

    public GeofencingEvent(int errorCode, int geofenceTransition, List<Geofence> triggeringGeofences) {
        mErrorCode = errorCode;
        mGeofenceTransition = geofenceTransition;
        mTriggeringGeofences = new ArrayList<>(triggeringGeofences);
    }

    /**
     * Returns null when the intent carries no event.
     */
    public static GeofencingEvent fromIntent(Intent intent) {
        return intent.getSerializableExtra(EXTRA_EVENT, GeofencingEvent.class);
    }

    public boolean hasError() {
        return mErrorCode != -1;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getGeofenceTransition() {
        return mGeofenceTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mTriggeringGeofences;
    }
}
