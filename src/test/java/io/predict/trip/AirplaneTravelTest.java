/*
 * Checks that cell changes whose last known GPS locations jump far apart are reported as a flight.
 * The test turns on auto-detection, grants coarse location, listens and starts the main service.
 * Each cell call then sets the last known location, moves to a new cell id and lets a minute pass.
 * The expected segment departs at the first cell's location and arrives at the second's.
 */
package io.predict.trip;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystem;

import io.predict.PIOTripSegment;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOMainService;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AirplaneTravelTest extends TripTestCase {

    @Test
    public void aCellChangeFarFromTheLastCellsFixIsAFlight() throws Exception {
        Settings.getInstance(app).setAutoDetection(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        listen();
        runService(new Intent(app, PIOMainService.class));

        cell(1, 50.0, 10.0);
        cell(2, 53.6, 10.0); // 400 km north
        cell(3, 53.69, 10.0); // 10 km on

        // Only one flight is heard, so the 10 km step to the third cell does not count as another.
        assertEquals(1, heard("traveledByAirplane").size());
        PIOTripSegment flight = (PIOTripSegment) heard("traveledByAirplane").get(0);
        assertEquals(50.0, flight.departureLocation.getLatitude(), 1e-6);
        assertEquals(53.6, flight.arrivalLocation.getLatitude(), 1e-6);
    }

    /** The phone moves to a new cell, its last known fix being where it is now. */
    private void cell(int id, double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(ShadowSystem.currentTimeMillis());
        // The last known location is set before the cell changes, so it is already current when
        // the change is seen.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        GsmCellLocation cell = new GsmCellLocation();
        // The area code stays 7 and only the cell id changes.
        cell.setLacAndCid(7, id);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
        // Each cell is held for one minute of looper time.
        idleFor(60_000);
    }
}
