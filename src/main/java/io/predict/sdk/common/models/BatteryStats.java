package io.predict.sdk.common.models;

/**
 * Battery use over one reporting interval, filled by PIOComService and sent by
 * ServerCalls.sendBatteryStatus as a battery_level event.
 */
public class BatteryStats {

    /**
     * Percent, at the start and the end of the interval.
     */
    public float levelAtStart;
    public float levelAtEnd;

    /**
     * Length of the interval; PIOComService sets it in seconds.
     */
    public long levelCheckInterval;

    /**
     * 1 when the device was charged during the interval, else 0.
     */
    public int isRechargedInInterval;

    /**
     * In mAh.
     */
    public double batteryCapacity;
    public String batteryHealth;
    public String batteryTechnology;
    public String batteryEventId;

    /**
     * 1 when the tracker was running, else 0.
     */
    public int isTraggaRunning;
}
