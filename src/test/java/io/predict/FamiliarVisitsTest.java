/*
 * Feeds FamiliarVisits synthetic visits placed north of one fixed point and checks how they are
 * merged into familiar places and zones. visit() builds a visit at an hour on one fixed day, with
 * an offset in meters, an accuracy and a stay. didVisit() records it a number of times, saved()
 * reads back the list stored in Settings, and home() asks for the home zone. The tests cover the
 * home/work split by arrival hour, how five agreeing visits create a zone, how disagreeing visits
 * lower the frequency, and how zones are chosen and matched to locations.
 */
package io.predict;

import android.location.Location;

import org.junit.Test;

import java.util.Calendar;

import io.predict.sdk.common.ParkingLocation;
import io.predict.sdk.common.models.FamiliarVisit;
import io.predict.sdk.common.models.FamiliarVisits;
import io.predict.sdk.common.models.FamiliarVisitsList;
import io.predict.sdk.common.models.Visit;
import io.predict.sdk.detection.Settings;

import static io.predict.PIOZone.PIOZoneType.*;
import static org.junit.Assert.*;

public class FamiliarVisitsTest extends SdkTestCase {

    /**
     * METER is one meter in degrees of latitude, so meter offsets north become latitude deltas.
     */
    private static final double LAT = 48.1371, LON = 11.5754, METER = 1 / 111195.0;

    private static long at(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Clearing first zeroes seconds and milliseconds, so at() depends only on the hour and
        // minute in the default time zone.
        calendar.clear();
        calendar.set(2024, Calendar.MAY, 6, hour, minute);
        return calendar.getTimeInMillis();
    }

    private static Visit visit(double metersNorth, float accuracy, int hour, long staySeconds) {
        long arrival = at(hour, 0);
        // The third Visit argument lies staySeconds before the arrival. For example, hour 20 with
        // a 600 s stay puts it 600000 ms earlier.
        return new Visit(new ParkingLocation(LAT + metersNorth * METER, LON, arrival, accuracy), arrival, arrival - staySeconds * 1000);
    }

    private void didVisit(Visit visit, int times) throws Exception {
        for (int i = 0; i < times; i++) FamiliarVisits.getInstance().didVisit(app, visit);
    }

    private FamiliarVisitsList saved() {
        return FamiliarVisits.getFamiliarVisitsFromString(Settings.getInstance(app).getSavedFamiliarVisits());
    }

    private PIOZone home() {
        return FamiliarVisits.getInstance().getHomeZone(app);
    }

    @Test
    public void arrivalHourSixToFifteenIsWorkElseHome() {
        FamiliarVisits visits = FamiliarVisits.getInstance();
        long[] arrivals = {at(5, 59), at(6, 0), at(15, 59), at(16, 0), at(0, 0)};
        // The boundaries are 5:59 home, 6:00 and 15:59 work, and 16:00 and midnight home.
        boolean[] home = {true, false, false, true, true};
        for (int i = 0; i < arrivals.length; i++) {
            Visit visit = new Visit(new ParkingLocation(LAT, LON, arrivals[i], 10), arrivals[i], arrivals[i] - 60000);
            assertEquals("arrival " + i, home[i], visits.isHomeVisit(visit));
        }
    }

