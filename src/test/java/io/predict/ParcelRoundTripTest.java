/*
 * Writes PIOTripSegment instances to a Parcel and reads them back through CREATOR. The checks
 * cover every field, including nested locations and zones with null parts. A segment built from
 * all nulls must come back with null fields.
 */
package io.predict;

import android.location.Location;
import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {

    private static PIOTripSegment roundTrip(PIOTripSegment segment) {
        Parcel parcel = Parcel.obtain();
        segment.writeToParcel(parcel, 0);
        // Rewinding to the start is needed before the segment can be read back.
        parcel.setDataPosition(0);
        PIOTripSegment read = PIOTripSegment.CREATOR.createFromParcel(parcel);
        // The reader must consume exactly the bytes the writer produced, so both sides agree on
        // the data they handle.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        return read;
    }

    private static Location location(double latitude, long time) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(9.99);
        location.setAccuracy(12);
        location.setTime(time);
        return location;
    }

    @Test
    public void tripSegmentAndItsZonesComeBackFieldForField() {
        // The arrival zone has a null type and center but a radius of 7, which checks nulls inside
        // a present zone.
        PIOTripSegment read = roundTrip(new PIOTripSegment("trip-1", "event-1", new Date(1500000000000L),
                location(53.55, 1500000000000L), new Date(1500000900000L), location(53.56, 1500000900000L),
                TransportationMode.UNDETERMINED, new PIOZone(PIOZone.PIOZoneType.WORK, new LatLng(53.55, 9.99), 150),
                new PIOZone(null, null, 7), false));

        assertEquals("trip-1", read.UUID);
        assertEquals("event-1", read.event_UUID);
        assertEquals(new Date(1500000000000L), read.departureTime);
        assertEquals(new Date(1500000900000L), read.arrivalTime);
        assertEquals(53.55, read.departureLocation.getLatitude(), 0);
        assertEquals(1500000900000L, read.arrivalLocation.getTime());
        assertEquals(53.56, read.arrivalLocation.getLatitude(), 0);
        assertEquals(12, read.arrivalLocation.getAccuracy(), 0);
        assertEquals(TransportationMode.UNDETERMINED, read.transportationMode);
        assertEquals(PIOZone.PIOZoneType.WORK, read.departureZone.zoneType);
        assertEquals(9.99, read.departureZone.center.longitude, 0);
        assertEquals(150, read.departureZone.radius);
        assertNull(read.arrivalZone.zoneType);
        assertNull(read.arrivalZone.center);
        assertEquals(7, read.arrivalZone.radius);
        // false comes back as Boolean.FALSE rather than null, so a false value stays distinct from
        // a missing one.
        assertEquals(Boolean.FALSE, read.stationaryAfterArrival);

        // All ten arguments are null, including the zones and locations.
        PIOTripSegment empty = roundTrip(new PIOTripSegment(null, null, null, null, null, null, null, null, null, null));
        assertNull(empty.UUID);
        assertNull(empty.departureTime);
        assertNull(empty.arrivalLocation);
        assertNull(empty.transportationMode);
        assertNull(empty.departureZone);
        assertNull(empty.stationaryAfterArrival);
    }
}
