/*
 * Watches screen on and off through one shared receiver instance registered at runtime. Screen off
 * while not charging schedules a stamina-mode check alarm; screen on removes that alarm and
 * applies the stamina-mode control to the tracker at once. registerScreenChangeReceiver must run
 * before any event arrives, and unRegisterScreenChangeReceiver passes the same static instance so
 * it removes what was registered.
 */
package io.predict.sdk.detection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.Alarm;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.Utils;

/**
 * Don't add this receiver on the manifest, screen on/off broadcasts are only delivered to
 * receivers registered at runtime. Schedules or removes the Sony stamina mode check depending
 * on the screen state.
 */

public class ScreenOnOffReceiver extends BroadcastReceiver {

    /**
     * Held statically so unregistering can pass the exact object that was registered.
     */
    private static ScreenOnOffReceiver sReceiver;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            handleScreenOff(context);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            handleScreenOn(context);
        }
    }

    public static void registerScreenChangeReceiver(Context context) {
        // Created on the first register call and reused on later calls.
        if (sReceiver == null) {
            sReceiver = new ScreenOnOffReceiver();
        }
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(sReceiver, screenStateFilter);
    }

    public static void unRegisterScreenChangeReceiver(Context context) {
        // Returns quietly if register was never called.
        if (sReceiver == null)
            return;
        context.unregisterReceiver(sReceiver);
    }

    private void handleScreenOn(Context context) {
        // Cancel the pending stamina mode check alarm
        Log.write(Intent.ACTION_SCREEN_ON);
        Alarm.removeSonyStaminaCheckAlarm(context);
        PredictIOSdk.controlTrackerWRTStaminaMode(context.getApplicationContext());
    }

    private void handleScreenOff(Context context) {
        // Utils.isCharging is called twice, once for the log text and once for the decision below.
        Log.write(Intent.ACTION_SCREEN_OFF + " and device is" +
                (Utils.isCharging(context) ? " " : "Not ") + " Charging");
        if (!Utils.isCharging(context)) {
            // 5 * 1000 gives 5000; when the device is charging no alarm is scheduled, so screen on
            // then has nothing to remove.
            Alarm.scheduleSonyStaminaCheckAlarm(context, 5 * 1000);
        }
    }
}
