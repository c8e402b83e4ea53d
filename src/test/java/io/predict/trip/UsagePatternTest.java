/*
 * Checks how UsagePattern turns timestamped phone events into DeviceUsageData. phone() sets screen
 * interactivity and the active network, which startPatternAnalyzing reads to decide whether
 * presence and wifi spans start open; event() feeds intents with explicit millisecond times, and
 * finishPatternAnalyzing closes open spans and writes times in whole seconds.
 */
package io.predict.trip;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import io.predict.SdkTestCase;
import io.predict.sdk.common.models.DeviceUsageData;
import io.predict.sdk.common.models.UsagePattern;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class UsagePatternTest extends SdkTestCase {

    private final UsagePattern usage = new UsagePattern();

    private void phone(boolean screenOn, NetworkInfo network) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(screenOn);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    private static NetworkInfo wifi(boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private void event(String action, long at) {
        usage.onReceiveEvent(app, new Intent(action), at);
    }

    private void event(String action, NetworkInfo network, long at) {
        usage.onReceiveEvent(app, new Intent(action).putExtra(WifiManager.EXTRA_NETWORK_INFO, network), at);
    }

    @Test
    public void presenceAndWifiTimeCountOnlyOpenSpans() {
        phone(false, null);
        // Events before startPatternAnalyzing are ignored, so this unlock is not in
        // userPresenceCount, which stays 1.
        event(Intent.ACTION_USER_PRESENT, 500); // before the analysis: ignored
        usage.startPatternAnalyzing(app, 1_000);
        event(Intent.ACTION_USER_PRESENT, 11_000);
        // Presence runs from the unlock at 11_000 to this screen-off, 30 s; the second screen-off
        // only raises screenOffCount.
        event(Intent.ACTION_SCREEN_OFF, 41_000);
        event(Intent.ACTION_SCREEN_OFF, 51_000);
        // Wifi is connected from 61_000 to 81_000, 20 s; the repeated disconnect adds nothing.
        event(WifiManager.NETWORK_STATE_CHANGED_ACTION, wifi(true), 61_000);
        event(ConnectivityManager.CONNECTIVITY_ACTION, wifi(false), 81_000);
        event(ConnectivityManager.CONNECTIVITY_ACTION, wifi(false), 101_000);
        event(Intent.ACTION_SCREEN_ON, 111_000);
        event(Intent.ACTION_POWER_CONNECTED, 112_000);

        DeviceUsageData data = new DeviceUsageData();
        assertEquals("Analyzed successfully", usage.finishPatternAnalyzing(app, 126_999, data));
        // 126_999 − 1_000 = 125_999 ms, truncated to 125 s.
        assertEquals(125, data.analysisTime); // whole seconds
        assertEquals(30, data.userPresenceTime);
        assertEquals(20, data.wifiConnectTime);
        assertEquals(1, data.userPresenceCount);
        assertEquals(2, data.screenOffCount);
        assertEquals(1, data.screenOnCount);
        assertEquals(1, data.powerConnectedCount);

        // After finishing, events are not counted and a second finish reports monitoring off,
        // leaving data unchanged.
        event(Intent.ACTION_SCREEN_OFF, 130_000);
        assertEquals("Finished Called But Device Usage Monitoring was Off", usage.finishPatternAnalyzing(app, 140_000, data));
        assertEquals(2, data.screenOffCount);
    }

    @Test
    public void spansOpenAtTheEndCountUpToIt() {
        // Screen on and wifi connected at start open both spans at 0, so each counts to the finish
        // at 90_000: 90 s.
        phone(true, wifi(true));
        usage.startPatternAnalyzing(app, 0);
        DeviceUsageData data = new DeviceUsageData();
        usage.finishPatternAnalyzing(app, 90_000, data);
        assertEquals(90, data.userPresenceTime);
        assertEquals(90, data.wifiConnectTime);
    }

    @Test
    public void screenOnWithoutUnlockAndRepeatedWifiConnectAddNothing() {
        phone(false, null);
        usage.startPatternAnalyzing(app, 0);
        event(Intent.ACTION_USER_PRESENT, 10_000);
        event(Intent.ACTION_SCREEN_OFF, 40_000);
        // Screen on without an unlock opens no presence span, nor does turning the phone
        // interactive before finishing, so presence stays 30 s.
        event(Intent.ACTION_SCREEN_ON, 50_000); // not unlocked
        event(WifiManager.NETWORK_STATE_CHANGED_ACTION, wifi(true), 60_000);
        // A second connect does not restart the span: wifi counts from 60_000 to 90_000, 30 s
        // rather than 20.
        event(WifiManager.NETWORK_STATE_CHANGED_ACTION, wifi(true), 70_000);
        event(ConnectivityManager.CONNECTIVITY_ACTION, wifi(false), 90_000);
        phone(true, null);
        DeviceUsageData data = new DeviceUsageData();
        usage.finishPatternAnalyzing(app, 100_000, data);
        assertEquals(30, data.userPresenceTime);
        assertEquals(30, data.wifiConnectTime);
    }
}