    @Test
    public void fifthAgreeingVisitWithin100mMakesTheZoneAtTheMostAccurateFix() throws Exception {
        didVisit(visit(-30, 20, 20, 600), 1);
        didVisit(visit(50, 5, 21, 1200), 1);
        didVisit(visit(140, 30, 22, 900), 1);
        // This visit at latitude 0, longitude 0 neither adds an entry nor counts. The average
        // checked below leaves out its hour-long stay.
        FamiliarVisits.getInstance().didVisit(app, new Visit(new ParkingLocation(0, 0, at(20, 0), 5), at(20, 0), at(19, 0)));
        didVisit(visit(0, 5, 23, 300), 1);
        // Four merged visits, including the one 140 m north, are not yet enough for a zone.
        assertNull(home());
        assertEquals(1, saved().size());

        didVisit(visit(-40, 40, 19, 500), 1);
        PIOZone zone = home();
        assertEquals(HOME, zone.zoneType);
        // Both the 50 m and 0 m fixes have accuracy 5, and the center lands within a meter of the
        // 0 m one.
        assertEquals(LAT, zone.center.latitude, METER);
        assertEquals(150, zone.radius);
        FamiliarVisit merged = saved().get(0);
        assertEquals(5, merged.getFrequency());
        // The integer average is 3500 / 5 = 700 seconds.
        assertEquals((600 + 1200 + 900 + 300 + 500) / 5, merged.getAvgDuration());
        // Every visit arrived between 19:00 and 23:00, so only a home zone exists.
        assertNull(FamiliarVisits.getInstance().getWorkZone(app));

        // A visit 250 m north is too far to merge and opens a second entry.
        didVisit(visit(250, 10, 19, 600), 1);
        assertEquals(2, saved().size());
    }

    @Test
    public void disagreeingVisitsLowerFrequencyAndAtOneTheNewHourDecides() throws Exception {
        didVisit(visit(0, 10, 20, 600), 5);
        assertNotNull(home());
        // One visit at a work hour drops the frequency from 5 to 4 and removes the home zone, but
        // the entry stays typed as home.
        didVisit(visit(0, 10, 9, 600), 1);
        assertNull(home());
        assertEquals(4, saved().get(0).getFrequency());
        assertTrue(saved().get(0).isHomeVisit());

        // Three more work-hour visits bring the frequency to 1, and at 1 the new hour flips the
        // entry to work. Four further agreeing visits bring it back to 5, which yields a work
        // zone.
        didVisit(visit(0, 10, 9, 600), 3);
        assertEquals(1, saved().get(0).getFrequency());
        assertFalse(saved().get(0).isHomeVisit());
        didVisit(visit(0, 10, 9, 600), 4);
        assertNull(home());
        assertEquals(WORK, FamiliarVisits.getInstance().getWorkZone(app).zoneType);
    }

    @Test
    public void bestZoneHasMostVisitsThenLongestStayAndLocationsMatchWithin150m() throws Exception {
        didVisit(visit(0, 10, 20, 600), 5);
        didVisit(visit(1000, 10, 20, 1200), 5);
        // Both places have five visits, and the longer 1200 s stay wins the tie.
        assertEquals(LAT + 1000 * METER, home().center.latitude, 1e-6);
        didVisit(visit(0, 10, 20, 600), 1);
        // A sixth visit gives the 0 m place the most visits, so it becomes home again.
        assertEquals(LAT, home().center.latitude, 1e-6);

        didVisit(visit(3000, 10, 10, 600), 5);
        FamiliarVisits visits = FamiliarVisits.getInstance();
        // Matching uses 150 m: 140 m falls in the home zone, 160 m falls in none and is OTHER, and
        // 3100 m is 100 m from the work zone.
        assertEquals(HOME, visits.getZoneOfLocation(app, location(140)).zoneType);
        assertEquals(OTHER, visits.getZoneOfLocation(app, location(160)).zoneType);
        assertEquals(WORK, visits.getZoneOfLocation(app, location(3100)).zoneType);
        // A null location gives a zone object with a null center, not null.
        assertNull(visits.getZoneOfLocation(app, null).center);

        // With zone detection switched off in Settings, every zone query returns null.
        Settings.getInstance(app).setBoolean(Settings.PREF_SERVER_USER_VISITING_ZONES_DETECTION_ENABLED, false);
        assertNull(home());
        assertNull(visits.getWorkZone(app));
        assertNull(visits.getZoneOfLocation(app, location(0)));
    }

    private static Location location(double metersNorth) {
        Location location = new Location("gps");
        location.setLatitude(LAT + metersNorth * METER);
        location.setLongitude(LON);
        return location;
    }
}
