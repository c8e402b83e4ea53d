/*
 * Static helpers that pass home-zone coordinates for parking and for the map to the shared Store
 * singleton.
 */
package io.predict.testapp.parktag;

import io.predict.sdk.common.Store;

public class PTAppFunctions {
    public static void setParkingHomeZone(double homeZoneLatitude, double homeZoneLongitude) {
        // Any exception from the store is swallowed, so a failed save gives the caller no sign.
        try {
            Store.getInstance().setParkingHomeZone(homeZoneLatitude, homeZoneLongitude);
        } catch (Exception ignore) {

        }
    }

    public static void setMapHomeZone(double homeZoneLatitude, double homeZoneLongitude) {
        try {
            Store.getInstance().setMapHomeZone(homeZoneLatitude, homeZoneLongitude);
        } catch (Exception ignore) {

        }
    }
}
