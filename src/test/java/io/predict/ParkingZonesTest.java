/*
 * Tests how parkings turn into zones and how those zones add points to the parking search. The
 * helpers place points by metres north along one meridian, and north() converts a latitude back
 * into those metres. One test keeps parkings over a rebuilt LastParkingQueue and checks when the
 * search starts. One clusters a queue directly. One counts a home zone across zone refreshes, with
 * the recorder on and then off.
 */
package io.predict;

import android.location.Location;

import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import io.predict.sdk.common.LastParkingQueue;
import io.predict.sdk.common.ParkingLocation;
import io.predict.sdk.common.Store;
import io.predict.sdk.detection.parkingzones.ClusterItem;
import io.predict.sdk.detection.parkingzones.Clustering;
import io.predict.sdk.search.ParkingProximity;
import io.predict.testapp.parkybot.PBRecorder;
import io.predict.testapp.parktag.PTAppFunctions;

import static io.predict.ParkingSearchTest.BLOCK;
import static io.predict.ParkingSearchTest.drive;
import static io.predict.ParkingSearchTest.fix;
import static io.predict.ParkingSearchTest.score;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ParkingZonesTest extends SdkTestCase {

    /**
     * The test at 69 confirms the mapping: north() of a parking(n)'s latitude gives back n metres,
     * to within 0.5 m.
     */
    static ParkingLocation parking(double north) {
        return new ParkingLocation(fix(north, 0, 1, 0));
    }

    /**
     * Metres north of latitude 52.52 at 111320 m per degree, so 52.52 + 170 / 111320 maps to 170.
     */
    static double north(double latitude) {
        return (latitude - 52.52) * 111320.0;
    }

    @Test
    public void parkingsKeptOverARestartMakeAZoneThatBringsTheSearchOneCornerEarlier() throws Exception {
        // Three parkings at the same point, 100 m north, so together they are enough for a zone.
        for (int i = 0; i < 3; i++) LastParkingQueue.getInstance(app).addParking(parking(100));
        Field instance = LastParkingQueue.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the static instance makes the next getInstance build a new queue, so any zone
        // must come from what the old queue stored rather than from objects in memory.
        instance.set(null, null);

        enableSearch();
        for (int i = 0; i < 3; i++) reportActivity(DetectedActivity.IN_VEHICLE);
        runStartedServices();
        // The lap's fixes are returned so the assertions can find the fix at which the search
        // started.
        List<Location> lap = drive(BLOCK, 0, 10);
        // the 4th hop, at the zone, scores 88.3 + 400 * 4 * 0.01
        assertEquals(1, heard("searchingInPerimeter").size());
        // The search starts at the lap's tenth fix, index 9, and it starts only once; 88.3 + 16
        // comes to the 104.3 checked next, within 0.1.
        assertEquals(lap.get(9).getTime(), ((Location) heard("searchingInPerimeter").get(0)).getTime());
        assertEquals(104.3, ParkingProximity.getInstance().getCurrentSearchPoints(), 0.1);
    }

    @Test
    public void parkingsJoinTheFirstZoneWithin300mOfItsMovingCentreAndSmallZonesAreDropped() {
        // Both null and an empty queue give an empty list instead of an error.
        assertTrue(Clustering.clusterParkings(null).isEmpty());
        assertTrue(Clustering.clusterParkings(new LinkedList<>()).isEmpty());
        LinkedList<ParkingLocation> queue = new LinkedList<>();
        for (double n : new double[]{100, 0, 500, 340, 700}) queue.add(parking(n));
        List<ClusterItem> zones = Clustering.clusterParkings(queue);
        // 340 joins the first zone (centre now 50 m), not 500's; 500 and 700 make a zone of 2
        assertEquals(1, zones.size());
        assertEquals(3, zones.get(0).size());
        // The zone's centre is at 170 m, which is halfway between its outermost members at 0 and
        // 340; their mean would be about 146.7.
        assertEquals(170, north(zones.get(0).getCenterLatlng().latitude), 0.5);
        // Clustering does not reorder the queue: its head is still the parking at 100 m.
        assertEquals(100, north(queue.getFirst().getLatitude()), 0.5);
    }

    @Test
    public void oneHomeZoneSurvivesZoneRefreshesAndCountsOnlyWhileNotRecording() {
        Location far = fix(300, 0, 1, 0), corner = fix(100, 0, 1, 0);
        // The first home zone, 300 m north, is meant to be replaced; the counted zone is the one
        // at 100 m.
        PTAppFunctions.setParkingHomeZone(far.getLatitude(), far.getLongitude());
        // Emptying the stored zones comes between the two calls, and the zone at 100 m still
        // counts afterwards.
        Store.getInstance().setZones(new ArrayList<>());
        PTAppFunctions.setParkingHomeZone(corner.getLatitude(), corner.getLongitude());
        PBRecorder recorder = PBRecorder.getInstance();
        // The listener ignores the metrics it is given.
        recorder.setListener(metrics -> { });
        recorder.startRecording();
        // Each of the first eight BLOCK hops is scored with 5 as the last argument; 0.05 in the
        // comment below is the per-hop factor used.
        for (int i = 0; i < 8; i++) score(BLOCK[i][0], BLOCK[i][1], BLOCK[i][2], 5);
        // 3rd hop 100 m from the zone: (400 - 100) * 3 * 0.05, logged but left out while recording
        assertTrue(ParkingProximity.DECISION, ParkingProximity.DECISION.endsWith("homezones:45.0, speed:16.5, points:60.3"));

        recorder.stopRecording();
        Store.getInstance().setZones(new ArrayList<>());
        // The search is reset so the second pass of eight hops is scored from zero, this time
        // without the recorder.
        ParkingProximity.getInstance().reset();
        boolean searching = false;
        for (int i = 0; i < 8; i++) searching = score(BLOCK[i][0], BLOCK[i][1], BLOCK[i][2], 5);
        assertTrue(searching);
        // With the home zone counted this time, the 45.0 that the recorder left out is added: 60.3
        // + 45.0 = 105.3.
        assertEquals(105.3, ParkingProximity.getInstance().getCurrentSearchPoints(), 0.1);
    }
}
