/*
 * Groups parking locations in one greedy pass, in the queue's iteration order: each location joins
 * the first cluster whose current centre is within RADIUS, or else starts a new OTHER cluster.
 * Clusters with fewer than MIN_GROUP_SIZE locations are dropped from the result.
 */
package io.predict.sdk.detection.parkingzones;

import io.predict.sdk.common.ParkingLocation;

import java.util.ArrayList;
import java.util.Queue;

public class Clustering {

    public static final int RADIUS = 300;
    public static final int MIN_GROUP_SIZE = 3;

    public static ArrayList<ClusterItem> clusterParkings( Queue<ParkingLocation> locations ){

        ArrayList<ClusterItem> groups = new ArrayList<ClusterItem>();
        // A null or empty queue gives a new empty list.
        if(locations == null || locations.size() < 1)
            return new ArrayList<>();

        for(ParkingLocation loc : locations){
            boolean found = false;
            for(ClusterItem groupItem : groups){
                if(groupItem.addLocation(loc, loc.getTime())){
                    found=true;
                    break;
                }
            }
            if(!found){
                ClusterItem newCluster = new ClusterItem(ClusterItem.ZoneType.OTHER, loc);
                groups.add(newCluster);
            }
        }

        ArrayList<ClusterItem> finalGroups = new ArrayList<ClusterItem>();
        for(ClusterItem groupItem : groups){

            // Two locations, for example, are not enough to keep a cluster.
            if(groupItem.size() >= MIN_GROUP_SIZE){

                finalGroups.add(groupItem);
            }
        }
        return finalGroups;
    }
}
