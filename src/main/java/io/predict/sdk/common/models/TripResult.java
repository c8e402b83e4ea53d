/*
 * Decides whether a finished trip counts, returning a Result whose message explains a rejection.
 * isValidTrip reads trip duration, start and end locations and device usage from the given Store,
 * along with settings. It applies its checks in a fixed order, so the first check that fails
 * decides the result.
 */
package io.predict.sdk.common.models;

import android.content.Context;

import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.Utils;
import io.predict.sdk.detection.Settings;
import io.predict.testapp.testapps.TestAppLog;

public class TripResult {

    public enum Result {
        VALID_TRIP, STMP_PRE_POST_VACATED_MODE, LESS_DISTANCE_COVERED, LESS_TIME_TRAVELLED, DEVICE_USAGE_EXCEEDED;

        /**
         * The transport-mode message reads the Store singleton when it is called, so it shows the
         * mode current at that moment.
         */
        public String getMessage() {

            switch (this) {
                case VALID_TRIP:
                    return "Valid trip.";
                case STMP_PRE_POST_VACATED_MODE:
                    return "Trip cancelled, predicted transport mode is '"
                            + Store.getInstance().getTransportMode().getValue() + "'";
                case LESS_DISTANCE_COVERED:
                    return "Trip wasn’t far enough (must be more than 1 km)";
                case LESS_TIME_TRAVELLED:
                    return "Trip wasn't long enough (must be more than 5 min)";
                case DEVICE_USAGE_EXCEEDED:
                    return "Trip cancelled, user is suspected to use device during trip";
                default:
                    return toString();
            }
        }
    }

    /**
     * A missing store or callbacks short-circuits to VALID_TRIP. Otherwise the checks run in this
     * order: ineligible trip with notification off, then under 300000 ms (a 4-minute trip gives
     * LESS_TIME_TRAVELLED however far it went), then the callback-without-location setting, which
     * returns valid before distance and device usage are checked, then under 200 m, then device
     * usage above 30 percent, where exactly 30 still passes.
     */
    public static Result isValidTrip(Context mContext, Store mStore, PredictIOCallbacks mCallBacks,
                                     boolean isEligibleTrip) {

        if (mStore == null || mCallBacks == null) {
            return Result.VALID_TRIP;
        } else {
            // The blocked-callback notice is logged whenever notification is off, even if the trip
            // is eligible and later passes.
            if (!Utils.isNotify(mContext)) {
                String modeOfTransportPreference = Settings.getInstance(
                        mContext).getString(
                        "server_transport_mode_prediction_callback_mode",
                        Settings.DEFAULT_STMP_TRANSPORT_CALLBACK_MODE);

                TestAppLog
                        .sendLog("Vacated\\Parked callbacks will not be triggered because of SDK ModeOfTransport("
                                        + modeOfTransportPreference
                                        + ") is not allow for predicted ModeOfTransport("
                                        + Store.getInstance().getTransportMode().getValue()
                                        + ").",
                                TestAppLog.LOGGING_DETAIL);
            }

            if (!isEligibleTrip && !Utils.isNotify(mContext)) // disabled
            {
                return Result.STMP_PRE_POST_VACATED_MODE;
            }

            long tripDuration = mStore.getTripDuration();

            if (tripDuration < 300000) // less than 5 minutes
            {
                return Result.LESS_TIME_TRAVELLED;
            }

            if (Settings.getInstance(mContext).callbackWithoutLocationEnabled()) {
                return Result.VALID_TRIP;
            }

            float distanceCovered = mStore.getStartLocation().distanceTo(mStore.getEndLocation());

            if (distanceCovered < 200) // less than 200 m
            {
                return Result.LESS_DISTANCE_COVERED;
            }

            int averageUseOfDevice = mStore.getUserDeviceUsagePercent();

            if (averageUseOfDevice > 30) // more than 30% use of device
            {
                return Result.DEVICE_USAGE_EXCEEDED;
            }

            return Result.VALID_TRIP;
        }
    }

}
