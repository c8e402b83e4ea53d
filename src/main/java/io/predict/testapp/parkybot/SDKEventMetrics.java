package io.predict.testapp.parkybot;

/**
 * Parking-search metrics of one recording, as PBRecorder reads them from ParkingProximity.
 */
public class SDKEventMetrics {
    public long finalSearchStartTime;
    public long peekTime;
    public double finalScore;
}
