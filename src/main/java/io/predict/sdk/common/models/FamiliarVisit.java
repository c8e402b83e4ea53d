package io.predict.sdk.common.models;

import com.google.android.gms.maps.model.LatLng;

import io.predict.PIOZone;
import io.predict.sdk.common.ParkingLocation;

/**
 * A place visited again and again: the best located visit there, how often it was visited, the
 * mean stay in seconds and whether it counts as home (else work). Stored as JSON by Gson.
 */
public class FamiliarVisit {

    private Visit mVisit;
    private long mFrequency;
    private long mAvgDuration;
    private boolean mIsHomeVisit;

    public FamiliarVisit(Visit visit, long frequency, long avgDuration, boolean isHomeVisit) {
        mVisit = visit;
        mFrequency = frequency;
        mAvgDuration = avgDuration;
        mIsHomeVisit = isHomeVisit;
    }

    public Visit getVisit() {
        return mVisit;
    }

    public long getFrequency() {
        return mFrequency;
    }

    public long getAvgDuration() {
        return mAvgDuration;
    }

    public boolean isHomeVisit() {
        return mIsHomeVisit;
    }

    /**
     * A HOME or WORK zone of radius FamiliarVisits.ZONE_RADIUS around the visit's arrival location.
     */
    public PIOZone getZone() {
        ParkingLocation location = mVisit.getArrivalLocation();
        return new PIOZone(mIsHomeVisit ? PIOZone.PIOZoneType.HOME : PIOZone.PIOZoneType.WORK,
                new LatLng(location.getLatitude(), location.getLongitude()),
                FamiliarVisits.ZONE_RADIUS);
    }
}
