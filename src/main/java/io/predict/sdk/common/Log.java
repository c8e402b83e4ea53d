/*
 * Turns locations, activity-recognition results, exceptions and tagged messages into CSV rows and
 * passes each row with a LOG_TYPE to writeOnFile. Array-based rows get an epoch-millisecond
 * timestamp in column 0 and an HH:mm:ss time in column 1 from getCommaSeparatedRow, and empty
 * slots become empty fields. The string-only writers build their rows by hand with ", "
 * separators. getScenarioCode maps each type to the short code used in file names. Activity
 * results are also passed to TripLogger.
 */
package io.predict.sdk.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class Log {

	/**
	 * This is concatenated into the file name, where an unset value appears as the text "null".
	 */
	public static String sScenario = null;
	/**
	 * These are column positions in a row; 0 and 1 are reserved in every array-based row for the
	 * two time columns.
	 */
	public static final int TIME_STAMP = 0, TIME = 1, LAT = 2, LNG = 3, SPEED = 4, ACCURACY = 5, BEARING = 6;
	/**
	 * These are column positions in the activity row, not DetectedActivity type values.
	 */
	public static final int IN_VEHICLE = 2, ON_BICYCLE = 3, ON_FOOT = 4, STILL = 5,
			UNKNOWN = 6, TILTING = 7, WALKING= 8, RUNNING=9;
	/**
	 * Both equal 2, so the exception text lands in the first column after the two time columns.
	 */
	public static final int EVENT_INFO = 2, EXCEPTION_INFO = 2;
	public static final String CELL_CHANGE = "CELL_CHANGED", VEHICLE_STARTED = "VEHICLE_STARTED", VEHICLE_STOPPED="VEHICLE_STOPPED",
			PARKING_VACATED ="PARKING_VACATED", VEHICLE_STARTED_AGAIN = "VEHICLE_STARTED_AGAIN";

	public static enum LOG_TYPE{
		//LOCATION	is for GPS locations 
		//ACTIVITY	is for Activity Recognition API data
		//EVENT 	is for Event and their details 
		LOCATION,ACTIVITY,EVENT,TAG,ACCELEROMETER,GYROSCOPE, EXCEPTION, SEARCH, HOPS_STOPS,PROXIMITY, INTERFACE, STMP
	};
	
	public static void write(String msg) {
	}

	public static void writeSTMPLogs(String msg) {
	}

	/**
	 * Only the top stack frame is recorded. An exception with an empty stack trace throws on index
	 * 0, and the catch below absorbs it.
	 */
	public static void write(Exception ex) {
		try {
			String ex_info = ex.toString() + " at "
					+ ex.getStackTrace()[0].toString();

			String exAlt[] = new String[EXCEPTION_INFO + 1];
			exAlt[EXCEPTION_INFO] = ex_info;
			writeOnFile(getCommaSeparatedRow(exAlt), LOG_TYPE.EXCEPTION);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void write(Location location) {
		String locAlt[] = new String[BEARING + 1];
		locAlt[LAT] = String.valueOf(location.getLatitude());
		locAlt[LNG] = String.valueOf(location.getLongitude());
		locAlt[SPEED] = String.valueOf(location.getSpeed());
		locAlt[ACCURACY] = String.valueOf(location.getAccuracy());
		locAlt[BEARING] = String.valueOf(location.getBearing());
		writeOnFile(getCommaSeparatedRow(locAlt), LOG_TYPE.LOCATION);
	}

	public static void write(ActivityRecognitionResult response, Context context) {
		// This array is indexed by the DetectedActivity type value. Nine slots cover the largest
		// type used, RUNNING, and any type not reported stays at 0.
		int[] transportationConfidence = new int[9];

		for (DetectedActivity ac : response.getProbableActivities()) {
			int type = ac.getType();
			int confidence = ac.getConfidence();
			transportationConfidence[type] = confidence;
		}
		// Eleven slots leave column 10 unset, so it becomes a trailing empty field.
		String actAlt[] = new String[11];
		actAlt[IN_VEHICLE] = String.valueOf(transportationConfidence[DetectedActivity.IN_VEHICLE]);
		actAlt[ON_BICYCLE] = String.valueOf(transportationConfidence[DetectedActivity.ON_BICYCLE]);
		actAlt[ON_FOOT] = String.valueOf(transportationConfidence[DetectedActivity.ON_FOOT]);
		actAlt[STILL] = String.valueOf(transportationConfidence[DetectedActivity.STILL]);
		actAlt[UNKNOWN] = String.valueOf(transportationConfidence[DetectedActivity.UNKNOWN]);
		actAlt[TILTING] = String.valueOf(transportationConfidence[DetectedActivity.TILTING]);
		actAlt[WALKING] = String.valueOf(transportationConfidence[DetectedActivity.WALKING]);
		actAlt[RUNNING] = String.valueOf(transportationConfidence[DetectedActivity.RUNNING]);
		// This runs before getCommaSeparatedRow, so TripLogger receives the array with columns 0,
		// 1 and 10 still null.
		TripLogger.logActivityRecognition(context, actAlt);
		writeOnFile(getCommaSeparatedRow(actAlt), LOG_TYPE.ACTIVITY);

	}
	/**
	 * It fills columns 0 and 1 and replaces nulls in the caller's array in place. For example,
	 * {null, null, "1.5"} gives "<millis>,<HH:mm:ss>,1.5". The time text uses the default time
	 * zone.
	 */
	private static String getCommaSeparatedRow(String[] element) {
		Date dt = new Date();
		element[TIME_STAMP] = String.valueOf(dt.getTime());
		SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
		Date now = new Date();
		element[TIME] = sdfDate.format(now);

		StringBuilder csr = new StringBuilder();
		for (int i = 0; i < element.length; i++) {
			if (element[i] == null)
				element[i] = "";
			csr.append(element[i]).append(
					(element.length - 1) == i ? "" : ",");
		}
		return csr.toString();
	}
	
	private static String getCommaSeparatedRow(ArrayList<String> element){
		
		Date dt=new Date();	
		StringBuilder csr =new StringBuilder();
		csr.append(String.valueOf(dt.getTime()));
		
		SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
		Date now = new Date();
		String strDate = sdfDate.format(now);
		
		csr.append(strDate);
		
		for (int i=0; i<element.size();i++){	
			if(element.get(i)==null)
				element.set(i, "");
			csr.append(element.get(i)).append((element.size()-1)==i?"":",");					
		}
		return csr.toString();
	}
	
	
	private static void writeOnFile(String content, LOG_TYPE type ){
	}


	/**
	 * The name has the form "<yyyyMMdd>-<sScenario>-<code>-<Build.MODEL>.csv", with the code
	 * coming from getScenarioCode.
	 */
	private static String getFileName(LOG_TYPE type) {

		String strDate =new SimpleDateFormat("yyyyMMdd").format(new Date());
		return strDate + "-" + sScenario + "-" + getScenarioCode(type) + "-" + Build.MODEL + ".csv";
	}

	/**
	 * TAG has no case and falls to the default, "EVE", the same code as EVENT.
	 */
	public static String getScenarioCode(LOG_TYPE type) {
		switch (type) {
			case INTERFACE:
				return "INT";
			case ACCELEROMETER:
				return "ACL";
			case ACTIVITY:
				return "ACT";
			case EVENT:
				return "EVE";
			case GYROSCOPE:
				return "GYR";
			case LOCATION:
				return "LOC";
			case SEARCH:
				return "SE";
			case HOPS_STOPS:
				return "SE_L";
			case PROXIMITY:
				return "SE_P";
			case EXCEPTION:
				return "ERR";
			case STMP:
				return "STMP";
			default:
				return "EVE";
		}
	}
	/**
	 * The row has 11 columns: the two times, then lat, lng, speed, accuracy and bearing in their
	 * usual places. Columns 7 to 10 hold the direction delta, the comparison direction, HOP or
	 * STOP, and the sensor type.
	 */
	public static void writeHopStop(Location location, double deltaDirection,
									double directionToCompareWith, boolean isHop, String sensorType) {

		String hopStopAlt[] = new String[11];
		hopStopAlt[LAT] = String.valueOf(location.getLatitude());
		hopStopAlt[LNG] = String.valueOf(location.getLongitude());
		hopStopAlt[SPEED] = String.valueOf(location.getSpeed());
		hopStopAlt[ACCURACY] = String.valueOf(location.getAccuracy());
		hopStopAlt[BEARING] = String.valueOf(location.getBearing());
		hopStopAlt[7] = String.valueOf(deltaDirection);
		hopStopAlt[8] = String.valueOf(directionToCompareWith);
		hopStopAlt[9] = isHop?"HOP":"STOP";
		hopStopAlt[10] = sensorType;

		writeOnFile(getCommaSeparatedRow(hopStopAlt), LOG_TYPE.HOPS_STOPS);
	}
	/**
	 * The row has four columns: the two times, msg and source.
	 */
	public static void writeSearchProximity(String msg, String source) {
		String searchProximityAlt[] = new String[4];
		searchProximityAlt[2] = msg;
		searchProximityAlt[3] = source;
		writeOnFile(getCommaSeparatedRow(searchProximityAlt), LOG_TYPE.PROXIMITY);
	}
	/**
	 * This row is built by hand with ", " separators instead of getCommaSeparatedRow's bare comma.
	 * It shares the PROXIMITY type with writeSearchProximity.
	 */
	public static void writeSearchingPoints(String msg){
		Date dt=new Date();
		String timestamp=String.valueOf(dt.getTime());
		SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
		Date now = new Date();
		String strDate = sdfDate.format(now);
		String sep=", ";
		String td=timestamp+sep+strDate+sep+msg;
		writeOnFile(td, LOG_TYPE.PROXIMITY);
	}
	public static void writeInterfaceCallback(String method, String params) {
		Date dt=new Date();
		String timestamp=String.valueOf(dt.getTime());
		SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
		Date now = new Date();
		String strDate = sdfDate.format(now);
		String sep=", ";
		String td=timestamp+sep+strDate+sep+method+sep+params;
		writeOnFile(td, LOG_TYPE.INTERFACE);
	}
	public static void writeSTMP(String msg){
		Date dt=new Date();
		String timestamp=String.valueOf(dt.getTime());
		SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm:ss");
		Date now = new Date();
		String strDate = sdfDate.format(now);
		String sep=", ";
		String td=timestamp+sep+strDate+sep+msg;
		writeOnFile(td, LOG_TYPE.STMP);
	}
	
}
