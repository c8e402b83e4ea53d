package io.predict.sdk.common.models;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellLocation;

import io.predict.PIOTripSegment;
import io.predict.PredictIO;
import io.predict.PredictIOListener;
import io.predict.TransportationMode;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.Utils;
import io.predict.sdk.detection.Settings;

/**
 * Process-wide singleton. On each new cell it compares the phone's last known fix with the fix
 * stored at the previous cell; a jump farther than the long distance threshold means the user
 * flew in between.
 */
public class AirplaneTravelDetector {

    private static AirplaneTravelDetector sInstance;
    private final Context mContext;

    private AirplaneTravelDetector(Context context) {
        mContext = context;
    }

    public static synchronized AirplaneTravelDetector getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AirplaneTravelDetector(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The cell is identified by its string form, as PIOMainService compares cells. Without a
     * known fix nothing is stored, so the next cell is compared with the last stored place.
     */
    public void onCellChange(CellLocation cellLocation) {
        Settings settings = Settings.getInstance(mContext);
        String cellId = cellLocation.toString();
        if (cellId.equals(settings.getLastCellId())) {
            return;
        }

        Location location = getLastKnownLocation();
        if (location == null) {
            return;
        }

        Location lastLocation = fromString(settings.getLastCellLocation());
        if (lastLocation != null && location.distanceTo(lastLocation) > settings.getLongDistanceThreshold()) {
            Log.write("TRAVELED_BY_AIRPLANE " + lastLocation + " -> " + location);
            try {
                PIOTripSegment tripSegment = new PIOTripSegment(
                        Utils.getNewTripUuid(mContext, lastLocation.getTime()),
                        Utils.getNewEventUuid(mContext, System.currentTimeMillis()),
                        Utils.getDateFromTimestamp(lastLocation.getTime()), lastLocation,
                        Utils.getDateFromTimestamp(location.getTime()), location,
                        TransportationMode.NON_CAR, null, null, false);
                PredictIOListener pioListener = PredictIO.getInstance(mContext).getListener();
                if (pioListener != null) {
                    pioListener.traveledByAirplane(tripSegment);
                }
                Utils.sendEventBroadcast(mContext, tripSegment, PredictIO.TRAVELED_BY_AIRPLANE_EVENT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        settings.setLastCellId(cellId);
        settings.setLastCellLocation(location.getLatitude() + "," + location.getLongitude() + "," + location.getTime());
    }

    /**
     * The most recent fix any provider of the platform LocationManager knows, or null.
     */
    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        for (String provider : locationManager.getAllProviders()) {
            Location fix = locationManager.getLastKnownLocation(provider);
            if (fix != null && (location == null || fix.getTime() > location.getTime())) {
                location = fix;
            }
        }
        return location;
    }

    /**
     * Reads "latitude,longitude,time" as written by onCellChange; null when nothing is stored.
     */
    private static Location fromString(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",");
        Location location = new Location("lastCellLocation");
        location.setLatitude(Double.parseDouble(parts[0]));
        location.setLongitude(Double.parseDouble(parts[1]));
        location.setTime(Long.parseLong(parts[2]));
        return location;
    }
}
