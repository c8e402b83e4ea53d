package io.predict;

import android.app.Application;
import android.content.Context;
import android.support.annotation.RequiresPermission;

import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.RealmManager;
import io.predict.sdk.common.Utils;
import io.predict.sdk.common.models.FamiliarVisits;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOMainService;

/**
 * Entry point of the SDK.
 *
 * Use this class instead of access to PredictIOSdk directly
 */

public class PredictIO {
    /**
     * The context is static, so every instance uses whichever context was passed last to
     * getInstance.
     */
    private static Context sContext;
    private boolean mSearchEnabled;
    private static PredictIO sPredictIO = null;
    /**
     * The listeners are static, so they stay set across calls to getInstance.
     */
    private static PredictIOListener sPredictIOListener;
    private static PIOActivationListener sPIOActivationListener;
    /**
     * This runs during construction, which happens only after getInstance has assigned sContext.
     */
    private boolean mEnabled = PredictIOSdk.isTrackerStarted(sContext);

    //event names
    public static final String DEPARTED_EVENT = "DEPARTED_EVENT";
    public static final String CANCELED_DEPARTURE_EVENT = "CANCELED_DEPARTURE_EVENT";
    public static final String SUSPECTED_ARRIVAL_EVENT = "SUSPECTED_ARRIVAL_EVENT";
    public static final String ARRIVED_EVENT = "ARRIVED_EVENT";
    public static final String SEARCHING_PARKING_EVENT = "SEARCHING_PARKING_EVENT";
    public static final String DETECTED_TRANSPORTATION_MODE_EVENT = "DETECTED_TRANSPORTATION_MODE_EVENT";
    public static final String BEING_STATIONARY_AFTER_ARRIVAL_EVENT = "BEING_STATIONARY_AFTER_ARRIVAL_EVENT";
    public static final String TRAVELED_BY_AIRPLANE_EVENT = "TRAVELED_BY_AIRPLANE_EVENT";

    /**
     * Current SDK version
     */
    public static final String SDK_VERSION = "4.1.0";

    public interface PIOActivationListener {
        /**
         * Called when activation succeeded
         */
        void onActivated();

        /**
         *
         * @param code error code
         */
        void onActivationFailed(int code);
    }


    /**
     * Provide Context to get access all Predict.IO features
     * @param context application context
     * @return shared instance, or null if context is null
     */
    public static PredictIO getInstance(Context context){
        if (context == null){
            return null;
        }else{
            // sContext is overwritten on every call, even after the instance exists. It must be
            // assigned before construction, because the constructor reads Settings from it.
            sContext = context;
            if (sPredictIO == null){
                sPredictIO = new PredictIO();
            }
            return sPredictIO;
        }
    }


    /**
     * The search flag starts from the persisted setting and is later passed to PredictIOSdk.start.
     */
    private PredictIO(){
        RealmManager.setRealmConfiguration();
        Settings settings = Settings.getInstance(sContext);
        mSearchEnabled = settings.isSearchEnabledInApp();
    }

    /**
     *
     * @param enable enables or disables searching in perimeter
     */
    public void enableSearchingInPerimeter(boolean enable){
        // The value is always remembered but reaches the SDK only while it is enabled. Otherwise
        // start applies it later.
        mSearchEnabled = enable;

        if(mEnabled) {
            PredictIOSdk.enableSearch(sContext, enable);
        }
    }

    /**
     * Start detection events
     *
     * @param listener callback is called after activation
     */
    @RequiresPermission(allOf = "android.permission.ACCESS_FINE_LOCATION")
    public void start(PIOActivationListener listener) throws Exception {
        // The listener is stored before the SDK starts, so getActivationListener already returns
        // it while start runs.
        sPIOActivationListener = listener;
        PredictIOSdk.start(sContext, mSearchEnabled);
        // Set only if PredictIOSdk.start returns without throwing.
        mEnabled = true;
    }

