/*
 * Carries one trip's device usage counters as public long fields and turns them into a CSV row.
 * getHeader gives the matching header row for the same separator. Serializable lets the object be
 * passed or stored as a whole; it has no logic beyond the two string builders.
 */
package io.predict.sdk.common.models;

import java.io.Serializable;

/**
 * Device usage during one trip, as UsagePattern.finishPatternAnalyzing fills it. Times are in
 * seconds, internet usage in megabytes.
 */
public class DeviceUsageData implements Serializable {

    /**
     * Three durations, each written under a column name ending in _sec.
     */
    public long analysisTime;
    public long userPresenceTime;
    public long wifiConnectTime;

    /**
     * Event counts, each written under a column name ending in _count.
     */
    public long screenOnCount;
    public long screenOffCount;

    public long userPresenceCount;
    public long appsInstalledOrUpdated;
    public long appsUnInstalled;
    public long appsUpdated;
    public long powerConnectedCount;
    public long powerDisconnectedCount;
    public long configChangesCount;
    public long dockChangesCount;

    /**
     * Written under _mb column names. As longs they hold whole megabytes only.
     */
    public long internetUsage;
    public long mobileInternetUsage;

    /**
     * Column order must match toCSV field for field.
     */
    public static String getHeader(String SEP) {
        // Fifteen names joined by SEP with no trailing separator, e.g. SEP "," gives
        // "analysis_time_sec,user_presence_time_sec,...,mobile_internet_usage_mb".
        return "analysis_time_sec" + SEP +
                "user_presence_time_sec" + SEP +
                "wifi_connect_time_sec" + SEP +
                "screen_on_count" + SEP +
                "screen_off_count" + SEP +
                "user_presence_count" + SEP +
                "apps_installed_or_updated" + SEP +
                "apps_uninstalled" + SEP +
                "apps_updated" + SEP +
                "power_connected_count" + SEP +
                "power_disconnected_count" + SEP +
                "config_changes_count" + SEP +
                "dock_changes_count" + SEP +
                "internet_usage_mb" + SEP +
                "mobile_internet_usage_mb";
    }

    public String toCSV(String SEP) {
        // Values follow the header order and use decimal long formatting. With SEP "," and every
        // field zero, the row is fifteen zeros joined by commas. Adding a field means adding it at
        // the same position here and in getHeader.
        return "" + analysisTime + SEP +
                userPresenceTime + SEP +
                wifiConnectTime + SEP +
                screenOnCount + SEP +
                screenOffCount + SEP +
                userPresenceCount + SEP +
                appsInstalledOrUpdated + SEP +
                appsUnInstalled + SEP +
                appsUpdated + SEP +
                powerConnectedCount + SEP +
                powerDisconnectedCount + SEP +
                configChangesCount + SEP +
                dockChangesCount + SEP +
                internetUsage + SEP +
                mobileInternetUsage;
    }
}
