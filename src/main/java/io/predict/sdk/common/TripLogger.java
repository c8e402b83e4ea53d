package io.predict.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import io.predict.sdk.PredictIOSdk;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Trip recording logs for the test apps: one CSV file per id in FILE_DIR. Appended lines start
 * with the ISO 8601 time.
 */
public class TripLogger {

    public static final String FILE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "trip_logs";

    /**
     * File ids: 0 cell locations, 1 location fixes, 2 activity results, 4 trip events (SDK events,
     * device events, call status), 5 pressure, 6 trip CSV, 7 call states.
     */
    private static final String[] FILE_NAMES = {"cell_locations.csv", "locations.csv", "activities.csv",
            "log_3.csv", "trip_events.csv", "pressure.csv", "trip.csv", "call_states.csv"};

    private static final int ACTIVITY_FILE_ID = 2, EVENT_FILE_ID = 4;

    private static File getFile(int fileId) {
        File dir = new File(FILE_DIR);
        dir.mkdirs();
        return new File(dir, FILE_NAMES[fileId]);
    }

    public static synchronized void appendOnFile(int fileId, String line) throws IOException {
        FileWriter writer = new FileWriter(getFile(fileId), true);
        try {
            writer.write(Utils.dateToISO8601String(new Date()) + "," + line + "\n");
        } finally {
            writer.close();
        }
    }

    /**
     * Replaces the file's content.
     */
    public static synchronized void writeOnFile(String content, int fileId) throws IOException {
        FileWriter writer = new FileWriter(getFile(fileId), false);
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }

    /**
     * A device event (screen, power, connectivity...) seen during the trip, as its action.
     */
    public static void appendEventOnFile(Context context, Intent intent) throws IOException {
        appendOnFile(EVENT_FILE_ID, "device_event," + intent.getAction());
    }

    /**
     * The confidences of one activity result, the row built by Log.write (columns IN_VEHICLE to
     * RUNNING). Written only while a trip is being recorded.
     */
    public static void logActivityRecognition(Context context, String[] row) {
        if (!PredictIOSdk.isValidToLog(context))
            return;
        StringBuilder line = new StringBuilder();
        for (int i = Log.IN_VEHICLE; i <= Log.RUNNING; i++) {
            line.append(row[i] == null ? "" : row[i]).append(i == Log.RUNNING ? "" : ",");
        }
        try {
            appendOnFile(ACTIVITY_FILE_ID, line.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the previous trip's files, the sensor log included.
     */
    public static synchronized void removePrevLoggingFiles() {
        File[] files = new File(FILE_DIR).listFiles();
        if (files == null)
            return;
        for (File file : files) {
            file.delete();
        }
    }
}