    /**
     * Stop detection events
     */
    public void stop(){
        // The flag is cleared before the SDK stops, so later search and lifecycle calls stop
        // forwarding to it.
        mEnabled = false;
        PredictIOSdk.stop(sContext);
    }

    /**
     * Current state of SDK.
     *
     * Possible states are :
     * - SDK started successfully and ready to detect events
     * - SDK idle
     * - SDK unable to start cause location services is disabled
     * - SDK unable to start cause user enabled airplane mode
     * - SDK unable to start cause of missing permissions
     *
     * @return state of SDK.
     */
    public PredictIOStatus getStatus(){
        // A running main service counts as ACTIVE whatever the flag says.
        if (Utils.isServiceRunningInOS(sContext, PIOMainService.class)){
            return PredictIOStatus.ACTIVE;
        }else{
            // Past this point the service is not running. If it was never started, the status is
            // IN_ACTIVE. Otherwise the checks below report the first blocking cause in a fixed
            // order: location, then airplane mode, then permissions.
            if (!mEnabled){
                return PredictIOStatus.IN_ACTIVE;
            }else{
                if (!Utils.isGPSOn(sContext)){
                    return PredictIOStatus.LOCATION_DISABLED;
                }else{
                    if (Utils.isAirplaneModeOn(sContext)){
                        return PredictIOStatus.AIRPLANE_MODE_ENABLED;
                    }else{
                        if (!Utils.isAllRequiredPermissionsGranted(sContext)){
                            return PredictIOStatus.INSUFFICIENT_PERMISSION;
                        }else{
                            // Enabled and nothing blocking, yet the service is not running.
                            return PredictIOStatus.IN_ACTIVE;
                        }
                    }
                }
            }
        }
    }



    /**
     * Status of useing SearchingInPerimeter
     *
     * @return Status of useing SearchingInPerimeter
     */
    public boolean isSearchingInPerimeterEnabled(){
        return mSearchEnabled;
    }

    /**
     * Set Listener to receive events
     * @param listener PredictIOListener implementation
     */
    public void setListener(PredictIOListener listener){
        sPredictIOListener = listener;
    }

    public PredictIOListener getListener(){
        return sPredictIOListener;
    }

    public PIOActivationListener getActivationListener(){
        return sPIOActivationListener;
    }

    /**
     *
     * @return HOME Zone
     */
    public PIOZone getHomeZone(){
        return FamiliarVisits.getInstance().getHomeZone(sContext);
    }

    /**
     *
     * @return WORK Zone
     */
    public PIOZone getWorkZone(){
        return FamiliarVisits.getInstance().getWorkZone(sContext);
    }

    /**
     * Clears zones history
     */
    public void clearZoneHistory(){
        FamiliarVisits.getInstance().clear(sContext);
    }

    /**
     * @return device ID
     */
    public String getDeviceIdentifier(){
        return Utils.getDeviceIdentifier(sContext);
    }

    /**
     *
     * @return all permission required for work
     */
    public static String[] getAllRequiredDangerousPermissions(){
        return new String[]{
                "android.permission.ACCESS_FINE_LOCATION"
        };

    }

    /**
     * Provide original application object to listen it's lifecycle changes
     * @param application application object
     */
    public void setAppOnCreate(Application application){
        // Forwarded only while the SDK is enabled; calls before start are dropped.
        if(mEnabled) {
            PredictIOSdk.appOnCreate(application);
        }
    }

    /**
     *
     * @param key parameter key
     * @param value parameter value
     *
     * Use this method to set custom UserData parameter
     */
    public void setCustomParameter(String key, String value){
        PredictIOSdk.setCustomParameter(sContext, key, value);
    }

    /**
     *
     * @param webhookURL
     *
     * WebhookURL for webhook support
     */
    public void setWebhookURL(String webhookURL){
        PredictIOSdk.setWebhookURL(sContext, webhookURL);
    }
}
