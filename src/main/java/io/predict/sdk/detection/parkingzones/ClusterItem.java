/*
 * Models a cluster of ParkingLocations gathered within Clustering.RADIUS of a centre that moves,
 * together with a zone type that sets a bonus multiplier. For OTHER, HOME and WORK clusters, each
 * added location moves the centre to the midpoint of the bounding box and is counted in a weekday
 * time bucket, and the counts then pick HOME, WORK or OTHER. PARKING and MAP clusters keep no
 * location list (mLocations is null) and use a copy of their first point as both centre and
 * aggregated centre. The aggregated centre is a mean of the coordinates, computed once and cached.
 */
package io.predict.sdk.detection.parkingzones;

import com.google.android.gms.maps.model.LatLng;

import io.predict.sdk.common.ParkingLocation;

import java.util.ArrayList;
import java.util.Calendar;

public class ClusterItem {

    public enum ZoneType {
        OTHER(0.01f),
        HOME(0.01f),
        WORK(0.01f),
        PARKING(PARKING_MULTIPLIER),
        MAP(MAP_MULTIPLIER);

        private final float mBonusMultiplier;

        ZoneType(float bonusMultiplier) {
            mBonusMultiplier = bonusMultiplier;
        }

        public float getBonusMultiplier() {
            return mBonusMultiplier;
        }
    }

    /**
     * The enum copies this value into a final field when it is initialised, so assigning these
     * static fields later does not change the multipliers.
     */
    public static float PARKING_MULTIPLIER = 0.05f;
    public static float MAP_MULTIPLIER = 0.05f;


    private ZoneType mZoneType;
    private ArrayList<ParkingLocation> mLocations;
    private ParkingLocation mCenterPoint;
    private ParkingLocation mAggregatedCentre;
    private int mDayStart;
    private int mDayEnd;
    private int mOther;

    public ClusterItem(ZoneType zoneType, ParkingLocation location){
        this.mZoneType = zoneType;
        // A copy, because updateCenter moves mCenterPoint in place and must not move the caller's
        // location.
        this.mCenterPoint = new ParkingLocation(location.getLatitude(), location.getLongitude(), location.getTime(), location.getAccuracy());

        // For these types the aggregated centre is the same object as the centre, so
        // getAggregatedCentre never averages.
        if(zoneType == ZoneType.PARKING || zoneType == ZoneType.MAP ) {
            this.mAggregatedCentre = mCenterPoint;
            mLocations = null;
        } else {
            mLocations = new ArrayList<ParkingLocation>();
            mLocations.add(location);
            updateTime(location.getTime());
            this.updateZoneType();
        }

    }

    /**
     * The time bucket comes from the time argument, not from location.getTime().
     */
    public boolean addLocation(ParkingLocation location, long time){

        // Measured from the current centre, which moves as locations join.
        if(mCenterPoint.distanceTo(location) > Clustering.RADIUS ) return false;
        mLocations.add(location);
        updateCenter();
        updateTime(time);
        this.updateZoneType();
        return true;
    }

    /**
     * Takes the midpoint of the bounding box, not the mean: latitudes 10, 11.5 and 12 give 11,
     * while getAggregatedCentre would give about 11.17.
     */
    private void updateCenter(){
        ParkingLocation tempLocation = mLocations.get(0);
        LatLng min = new LatLng(tempLocation.getLatitude(), tempLocation.getLongitude());
        LatLng max = new LatLng(tempLocation.getLatitude(), tempLocation.getLongitude());

        for(ParkingLocation eachLocation : mLocations){
                double minLatitude = Math.min(min.latitude, eachLocation.getLatitude());
                double minLongitude = Math.min(min.longitude, eachLocation.getLongitude());
                double maxLatitude = Math.max(max.latitude, eachLocation.getLatitude());
                double maxLongitude = Math.max(max.longitude, eachLocation.getLongitude());
                min = new LatLng(minLatitude, minLongitude);
                max = new LatLng(maxLatitude, maxLongitude);
        }

        double centreLat = min.latitude;
        double centreLon = min.longitude;
        centreLat += (max.latitude - min.latitude)/(double)2;
        centreLon += (max.longitude - min.longitude)/(double)2;
        mCenterPoint.setLatitude(centreLat);
        mCenterPoint.setLongitude(centreLon);

    }

    /**
     * Once set, the mean is returned as it stands, so locations added afterwards do not change it;
     * it carries the current time and accuracy 0.
     */
    public ParkingLocation getAggregatedCentre(){
        if(mAggregatedCentre != null) return mAggregatedCentre;
        double sumLat = 0d;
        double sumLng = 0d;
        for(ParkingLocation singleLocation : mLocations){
            sumLat += singleLocation.getLatitude();
            sumLng += singleLocation.getLongitude();
        }
        mAggregatedCentre = new ParkingLocation( sumLat/mLocations.size(), sumLng/mLocations.size(), System.currentTimeMillis(),0.f);
        return mAggregatedCentre;
    }

    // Counts weekday visits by time of day: morning, evening or other.
    private void updateTime(long timeInMillis){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMillis);

        // Calendar.getInstance() uses the device's default time zone and locale.
        int day = cal.get(Calendar.DAY_OF_WEEK);
        if(day == Calendar.SATURDAY || day == Calendar.SUNDAY) return;

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // The hour checks are inclusive, so 08:00 to 11:59 counts as morning and 18:00 to 21:59 as
        // evening.
        if(hour >= 8 && hour <= 11){
            mDayStart++;
        }else if(hour >= 18 && hour <= 21){
            mDayEnd++;
        }else{
            mOther++;
        }
    }

    public LatLng getAggregatedLatLng(){
        if(mAggregatedCentre != null) return new LatLng(mAggregatedCentre.getLatitude(), mAggregatedCentre.getLongitude());
        ParkingLocation loc = getAggregatedCentre();
        return new LatLng(loc.getLatitude(), loc.getLongitude());
    }

    public int size(){
        return mLocations.size();
    }

    public LatLng getCenterLatlng(){
        return new LatLng(this.mCenterPoint.getLatitude(),this.mCenterPoint.getLongitude());
    }

    public ArrayList<ParkingLocation> getClusterItems(){
        return mLocations;
    }

    /**
     * A strict lead is needed: morning 2, evening 2 and other 1 gives OTHER, and so do
     * weekend-only visits, which leave all counts at zero.
     */
    public void updateZoneType (){
        if (mDayStart > mDayEnd && mDayStart > mOther) mZoneType = ZoneType.HOME;
        else if(mDayEnd > mDayStart && mDayEnd > mOther) mZoneType = ZoneType.WORK;
        else mZoneType = ZoneType.OTHER;
    }

    public float getZoneMultiplier(){
        return mZoneType.getBonusMultiplier();
    }

    @Override
    public String toString() {
        return "ClusterItem [mLocations=" + (mLocations != null ? mLocations.toString() : "null") + ", mCenterPoint="
                + mCenterPoint + "]";
    }


}
