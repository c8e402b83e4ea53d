/*
 * Keeps the most recent parkings in a FIFO queue capped at 100 and persists the whole queue as
 * JSON through Settings. The singleton loads the saved JSON once, on its first getInstance call.
 * Each addParking drops the oldest entries, appends the new one and rewrites the full string.
 * Readers get either the live queue or newest-first copies. getNearestStartLocation uses the
 * newest three to refine the start location held in Store.
 */
package io.predict.sdk.common;

import android.content.Context;
import android.location.Location;

import io.predict.sdk.detection.Settings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class LastParkingQueue {

    private static LastParkingQueue instance = null;
    private Settings mSetting;
    private Queue<ParkingLocation> mQueue;
    private static final int SIZE = 100;

    private static final String OBJECT_SEPARATOR = ":";
    private static final String FIELD_SEPARATOR = ",";

    private LastParkingQueue() {
    }

    /**
     * Synchronized so that only one instance is built and init runs once; the context matters only
     * on that first call.
     */
    public static synchronized LastParkingQueue getInstance(Context context) {
        if (instance == null){
            instance = new LastParkingQueue();
            instance.init(context);
        }
        return instance;
    }

    private void init(Context context) {
        mSetting = Settings.getInstance(context);
        String parkingString = mSetting.getSavedParkings();
        // If the saved string is null or empty, Gson returns null. If it is malformed, the catch
        // below returns null. Either way the queue starts as an empty LinkedList.
        mQueue = convertStringToList(parkingString);
        if (mQueue == null) {
            mQueue = new LinkedList<>();
        }
    }

    public void addParking(ParkingLocation parking) {
        // When the queue holds 100 entries, the head (oldest) is removed before the add, so the
        // size stays at 100.
        while(mQueue.size() >= SIZE)
            mQueue.remove();
        mQueue.add(parking);

        String parkingString = convertListToString(mQueue);
        Log.write("Parking " + mQueue.size() + " added: " + parking.getLatitude() + " , " + parking.getLongitude());

        mSetting.saveAllParkings(parkingString);
    }

    /**
     * This returns the live queue, so callers that modify it change what the next addParking
     * saves.
     */
    public Queue<ParkingLocation> getAllParking() {
        return mQueue;
    }

    public LinkedList<ParkingLocation> getAllParkingLinkedList() {
        return (LinkedList<ParkingLocation>) mQueue;
    }

    private String convertListToString(Queue<ParkingLocation> list) {
        Gson gson = new Gson();
        return gson.toJson(list);
    }

    private Queue<ParkingLocation> convertStringToList(String str) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(str, new TypeToken<Queue<ParkingLocation>>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    // 100th (e.g) = 99 --- 1st (e.g) = 0
    public ParkingLocation getLastParking() {
        LinkedList<ParkingLocation> list = (LinkedList<ParkingLocation>) mQueue;
        if (list.size() <= 0)
            return null;
        else
            return list.get(list.size() - 1);
    }

    /**
     * The method works on a copy and returns entries newest first, with lastCount clamped to the
     * queue size. For [A,B,C,D], 3 gives D,C,B and 10 gives all four. A negative lastCount makes
     * the ArrayList constructor throw.
     */
    public ArrayList<ParkingLocation> getLastParkings(int lastCount) {
        LinkedList<ParkingLocation> list = new LinkedList<ParkingLocation>(mQueue);
        ArrayList<ParkingLocation> listToReturn = new ArrayList<>(lastCount);
        if (lastCount > list.size())
            lastCount = list.size();
        for (int i = 1; i <= lastCount; i++) {
            listToReturn.add(list.get(list.size() - i));
        }
        return listToReturn;
    }

    /**
     * Of up to three newest parkings, it picks the one closest to Store's start location, with
     * distanceTo in meters. That parking wins only if it is under 1500 m away. For distances 2000,
     * 800 and 1200, the 800 m one is returned. With no parkings, the distance stays at MAX_VALUE
     * and the start location is returned.
     */
    public static Location getNearestStartLocation(Context context) {
        ArrayList<ParkingLocation> list = LastParkingQueue.getInstance(context).getLastParkings(3);
        Store store = Store.getInstance();
        if (list == null)
            return store.getStartLocation();
        Location lastLocation = store.getStartLocation();
        float nearestDistance = Float.MAX_VALUE;
        ParkingLocation nearestParkingLocation = null;

        for (ParkingLocation loc : list) {
            float distance = loc.getLocation().distanceTo(lastLocation);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearestParkingLocation = loc;
            }
        }
        if (nearestDistance < 1500f)
            return nearestParkingLocation.getLocation();
        else
            return store.getStartLocation();
    }

}
