// Stand-in for Google Play services' FusedLocationProviderApi: hands each request on to the
// platform LocationManager's GPS provider, so the fixes the phone reports reach the listener on
// the main thread.
package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    /* One platform listener per listener, so a repeated request replaces the earlier one */
    private final Map<LocationListener, android.location.LocationListener> mForwarders = new HashMap<>();

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    LocationListener listener) {
        android.location.LocationListener forwarder = mForwarders.get(listener);
        if (forwarder == null) {
            forwarder = listener::onLocationChanged;
            mForwarders.put(listener, forwarder);
        }
        android.location.LocationRequest platformRequest =
                new android.location.LocationRequest.Builder(request.getInterval())
                        .setMinUpdateIntervalMillis(request.getFastestInterval())
                        .setQuality(request.getPriority())
                        .build();
        getLocationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, platformRequest,
                client.getContext().getMainExecutor(), forwarder);
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = mForwarders.remove(listener);
        if (forwarder != null) {
            getLocationManager(client).removeUpdates(forwarder);
        }
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return client.getContext().getSystemService(LocationManager.class);
    }
}
