// Stand-in for Google Play services' ActivityRecognitionApi: keeps each registered PendingIntent,
// with its detection interval, until it is removed. A run sends its activity results to the
// intents found in getRegisteredIntents(), as the phone would.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActivityRecognitionApi {

    private final Map<PendingIntent, Long> mRegistered = new LinkedHashMap<>();

    public synchronized void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis,
                                                    PendingIntent callbackIntent) {
        mRegistered.put(callbackIntent, detectionIntervalMillis);
    }

    public synchronized void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        mRegistered.remove(callbackIntent);
    }

    /**
     * The PendingIntents registered now, each with its detection interval in milliseconds.
     */
    public synchronized Map<PendingIntent, Long> getRegisteredIntents() {
        return new LinkedHashMap<>(mRegistered);
    }
}
