/*
 * Builds JSON requests and posts them to a backend through one shared request queue, held by a
 * lazily created singleton together with the application context and an Authorization value read
 * from manifest meta-data. The event senders put event-specific fields into a PTTraggaEventObject
 * and pass it to sendTraggaEventCall. That method adds location, device and custom data, wraps the
 * fields under a parent tag and queues the post without waiting for it. validateAPIKey and
 * sendTransportModePredictionCall instead block on a request future and report back through
 * ServerCallListener. getInstance must run first, because the instance methods use the context,
 * queue and key it sets.
 */
package io.predict.sdk.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import io.predict.PIOTripSegment;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.Utils;
import io.predict.sdk.common.models.BatteryStats;
import io.predict.sdk.common.models.TripResult;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOLocationService;
import io.predict.sdk.network.lib.PTAuthFailureError;
import io.predict.sdk.network.lib.PTDefaultRetryPolicy;
import io.predict.sdk.network.lib.PTRequest;
import io.predict.sdk.network.lib.PTRequestQueue;
import io.predict.sdk.network.lib.PTResponse;
import io.predict.sdk.network.lib.PTVolleyError;
import io.predict.sdk.network.lib.toolbox.PTJsonObjectRequest;
import io.predict.sdk.network.lib.toolbox.PTRequestFuture;
import io.predict.sdk.network.lib.toolbox.PTTraggaEventObject;
import io.predict.sdk.network.lib.toolbox.PTVolley;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to initialize all server calls.
 * Singleton class
 */
public class ServerCalls {
    /**
     * Manifest meta-data key; getInstance puts its value after "Token token=" to form the
     * Authorization header value.
     */
    private static final String API_KEY_TAG = "io.predict.sdk.API_KEY";
    /**
     * Name of the boolean field that validateAPIKey reads from the response to decide between
     * success and failure.
     */
    public static final String SUCCESS = "success";
    public static final String HEADER_AUTHORIZATION_KEY = "Authorization";

    private final int SDK_EVENT_RETRIES = 3;
    PrintStream out = System.out;
    /**
     * Created once in getInstance; every request built in this class is added to this queue.
     */
    private PTRequestQueue mQueue;
    private Context mContext;
    /**
     * Keeps this initial value when the manifest lookup in getInstance throws, and requests are
     * still sent with it.
     */
    private String mAuthorizationKey = "";
    /**
     * Written only inside the synchronized getInstance, so concurrent first calls cannot create
     * two instances.
     */
    private static ServerCalls instance = null;

    /**
     * Callback for the two blocking calls. Failure carries an HTTP status code when one is
     * available. Otherwise it carries -1, or -2 for OutOfMemoryError in the prediction call, plus
     * an optional message.
     */
    public interface ServerCallListener {
        void onResponseSuccess(JSONObject response);

        void onResponseFailure(int errorCode, String errorMsg);
    }

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private ServerCalls() {
    }

