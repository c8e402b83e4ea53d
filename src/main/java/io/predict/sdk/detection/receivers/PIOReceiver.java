/*
 * Reacts to system broadcasts by pausing, resuming or restarting the SDK's tracking and by
 * recording settings. onReceive ignores the sticky replay delivered at registration and null
 * intents, then dispatches on the action. Location-provider and airplane-mode changes pause
 * tracking when GPS is off or airplane mode is on, and resume it in the opposite case, but only
 * while auto detection is enabled. Boot completion resets the store and restarts; a replaced
 * package restarts only when it is this app; power changes stamp the last charging time; a Wi-Fi
 * connection schedules a delayed license check while the API key is not valid. Exceptions thrown
 * while dispatching are logged and swallowed.
 */
package io.predict.sdk.detection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.Utils;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.PIOComService;

/**
 * Receiver for system events such as location provider, power, airplane mode, network
 * and Sony stamina mode changes
 */
public class PIOReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // isInitialStickyBroadcast is true when the system replays the last sticky broadcast
            // at registration time; returning here keeps an old state from triggering a pause or
            // restart.
            if (isInitialStickyBroadcast()) { // Return for Sticky broadcast
                return;
            }
            if (intent == null)
                return;
            final String action = intent.getAction();
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                handleProviderChangeEvent(context);
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action) || Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                handlePowerConDisconEvent(context);
            } else if ("com.sonymobile.SUPER_STAMINA_SETTING_CHANGED".equals(action)) {
                sonyStaminaModeSettingsChanged(context);
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                // The data URI of a package broadcast has the form package:<name>, so the
                // scheme-specific part is the package name.
                String packageName = intent.getData().getSchemeSpecificPart();
                // Only a replacement of this app's own package restarts the SDK; updates of other
                // apps are ignored.
                if (packageName.equalsIgnoreCase(context.getPackageName())) {
                    PredictIOSdk.restart(context);
                }
            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                Log.write("*** ParktagReceiver - Boot Complete ***");
                // The reset runs before the restart, with "Boot Complete" passed as its reason
                // text.
                Store.getInstance().reset(context, "Boot Complete");
                PredictIOSdk.restart(context);
            } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                Log.write("ParktagReceiver - ACTION_AIRPLANE_MODE_CHANGED");
                airplaneModeChanged(context);
            } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                handleNetworkStateChangeAction(context, intent);
            }
        } catch (Exception e) {
            Log.write(e);
            e.printStackTrace();
        }
    }

    /**
     * workaround if api key is going to invalidate -- only wifi state change will be
     * considered here.
     *
     * @param context
     * @param intent  the <code>Intent</code> that triggered this method call
     */
    private void handleNetworkStateChangeAction(final Context context, Intent intent) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo.isConnected()) {
            try {
                // new Handler() binds to the looper of the thread running onReceive; the runnable
                // runs 5000 ms later and re-checks Wi-Fi at that moment, so a connection that
                // dropped within that time starts no license check.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Utils.isConnectedToWifi(context) && !(Settings.getInstance(context).isValidAPIKey())) {
                            Intent newintent = new Intent(context, PIOComService.class);
                            newintent.setAction("mobi.parktag.sdk.ACTION_LICENSE_CHECK.");
                            context.getApplicationContext().startService(newintent);
                        }
                    }
                }, 5000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Airplane mode off resumes tracking if it is not running, airplane mode on pauses it if it is
     * running, and nothing changes at all while auto detection is disabled.
     */
    private void airplaneModeChanged(Context context) throws Exception {
        if (!Settings.getInstance(context).isAutoDetectionOn()) return;
        boolean airplaneOff = !Utils.isAirplaneModeOn(context);
        boolean isRunning = PredictIOSdk.isTraggaRunning(context);
        if (airplaneOff) {
            if (!isRunning) {
                Utils.print("ACTION_AIRPLANE_MODE_CHANGED -" + " Resuming");
                PredictIOSdk.resume(context);
            }
        } else {
            if (isRunning) {
                Utils.print("ACTION_AIRPLANE_MODE_CHANGED -" + " Pausing");
                PredictIOSdk.pause(context);
            }
        }
    }

    /**
     * Sony devices only
     *
     * @param context
     */
    private void sonyStaminaModeSettingsChanged(Context context) {
        Log.write("com.sonymobile.SUPER_STAMINA_SETTING_CHANGED");
        // Unlike the provider and airplane handlers, this one does not check auto detection and
        // never pauses; it only resumes when tracking is not running.
        boolean running = PredictIOSdk.isTraggaRunning(context);
        if (!running) PredictIOSdk.resume(context);
    }

    /**
     * method will be triggered when location provider get turned on and off
     *
     * @param context the Context in which the receiver is running
     * @throws Exception
     */
    public void handleProviderChangeEvent(Context context) throws Exception {
        Utils.print("TraggaOnOff", "Location PROVIDERS_CHANGED Reciever Triggered");
        // Four cases: GPS on with auto detection resumes if not running, GPS off with auto
        // detection pauses if running, and with auto detection off only a log line is written
        // either way.
        boolean isGPSOn = Utils.isGPSOn(context);
        if (isGPSOn) {
            if (Settings.getInstance(context).isAutoDetectionOn()) {
                Utils.print("TraggaOnOff", "GPS On - Algo On");
                if (!PredictIOSdk.isTraggaRunning(context)) {
                    PredictIOSdk.resume(context);
                    Utils.print("TraggaOnOff", "ParkTag Algo has been started.");
                }
            } else {
                Utils.print("TraggaOnOff", "GPS On - Algo Off");
            }
        } else {
            if (Settings.getInstance(context).isAutoDetectionOn()) {
                Utils.print("TraggaOnOff", "GPS Off - Algo On");
                if (PredictIOSdk.isTraggaRunning(context)) {
                    PredictIOSdk.pause(context);
                    Utils.print("TraggaOnOff", "ParkTag Algo has been stopped.");
                }
            } else {
                Utils.print("TraggaOnOff", "GPS Off - Algo Off");
            }
        }
    }

    public void handlePowerConDisconEvent(Context context) {
        // Both connect and disconnect stamp the current wall-clock time, so the stored value is
        // the last change of charging state in either direction.
        Settings setting = Settings.getInstance(context.getApplicationContext());
        setting.setLastChargingTimeStamp(System.currentTimeMillis());
    }
}
