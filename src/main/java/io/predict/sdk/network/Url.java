package io.predict.sdk.network;

import android.content.Context;

import io.predict.sdk.detection.Settings;

/**
 * Addresses of the backend calls made by ServerCalls. The base is read from the system property
 * io.predict.sdk.base_url on every call, so a run can point the SDK at another server.
 */
public class Url {
    private static final String BASE_URL_PROPERTY = "io.predict.sdk.base_url";
    private static final String DEFAULT_BASE_URL = "https://api.sdk-vendor.example/v3/";

    private Url() {
    }

    private static String base() {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }

    public static String validateAPIKeyURL() {
        return base() + "api_key_validations";
    }

    public static String transmitBatteryStatusURL() {
        return base() + "events/battery_level";
    }

    public static String getVacatedEventURL() {
        return base() + "parkings/vacated";
    }

    public static String getVacatedParkingCancelledEventURL() {
        return base() + "events/vacated_parking_canceled";
    }

    public static String getSTMPEventURL() {
        return base() + "events/stmp";
    }

    public static String getExceptionEventURL() {
        return base() + "events/exception";
    }

    public static String getParkedEventURL() {
        return base() + "parkings/parked";
    }

    public static String getSearchingEventURL() {
        return base() + "parkings/searching";
    }

    public static String getTransmitSonyStaminaActive() {
        return base() + "events/sony_stamina_active";
    }

    public static String getEventsUrl() {
        return base() + "events";
    }

    /**
     * The prediction address the server configured (stored by PIOComService when the key check
     * succeeds), or the prediction address under the base when none is stored.
     */
    public static String getSTMPredictionURL(final Context context) {
        return Settings.getInstance(context).getString(Settings.PREF_TRANSPORT_MODE_PREDICTION_SERVICE_URL,
                base() + "transport_mode_predictions");
    }
}