    /**
     * Only the first call does setup. Later calls ignore their context argument and return the
     * same instance.
     */
    public static synchronized ServerCalls getInstance(final Context context) {
        if (instance == null) {
            instance = new ServerCalls();
            // Keeps the application context rather than the caller's, so the long-lived singleton
            // holds no reference to a shorter-lived component.
            instance.mContext = context.getApplicationContext();
            instance.mQueue = PTVolley.newRequestQueue(context.getApplicationContext());
            ApplicationInfo ai = null;
            try {
                // Any exception here is printed and leaves the key unchanged. That includes a null
                // metaData bundle, which makes the getString call throw.
                ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                instance.mAuthorizationKey = "Token token=" + bundle.getString(API_KEY_TAG);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Initializing advert id.
            Settings settings = Settings.getInstance(context);
            // The null test comes first so equals is never called on null. A stored, non-empty id
            // skips the Play services lookup.
            if (settings.getAdvertisingId() == null || settings.getAdvertisingId().equals("")) {
                // Runs on the thread that made the first getInstance call, so that call waits for
                // the advertising id lookup.
                initAdvertId(context);
            } else {
                Utils.print("AdvertId = " + settings.getAdvertisingId());
            }
        }

        return instance;
    }

    /**
     * Getting advert id from google play services and saving it in SDK settings.
     */
    private static void initAdvertId(final Context context) {
        // Each of the three checked failures is printed and leaves idInfo null.
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String advertId = null;
        // When the lookup failed, idInfo is null and getId throws a NullPointerException, which is
        // caught. advertId then stays null, and null is what gets saved to settings.
        try {
            advertId = idInfo.getId();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        Utils.print("AdvertId = " + advertId);
        Settings.getInstance(context).setAdvertisingId(advertId);
    }

    //Only for server calls.
    private Map<String, String> getParkTAGHeader() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put(HEADER_AUTHORIZATION_KEY, mAuthorizationKey);
        return headers;
    }

    /**
     * Adds the device and app identity fields. validateAPIKey uses this directly, each event gets
     * it through sendTraggaEventCall, and the prediction call nests it under device_data. A failed
     * package lookup drops only app_version and app_build. advertising_id is sent only when
     * advertising tracking is enabled in settings.
     */
    private void addDeviceParams(final JSONObject param) throws JSONException {
        param.put("device_id", Utils.getDeviceIdentifier(mContext));
        param.put("platform", "android");
        param.put("platform_version", Build.VERSION.RELEASE);
        param.put("app_id", mContext.getPackageName());
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // Appending an empty string turns both values into strings; a null versionName becomes
            // the text "null".
            param.put("app_version", pInfo.versionName + "");
            param.put("app_build", pInfo.versionCode + "");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        param.put("device_model", Build.MODEL);
        param.put("device_vendor", Build.BRAND);
        // Fixed version string sent with every request that includes device parameters.
        param.put("sdk_version", "4.1.0");
        Settings settings = Settings.getInstance(mContext);
        if (settings.isAdvertisingTrackingEnable()) {
            param.put("advertising_id", Settings.getInstance(mContext).getAdvertisingId());
        }
        // Has its own catch so a failure on this last field does not throw out of the method.
        try {
            param.put("activity_recognition_delay", Settings.getInstance(mContext).getServerActivityRecognitionDelaySecs());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new policy object for each request. validateAPIKey and every event post use it;
     * the prediction call sets its own policy.
     */
    private PTDefaultRetryPolicy getParkTAGRetryPolicy() {
        return new PTDefaultRetryPolicy(2500, 3, 1);
    }

    /**
     * Blocks the calling thread in future.get until the request finishes. A response whose success
     * field is false is reported as 401 with a null message. Thrown errors report the HTTP status
     * when a network response exists, and -1 otherwise.
     */
    public void validateAPIKey(final ServerCallListener keyValidationListener) {
        final JSONObject params = new JSONObject();
        try {
            // A JSONException is printed, and the request still goes out with whatever fields were
            // added before it.
            addDeviceParams(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final String url = Url.validateAPIKeyURL();
        Utils.print("Url:" + url);
        // Futures
        PTRequestFuture<JSONObject> future = PTRequestFuture.newFuture();
        // Method 1 = POST
        PTJsonObjectRequest jsObjRequest = new PTJsonObjectRequest(1, url, params, future, future) {
            @Override
            public Map<String, String> getHeaders() throws PTAuthFailureError {
                return getParkTAGHeader();
            }
        };
        jsObjRequest.setRetryPolicy(getParkTAGRetryPolicy());
        mQueue.add(jsObjRequest);
        JSONObject response = null;
        try {
            // success response
            response = future.get();
            // getBoolean throws if the success field is missing or is not a boolean. In that case
            // response is already set, the cause is null, the cast yields null, and reading
            // networkResponse throws, so the listener receives -1.
            if (response.getBoolean(SUCCESS)) {
                keyValidationListener.onResponseSuccess(response);
                Log.write("ServerCalls.validateAPIKey.Success");
            } else {
                keyValidationListener.onResponseFailure(401, null);
                Log.write("ServerCalls.validateAPIKey.Failure(401)");
            }
            Utils.print("<<<>>> response " + response);
        } catch (Exception e) {
            // error response
            try {
                Utils.print("<<<>>> response " + response);
                // The future wraps the request error as the cause. A cause of another type fails
                // the cast, and an error without networkResponse fails the read; both fall to the
                // inner catch and report -1.
                PTVolleyError error = (PTVolleyError) e.getCause();
                keyValidationListener.onResponseFailure(error.networkResponse.statusCode, null);
                Log.write("ServerCalls.validateAPIKey.Failure Code=" + error.networkResponse.statusCode);
            } catch (Exception ex) {
                // local Exception.
                keyValidationListener.onResponseFailure(-1, null);
                Log.write("ServerCalls.validateAPIKey.Failure(-1)");
            }
        }
    }

    /**
     * This call is used to send the information about recent battery usage.
     * @param batteryStats
     */
    public void sendBatteryStatus(final BatteryStats batteryStats) {
        try {
            String url = Url.transmitBatteryStatusURL();
            JSONObject parameters = new JSONObject();
            parameters.put("battery_level_at_start", batteryStats.levelAtStart);
            parameters.put("battery_level_at_end", batteryStats.levelAtEnd);
            parameters.put("battery_level_check_interval", batteryStats.levelCheckInterval);
            parameters.put("battery_level_recharged_in_interval", batteryStats.isRechargedInInterval);
            parameters.put("battery_capacity", batteryStats.batteryCapacity);
            parameters.put("battery_health", batteryStats.batteryHealth);
            parameters.put("battery_technology", batteryStats.batteryTechnology);
            parameters.put("tragga_running", batteryStats.isTraggaRunning);
            parameters.put("event", "battery_level");
            parameters.put("client_event_uuid", batteryStats.batteryEventId);

            // The third argument is the parent tag, so the posted body has the shape {"event":
            // {...these fields...}}.
            PTTraggaEventObject traggaEventObject = new PTTraggaEventObject(url, parameters, "event");
            sendTraggaEventCall(traggaEventObject);
        } catch (Exception e) {
            Log.write(e);
        }
    }

    /**
     * Uses the store's start location for both the vacated and the parking coordinates, and posts
     * under the "parking" parent tag. Returns the event object that was sent, or a new empty one
     * when building or sending throws.
     */
    public PTTraggaEventObject sendVacatedEventCall(final Store store) {
        try {
            String url = Url.getVacatedEventURL();
            JSONObject parameters = new JSONObject();
            parameters.put("vacated_at", Utils.timeStampToISO8601String(store.getStartTime()));
            parameters.put("vacated_latitude", String.valueOf(store.getStartLocation().getLatitude()));
            parameters.put("vacated_longitude", String.valueOf(store.getStartLocation().getLongitude()));
            parameters.put("parking_latitude", String.valueOf(store.getStartLocation().getLatitude()));
            parameters.put("parking_longitude", String.valueOf(store.getStartLocation().getLongitude()));
            parameters.put("parking_gps_accuracy", String.valueOf(store.getStartLocation().getAccuracy()));
            parameters.put("event", "vacated");
            parameters.put("mode_of_transport", store.getTransportMode().getValue());
            parameters.put("trip_segment_uuid", store.getTripSegmentUUID());
            parameters.put("client_event_uuid", store.getCurrentEventUUID());
            // With no departure zone the value is null, and org.json's put with a null value
            // removes the key, so no zone field is sent.
            parameters.put("zone", store.getDepartureZone() != null ? store.getDepartureZone().zoneType.toString() : null);

            PTTraggaEventObject traggaEventObject = new PTTraggaEventObject(url, parameters, "parking");
            sendTraggaEventCall(traggaEventObject);
            return traggaEventObject;
        } catch (Exception e) {
            Log.write(e);
        }
        return new PTTraggaEventObject();
    }

    /**
     * Locations and times come from the arguments, while the two UUIDs come from the shared Store
     * singleton. The result enum's name is sent as info. Returns an empty event object on any
     * exception.
     */
    public PTTraggaEventObject sendVacatedParkingCanceledEventCall(final TripResult.Result result, final Location vacatedLocation, final Location stopLocation, final long vacatedAt, final long parkedAt) {
        try {
            String url = Url.getVacatedParkingCancelledEventURL();
            JSONObject params = new JSONObject();
            params.put("info", result.name());
            params.put("event", "vacated_parking_canceled");
            params.put("vacated_latitude", String.valueOf(vacatedLocation.getLatitude()));
            params.put("vacated_longitude", String.valueOf(vacatedLocation.getLongitude()));
            params.put("parking_latitude", String.valueOf(stopLocation.getLatitude()));
            params.put("parking_longitude", String.valueOf(stopLocation.getLongitude()));
            params.put("parking_gps_accuracy", String.valueOf(stopLocation.getAccuracy()));
            // Both times go through the same converter that sendTraggaEventCall feeds with
            // System.currentTimeMillis, so they are expected in epoch milliseconds.
            params.put("vacated_at", Utils.timeStampToISO8601String(vacatedAt));
            params.put("parked_at", Utils.timeStampToISO8601String(parkedAt));
            params.put("trip_segment_uuid", Store.getInstance().getTripSegmentUUID());
            params.put("client_event_uuid", Store.getInstance().getCurrentEventUUID());
            PTTraggaEventObject traggaEventObject = new PTTraggaEventObject(url, params, "event");
            sendTraggaEventCall(traggaEventObject);
            return traggaEventObject;
        } catch (Exception e) {
            Log.write(e);
        }
        return new PTTraggaEventObject();
    }

    /**
     * Sends the STMP event for a trip segment.
     *
     * @param tripSegment   Departure information of the trip segment.
     * @param transportMode Mode of transport to send; when empty, the stored transport mode is sent.
     * @return the event object that was sent, or an empty one on error.
     */
    public PTTraggaEventObject sendSTMPEventCall(final PIOTripSegment tripSegment, final String transportMode) {
        try {
            String url = Url.getSTMPEventURL();
            JSONObject params = new JSONObject();
            params.put("event", "stmp");
            params.put("vacated_latitude", String.valueOf(tripSegment.departureLocation.getLatitude()));
            params.put("vacated_longitude", String.valueOf(tripSegment.departureLocation.getLongitude()));
            // departureTime goes through the Date converter, unlike the millisecond timestamps the
            // other senders convert.
            params.put("vacated_at", Utils.dateToISO8601String(tripSegment.departureTime));
            // TextUtils.isEmpty is true for both null and an empty string, so either one falls
            // back to the mode stored in Store.
            params.put("mode_of_transport", TextUtils.isEmpty(transportMode) ? Store.getInstance().getTransportMode().getValue() : transportMode);

            params.put("trip_segment_uuid", tripSegment.UUID);
            params.put("client_event_uuid", tripSegment.event_UUID);
            PTTraggaEventObject traggaEventObject = new PTTraggaEventObject(url, params, "event");
            sendTraggaEventCall(traggaEventObject);
            return traggaEventObject;
        } catch (Exception e) {
            Log.write(e);
        }
        return new PTTraggaEventObject();
    }

    /**
     * Runs sendExceptionEvent on an AsyncTask background thread. The prediction call's two failure
     * paths use it to report the error.
     */
    public void sendExceptionEventInThread(final String exceptionName, final String info) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                sendExceptionEvent(exceptionName, info);
                return null;
            }
        }.execute();
    }

    /**
     * Tags the report with a new event UUID built from the current time. Unlike the trip events,
     * it carries no trip segment UUID.
     */
    public void sendExceptionEvent(final String exceptionName, final String info) {
        try {
            String url = Url.getExceptionEventURL();
            JSONObject params = new JSONObject();
            params.put("exception_name", exceptionName);
            params.put("info", info);
            params.put("event", "exception");
            params.put("client_event_uuid", Utils.getNewEventUuid(mContext, System.currentTimeMillis()));
            PTTraggaEventObject traggaEventObject = new PTTraggaEventObject(url, params, "event");
            sendTraggaEventCall(traggaEventObject);
        } catch (Exception e) {
            Log.write(e);
        }
    }

    /**
     * Sends the start location and time as the vacated point and the end location and time as the
     * parking point. Posts under the "parking" parent tag and returns an empty event object on any
     * exception.
     */
    public PTTraggaEventObject sendParkedEventCall(final Store store) {
        try {
            String url = Url.getParkedEventURL();
            JSONObject params = new JSONObject();
            params.put("event", "parked");
            params.put("vacated_latitude", String.valueOf(store.getStartLocation().getLatitude()));
            params.put("vacated_longitude", String.valueOf(store.getStartLocation().getLongitude()));
            params.put("parking_latitude", String.valueOf(store.getEndLocation().getLatitude()));
            params.put("parking_longitude", String.valueOf(store.getEndLocation().getLongitude()));
            params.put("parking_gps_accuracy", String.valueOf(store.getEndLocation().getAccuracy()));
            params.put("vacated_at", Utils.timeStampToISO8601String(store.getStartTime()));
            params.put("parked_at", Utils.timeStampToISO8601String(store.getEndTime()));
            params.put("mode_of_transport", store.getTransportMode().getValue());
            params.put("trip_segment_uuid", store.getTripSegmentUUID());
            params.put("client_event_uuid", store.getCurrentEventUUID());
            // As in the vacated event, a null arrival zone removes the zone key instead of sending
            // null.
            params.put("zone", store.getArrivalZone() != null ? store.getArrivalZone().zoneType.toString() : null);

            PTTraggaEventObject traggaEventObject = new PTTraggaEventObject(url, params, "parking");
            sendTraggaEventCall(traggaEventObject);
            return traggaEventObject;
        } catch (Exception e) {
            Log.write(e);
        }
        return new PTTraggaEventObject();
    }

    /**
     * Sends the vacated time and coordinates with the UUIDs held in Store, under the "parking"
     * parent tag. Appending an empty string gives the same text as String.valueOf gives elsewhere.
     */
    public void sendSearchingEventCall(final Location vacatedLocation, final Location location, final long vacatedAt) {
        try {
            String url = Url.getSearchingEventURL();
            JSONObject params = new JSONObject();
            params.put("event", "searching");
            params.put("vacated_at", Utils.timeStampToISO8601String(vacatedAt));
            params.put("vacated_latitude", vacatedLocation.getLatitude() + "");
            params.put("vacated_longitude", vacatedLocation.getLongitude() + "");
            params.put("trip_segment_uuid", Store.getInstance().getTripSegmentUUID());
            params.put("client_event_uuid", Store.getInstance().getCurrentEventUUID());
            PTTraggaEventObject traggaEventObject = new PTTraggaEventObject(url, params, "parking");
            sendTraggaEventCall(traggaEventObject);
        } catch (Exception e) {
            Log.write(e);
        }
    }

    /**
     * Posts a fixed event name with a new time-based event UUID under the "event" parent tag.
     */
    public void sendSonyStaminaActiveEventCall() {
        try {
            String url = Url.getTransmitSonyStaminaActive();
            JSONObject params = new JSONObject();
            params.put("event", "Sony-stamina-mode-detected-on");
            params.put("client_event_uuid", Utils.getNewEventUuid(mContext, System.currentTimeMillis()));
            PTTraggaEventObject traggaEventObject = new PTTraggaEventObject(url, params, "event");
            sendTraggaEventCall(traggaEventObject);
        } catch (Exception e) {
            Log.write(e);
        }
    }

    /**
     * Enriches the given fields in place in a fixed order, wraps them under the parent tag and
     * queues the post without waiting. Because the common fields are added last, a
     * client_event_created_at set by a caller is replaced by the time of this call.
     * sendAppOnCreateEvent is one such caller.
     */
    private void sendTraggaEventCall(final PTTraggaEventObject traggaEventObject) throws JSONException {
        final String url = traggaEventObject.getUrl();
        final JSONObject params = traggaEventObject.getParameters();
        final String parentJsonTag = traggaEventObject.getParentJsonTag();
        Utils.print("Url:" + url);
        // The user location is best effort: any exception while reading it is ignored, and a null
        // location simply leaves out the three user fields.
        try {
            Location userLocation = PIOLocationService.getLastLocation();
            if (userLocation != null) {
                params.put("user_latitude", String.valueOf(userLocation.getLatitude()));
                params.put("user_longitude", String.valueOf(userLocation.getLongitude()));
                params.put("user_gps_accuracy", String.valueOf(userLocation.getAccuracy()));
            }
        } catch (Exception ignored) {
        }
        // Sent as the string "true", not as a JSON boolean.
        params.put("auto_detected", "true");
        // Event creation time in device time.
        params.put("client_event_created_at", Utils.timeStampToISO8601String(System.currentTimeMillis()));
        addDeviceParams(params);
        addCustomParams(params);
        // For example, the parent tag "parking" gives a body of {"parking": {"event": "parked",
        // ...}}.
        final JSONObject finalParam = new JSONObject();
        finalParam.put(parentJsonTag, params);
        Log.write("Params = " + finalParam.toString());
        PTJsonObjectRequest postRequest = new PTJsonObjectRequest(PTRequest.Method.POST, url, finalParam,
                new PTResponse.Listener<JSONObject>() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        try {
                            // Both the success and the error callback record the last active time,
                            // so the stored time changes after any completed exchange, whatever
                            // its outcome.
                            Store.setLastActiveTime(mContext, System.currentTimeMillis());
                            // Reads the event name back from the params for the log line; a
                            // missing name throws and is logged by the catch.
                            Log.write("ServerCalls-" + params.get("event") + "-log_call_success, " + System.currentTimeMillis());
                            Utils.print("response:" + response);
                        } catch (Exception e) {
                            Log.write(e);
                        }
                    }
                },
                new PTResponse.ErrorListener() {
                    @Override
                    public void onErrorResponse(final PTVolleyError error) {
                        try {
                            Store.setLastActiveTime(mContext, System.currentTimeMillis());
                            Log.write("ServerCalls-" + params.get("event") + "-log_call_error, " + System.currentTimeMillis());
                            Utils.print("error:" + error.networkResponse);
                        } catch (Exception e) {
                            Log.write(e);
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws PTAuthFailureError {
                return getParkTAGHeader();
            }
        };
        postRequest.setRetryPolicy(getParkTAGRetryPolicy());
        mQueue.add(postRequest);
    }

    /**
     * Converts Store's custom map into a JSONObject and nests it under custom_data, so custom keys
     * cannot collide with the top-level event fields.
     */
    private void addCustomParams(final JSONObject params) throws JSONException {
        final JSONObject customParams = new JSONObject(Store.getInstance().getCustomParamsMap(mContext));
        params.put("custom_data", customParams);
    }

    /**
     * Blocks until the prediction response or an error arrives, and reports the outcome through
     * the listener. Returns params as built so far, which is partial when an exception stops the
     * building.
     */
    public JSONObject sendTransportModePredictionCall(final JSONObject sensorTimeSeries, final JSONArray jsonSensorFramesData, final ServerCallListener serverCallListener) {
        final JSONObject params = new JSONObject();
        try {
            Utils.print("STMP,SENDING SERVER CALL.");
            final String deviceId = Utils.getDeviceIdentifier(mContext);
            // Combines the current time with the device id, for example 12345_dev. trip_uuid below
            // uses Store's start time instead, so every request from one trip shares the same
            // trip_uuid.
            params.put("time_series_uuid", System.currentTimeMillis() + "_" + deviceId);
            params.put("trip_uuid", Store.getInstance().getStartTime() + "_" + deviceId);
            params.put("trip_segment_uuid", Store.getInstance().getTripSegmentUUID());
            Log.writeSTMP("trip_uuid = " + Store.getInstance().getStartTime() + "_" + deviceId);
            JSONObject paramsDeviceData = new JSONObject();
            addDeviceParams(paramsDeviceData);
            params.put("device_data", paramsDeviceData);

            Settings settings = Settings.getInstance(mContext);
            //Adding configuration array.
            final JSONObject configuration = new JSONObject();
            configuration.put("server_transport_mode_prediction_recording_length_seconds", settings.getInt("server_transport_mode_prediction_recording_length_seconds", Settings.DEFAULT_STMP_RECORDING_LENGTH_SECONDS));
            configuration.put("server_transport_mode_prediction_interval_delay_seconds", settings.getInt("server_transport_mode_prediction_interval_delay_seconds", Settings.DEFAULT_STMP_INTERVAL_DELAY_SECONDS));
            // The enable flags are read as booleans that default to false and are sent as 1 or 0.
            configuration.put("server_transport_mode_prediction_rotation_enabled", settings.getBoolean("server_transport_mode_prediction_rotation_enabled", false) ? 1 : 0);
            configuration.put("server_transport_mode_prediction_acceleration_enabled", settings.getBoolean("server_transport_mode_prediction_acceleration_enabled", false) ? 1 : 0);
            configuration.put("server_transport_mode_prediction_rotation_vector_enabled", settings.getBoolean("server_transport_mode_prediction_rotation_vector_enabled", false) ? 1 : 0);
            configuration.put("server_transport_mode_prediction_game_rotation_vector_enabled", settings.getBoolean("server_transport_mode_prediction_game_rotation_vector_enabled", false) ? 1 : 0);
            configuration.put("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", settings.getBoolean("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", false) ? 1 : 0);
            configuration.put("server_transport_mode_prediction_pressure_enabled", settings.getBoolean("server_transport_mode_prediction_pressure_enabled", false) ? 1 : 0);
            configuration.put("server_transport_mode_prediction_azimuth_pitch_roll_enabled", settings.getBoolean("server_transport_mode_prediction_azimuth_pitch_roll_enabled", false) ? 1 : 0);
            // Each frequency setting passes through Utils.getMicrosToHz before it is sent; a
            // missing setting falls back to the shared default.
            configuration.put("server_transport_mode_prediction_acceleration_frequency", Utils.getMicrosToHz(settings.getInt("server_transport_mode_prediction_acceleration_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS)));
            configuration.put("server_transport_mode_prediction_rotation_frequency", Utils.getMicrosToHz(settings.getInt("server_transport_mode_prediction_rotation_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS)));
            configuration.put("server_transport_mode_prediction_rotation_vector_frequency", Utils.getMicrosToHz(settings.getInt("server_transport_mode_prediction_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS)));
            configuration.put("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", Utils.getMicrosToHz(settings.getInt("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS)));
            configuration.put("server_transport_mode_prediction_game_rotation_vector_frequency", Utils.getMicrosToHz(settings.getInt("server_transport_mode_prediction_game_rotation_vector_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS)));
            configuration.put("server_transport_mode_prediction_azimuth_pitch_roll_frequency", Utils.getMicrosToHz(settings.getInt("server_transport_mode_prediction_azimuth_pitch_roll_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS)));
            configuration.put("server_transport_mode_prediction_pressure_frequency", Utils.getMicrosToHz(settings.getInt("server_transport_mode_prediction_pressure_frequency", Settings.DEFAULT_STMP_FREQUENCY_MICROS)));

            params.put("configuration", configuration);
            params.put("sensor_time_series_features", sensorTimeSeries);
            params.put("sensor_time_series_windowed_features", jsonSensorFramesData);
            final JSONObject finalParam = new JSONObject();
            finalParam.put("transport_mode_prediction_request", params);
            String url = Url.getSTMPredictionURL(mContext);
            Utils.print("Url:" + url);
            // The body is serialized once, so its length can be logged and the same string sent.
            final String paramsString = finalParam.toString();
            Log.writeSTMP("Sending Call, Params length = " + paramsString.length());
            // Futures
            PTRequestFuture<JSONObject> future = PTRequestFuture.newFuture();
            PTJsonObjectRequest jsObjRequest = new PTJsonObjectRequest(PTRequest.Method.POST, url, paramsString, future, future) {
                @Override
                public Map<String, String> getHeaders() throws PTAuthFailureError {
                    return getParkTAGHeader();
                }
            };
            jsObjRequest.setRetryPolicy(new PTDefaultRetryPolicy(0, -1, 1)); // No retries for this call.
            mQueue.add(jsObjRequest);
            // Blocks until the response arrives.
            Log.writeSTMP("Before STMP Call");
            // get() has no timeout here, so the only limit on this wait is whatever the request
            // itself enforces.
            JSONObject response = future.get();
            Log.writeSTMP("After STMP Call Success Response");
            serverCallListener.onResponseSuccess(response);
            Utils.print("<<<>>> response STMP:" + response);
        } catch (OutOfMemoryError e) {
            sendExceptionEventInThread("OutOfMemoryError", "STMP");
            serverCallListener.onResponseFailure(-2, "OutOfMemoryError");
            Log.write("OutOfMemoryError Error!");
            e.printStackTrace();
        } catch (Exception e) {
            // The message is built as the simple class name plus the exception message, for
            // example "ExecutionException - " followed by the text of the wrapped error.
            String msg = e.getClass().getSimpleName();
            int statusCode = -1;
            try {
                msg += " - " + e.getMessage();
            } catch (Exception ignore) {
            }
            try {
                // Takes the HTTP status from the wrapped PTVolleyError. If the cause is of another
                // type or has no network response, statusCode stays -1.
                statusCode = ((PTVolleyError) e.getCause()).networkResponse.statusCode;
            } catch (Exception ignore) {
            }

            sendExceptionEventInThread(e.getClass().getSimpleName(), "STMP");
            serverCallListener.onResponseFailure(statusCode, msg);
            Log.write(e);
            e.printStackTrace();
        }
        // Returned on both success and failure, so callers can reuse the request fields.
        return params;
    }

    /**
     * Sends the seconds value as a string inside a nested info object. It sets no
     * client_event_uuid, and the creation time set here is replaced inside sendTraggaEventCall.
     */
    public void sendAppOnCreateEvent(final long secondsSinceLastActive, final String activityLastSeen) {
        try {
            final String url = Url.getEventsUrl();
            final JSONObject infoParams = new JSONObject();
            infoParams.put("seconds_since_last_active", String.valueOf(secondsSinceLastActive));
            infoParams.put("last_seen_activity", activityLastSeen);
            final JSONObject params = new JSONObject();
            params.put("info", infoParams);
            params.put("event", "app_recreated");
            params.put("client_event_created_at", Utils.timeStampToISO8601String(System.currentTimeMillis()));
            PTTraggaEventObject traggaEventObject = new PTTraggaEventObject(url, params, "event");
            sendTraggaEventCall(traggaEventObject);
        } catch (Exception e) {
            Log.write(e);
        }
    }
}
