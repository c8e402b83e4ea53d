/*
 * Stores trip location fixes in a local Realm database and reads them back, and uses the stored
 * fixes to work out a travel heading. setRealmConfiguration registers the named, versioned default
 * configuration, and every other method opens that default instance, so it must run first. Each
 * stored fix gets the next integer id, which makes the id order the insertion order.
 * getLocationHeading relies on that ordering to find the fix stored just before a given one.
 */
package io.predict.sdk.common;

import android.location.Location;

import io.predict.sdk.common.realm_model.TripLocation;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class RealmManager {


    /**
     * The Realm file name
     */
    private final static String REALM_DB = "predict.io.realm";
    private final static long REALM_DB_VERSION = 1;


    /**
     * Sets the process-wide default so that each later Realm.getDefaultInstance() call opens this
     * file, with Migration applied on schema changes; the same configuration is also returned to
     * the caller.
     */
    public static RealmConfiguration setRealmConfiguration(){
        RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                .name(REALM_DB)
                .schemaVersion(REALM_DB_VERSION)
                .migration(new Migration())
                .build();
        Realm.setDefaultConfiguration(realmConfig);

        return realmConfig;
    }


    public static void addLocation(Location location){

        Realm realm = null;
        // The instance is closed in finally so it is released even when the id lookup or the
        // transaction throws.
        try {
            realm = Realm.getDefaultInstance();
            // The id is read before the transaction opens, so the row is always written under a
            // fresh id and copyToRealmOrUpdate inserts it rather than overwriting.
            final TripLocation tripLocation = new TripLocation(getNextTripLocId(realm), location);
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    realm.copyToRealmOrUpdate(tripLocation);
                }
            });

        }finally {
            if(realm !=null){realm.close();}
        }
    }

    public static List<TripLocation> getLocations() {
        Realm realm = Realm.getDefaultInstance();
        RealmResults<TripLocation> realmResults = realm.where(TripLocation.class).findAll();
        List<TripLocation> tripLocationList = new ArrayList<>();
        // copyFromRealm detaches the rows, which keeps the returned objects usable after the
        // instance is closed below.
        tripLocationList.addAll(realm.copyFromRealm(realmResults));
        realm.close();
        return tripLocationList;

    }

    private static int getNextTripLocId(Realm realm){
        // max returns null when the table is empty, so the first fix gets id 0; otherwise a table
        // whose top id is 41 gives 42.
        Number number = realm.where(TripLocation.class).max("id");
        int nextId;
        if(number == null){
            nextId = 0;
        }else{
            nextId = number.intValue() + 1 ;
        }
        return  nextId;
    }

    public static Float getLocationHeading(Location startLocation){

        Realm realm = Realm.getDefaultInstance();
        RealmQuery<TripLocation> query = realm.where(TripLocation.class);

        // Execute the query:
        TripLocation desiredStartingLocation = query.equalTo("locLongitude", startLocation.getLongitude())
                .equalTo("locLatitude", startLocation.getLatitude())
                .equalTo("locTime", startLocation.getTime())
                .findFirst();

        ArrayList<Location> locationArrayList = new ArrayList<>();

        if(desiredStartingLocation != null){
            // between is inclusive, so a match with id 7 loads ids 6 and 7; a match with id 0
            // loads only itself and the fallback below is used.
            RealmResults<TripLocation> realmResults = realm.where(TripLocation.class)
                    .between("id", desiredStartingLocation.getId() - 1, desiredStartingLocation.getId())
                    .findAll();

            for(TripLocation tripLocation: realmResults){
                locationArrayList.add(tripLocation.getLocation());
            }

        }
        realm.close();

        int size = locationArrayList.size();

        // With two fixes the heading is the bearing from the first result to the second.
        if(size > 1){
            //calculate from last 2 location
            Location startFilteredLocation = locationArrayList.get(0);
            Location endFilterLocation = locationArrayList.get(1);
            return startFilteredLocation.bearingTo(endFilterLocation);
        }else{
            return startLocation.getBearing(); // return bearing of current location
        }
    }
}
