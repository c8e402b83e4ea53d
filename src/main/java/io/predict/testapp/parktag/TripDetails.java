/*
 * Serializable record of one trip's vacated, searching and parked moments, each with a timestamp,
 * coordinates and battery level, plus device usage data. getHeader and toCSV build matching CSV
 * rows, and distanceCovered derives the straight-line distance between the vacated and parked
 * points.
 */
package io.predict.testapp.parktag;

import android.content.Context;
import android.location.Location;

import io.predict.sdk.common.Utils;
import io.predict.sdk.common.models.DeviceUsageData;

import java.io.Serializable;

public class TripDetails implements Serializable {

    public String vacatedPredictedVehicle = "";
    public String parkedPredictedVehicle = "";

    public long recordingStartTime = System.currentTimeMillis();
    /**
     * Transient, so Java serialization skips these Location objects and they come back null after
     * deserialization.
     */
    public transient Location recordingStartLocation = null, recordingEndLocation = null;
    /**
     * Zero marks a phase that was never reached; toCSV writes an empty field for it instead of a
     * date.
     */
    public long vacatedTimeStamp = 0, searchingTimeStamp = 0, parkedTimeStamp = 0;

    /**
     * Coordinates default to 0.0, and distanceCovered treats the exact pair (0, 0) as unset.
     */
    public double vacatedLat, vacatedLon, searchingLat, searchingLon, parkedLat, parkedLon;
    public float vacatedBatteryLvl, searchingBatteryLvl, parkedBatteryLvl;

    public DeviceUsageData deviceUsageData = new DeviceUsageData();

    /**
     * Column order here must match toCSV field for field, or CSV rows shift under the wrong
     * headers.
     */
    public static String getHeader(String SEP) {
        return "distance_meter" + SEP +
                "vacated_time" + SEP +
                "searching_time" + SEP +
                "parked_time" + SEP +
                "vacated_latitude" + SEP +
                "vacated_longitude" + SEP +
                "searching_latitude" + SEP +
                "searching_longitude" + SEP +
                "parked_latitude" + SEP +
                "parked_longitude" + SEP +
                "vacated_battery_level" + SEP +
                "searching_battery_level" + SEP +
                "parked_battery_level" + SEP +
                DeviceUsageData.getHeader(SEP)
                ;
    }

    /**
     * Timestamps become ISO 8601 strings, and unset ones become empty fields. With SEP "," and
     * only vacatedTimeStamp set, the row starts with the distance, then the date, followed by two
     * empty fields.
     */
    public String toCSV(String SEP, Context ctx) {
        return "" + distanceCovered() + SEP +
                ((vacatedTimeStamp == 0) ? "" : Utils.timeStampToISO8601String(vacatedTimeStamp)) + SEP +
                ((searchingTimeStamp == 0) ? "" : Utils.timeStampToISO8601String(searchingTimeStamp)) + SEP +
                ((parkedTimeStamp == 0) ? "" : Utils.timeStampToISO8601String(parkedTimeStamp)) + SEP +
                vacatedLat + SEP +
                vacatedLon + SEP +
                searchingLat + SEP +
                searchingLon + SEP +
                parkedLat + SEP +
                parkedLon + SEP +
                vacatedBatteryLvl + SEP +
                searchingBatteryLvl + SEP +
                parkedBatteryLvl + SEP +
                deviceUsageData.toCSV(SEP)
                ;
    }

    /**
     * Returns -1 when either end point is (0, 0) or when distanceBetween throws; otherwise returns
     * the distance in metres, for example about 111 km for points one degree of latitude apart.
     */
    public double distanceCovered() {
        try {
            if (vacatedLat == 0 && vacatedLon == 0)
                return -1;

            if (parkedLat == 0 && parkedLon == 0)
                return -1;

            // distanceBetween writes the distance into element 0, so a one-element array is enough
            // when bearings are not needed.
            float distanceCovered[] = new float[1];
            Location.distanceBetween(vacatedLat, vacatedLon, parkedLat, parkedLon, distanceCovered);
            return distanceCovered[0];
        } catch (Exception ignore) {
        }
        return -1;
    }
}
