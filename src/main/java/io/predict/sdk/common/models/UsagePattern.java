/*
 * Measures how the device is used between startPatternAnalyzing and finishPatternAnalyzing. start
 * records TrafficStats byte counters, screen state and Wi-Fi state, and zeroes the counters.
 * onReceiveEvent takes the broadcasts picked up by the receiver from registerReceivers, counts
 * events and adds up user-presence and Wi-Fi time spans. finish closes open spans and writes the
 * totals into a DeviceUsageData, and events are ignored unless start has been called first.
 */
package io.predict.sdk.common.models;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import io.predict.sdk.common.Utils;
import io.predict.sdk.detection.receivers.UsagePatternReceiver;

import java.text.SimpleDateFormat;

public class UsagePattern {

	private static final String SEP = " | ";

	/**
	 * Set by start and cleared by finish; it gates both onReceiveEvent and finish.
	 */
	private boolean isAnalyzing = false;

	/**
	 * TrafficStats totals at start; finish reports the difference from these.
	 */
	private long mInternetBytesReceived = 0L;
	private long mInternetBytesSent = 0L;
	private long mMobileInternetBytesReceived = 0L;
	private long mMobileInternetBytesSent = 0L;

	private long mStartTimeStamp;

	/**
	 * Start of the current presence span while isUserPresent is true; closed spans are added to
	 * mTotalUserPresenceTime.
	 */
	private long mLastUserPresenceTimeStamp;
	private long mTotalUserPresenceTime; // Milis

	private boolean isUserPresent = false;

	/**
	 * Start of the current Wi-Fi span, set only when a connection is seen.
	 */
	private long mLastWifiConnectTimeStamp; // Milis
	private long mTotalWiFiConnectivityTime; // Milis

	private boolean isConnectedToWifi; // Whether the phone is currently
	// connected to Wifi

	private long mScreenOnCount;
	private long mScreenOffCount;

	private long mUserPresenceCount;
	private long mPackageAddedCount;
	private long mPackageFullyRemovedCount;
	private long mPackageReplacedCount;
	private long mPowerConnectedCount;
	private long mPowerDisconnectedCount;
	private long mConfigChangesCount;
	private long mDockChangesCount;

	public boolean isAnalyzing() {
		return isAnalyzing;
	}

	public UsagePattern() {
	}

	@SuppressLint("SimpleDateFormat")
	private final static SimpleDateFormat TIME = new SimpleDateFormat(
			"HH:mm:ss");

	public static IntentFilter getDefaultIntentFilters() {

		IntentFilter defaultIntentFilters = new IntentFilter();
		defaultIntentFilters.addAction(Intent.ACTION_SCREEN_ON);
		defaultIntentFilters.addAction(Intent.ACTION_SCREEN_OFF);
		defaultIntentFilters.addAction(Intent.ACTION_USER_PRESENT);
		defaultIntentFilters.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		defaultIntentFilters.addAction(Intent.ACTION_DOCK_EVENT);
		defaultIntentFilters.addAction(Intent.ACTION_POWER_CONNECTED);
		defaultIntentFilters.addAction(Intent.ACTION_POWER_DISCONNECTED);
		defaultIntentFilters.addAction(Intent.ACTION_SHUTDOWN);
		defaultIntentFilters.addAction(Intent.ACTION_HEADSET_PLUG);
		defaultIntentFilters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		defaultIntentFilters.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		defaultIntentFilters.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		defaultIntentFilters.addAction(BluetoothDevice.ACTION_FOUND);
		defaultIntentFilters.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		return defaultIntentFilters;
	}

	public static IntentFilter getPackageIntentFilters() {
		IntentFilter packageIntentFilters = new IntentFilter();
		packageIntentFilters.addAction(Intent.ACTION_PACKAGE_ADDED);
		packageIntentFilters.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
		packageIntentFilters.addAction(Intent.ACTION_PACKAGE_REPLACED);
		packageIntentFilters.addDataScheme("package");

		return packageIntentFilters;
	}

	/**
	 * Resets all state for a new window, so counts are not carried across windows.
	 */
	public void startPatternAnalyzing(Context mContext, long currentTimeStamp) {

		isAnalyzing = true;

		mInternetBytesReceived = TrafficStats.getTotalRxBytes();
		mInternetBytesSent = TrafficStats.getTotalTxBytes();
		mMobileInternetBytesReceived = TrafficStats.getMobileRxBytes();
		mMobileInternetBytesSent = TrafficStats.getMobileTxBytes();

		mStartTimeStamp = currentTimeStamp;

		// If the screen is already on, the user counts as present and presence is measured from
		// the start time.
		mLastUserPresenceTimeStamp = currentTimeStamp;
		mTotalUserPresenceTime = 0;

		PowerManager powerManager = (PowerManager) mContext
				.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = powerManager.isScreenOn();

		if (isScreenOn) {
			isUserPresent = true;
		} else {
			isUserPresent = false;
		}

		mTotalWiFiConnectivityTime = 0;
		if (Utils.isConnectedToWifi(mContext)) {
			mLastWifiConnectTimeStamp = currentTimeStamp;
			isConnectedToWifi = true;
		} else {
			isConnectedToWifi = false;
		}

		mScreenOnCount = 0;
		mScreenOffCount = 0;

		mUserPresenceCount = 0;
		mPackageAddedCount = 0;
		mPackageFullyRemovedCount = 0;
		mPackageReplacedCount = 0;
		mPowerConnectedCount = 0;
		mPowerDisconnectedCount = 0;
		mConfigChangesCount = 0;
		mDockChangesCount = 0;
	}

	/**
	 * Returns a status string, and analysis stops even when deviceUsageData is null, in which case
	 * nothing is written. Times go out in whole seconds and traffic in units of 1,000,000 bytes:
	 * 90500 ms becomes 90 and 2,500,000 bytes becomes 2.
	 */
	public String finishPatternAnalyzing(Context context,
										 long currentTimeStamp, DeviceUsageData deviceUsageData) {

		if (!isAnalyzing) {
			return "Finished Called But Device Usage Monitoring was Off";
		}

		isAnalyzing = false;

		if (deviceUsageData == null) {
			return "";
		} else {

			PowerManager powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			boolean isScreenOnNow = powerManager.isScreenOn();

			// Closes the open presence span while the screen is still on and the user present, so
			// time up to now is counted.
			if (isScreenOnNow && isUserPresent) {
				mTotalUserPresenceTime += (currentTimeStamp - mLastUserPresenceTimeStamp);
				mLastUserPresenceTimeStamp = currentTimeStamp;
			}

			// An open Wi-Fi span is closed up to now if the device is still connected.
			if (Utils.isConnectedToWifi(context)) {

				mTotalWiFiConnectivityTime += (currentTimeStamp - mLastWifiConnectTimeStamp);
				mLastWifiConnectTimeStamp = currentTimeStamp;
			}

			long internetBytesReceived = TrafficStats.getTotalRxBytes()
					- mInternetBytesReceived;
			long internetBytesSent = TrafficStats.getTotalTxBytes()
					- mInternetBytesSent;
			long mobileInternetBytesReceived = TrafficStats.getMobileRxBytes()
					- mMobileInternetBytesReceived;
			long mobileInternetBytesSent = TrafficStats.getMobileTxBytes()
					- mMobileInternetBytesSent;

			long totalAnalysisTime = currentTimeStamp - mStartTimeStamp;

			deviceUsageData.analysisTime = totalAnalysisTime / 1000;
			deviceUsageData.userPresenceTime = mTotalUserPresenceTime / 1000;
			deviceUsageData.wifiConnectTime = mTotalWiFiConnectivityTime / 1000;

			deviceUsageData.screenOnCount = mScreenOnCount;
			deviceUsageData.screenOffCount = mScreenOffCount;

			deviceUsageData.userPresenceCount = mUserPresenceCount;
			deviceUsageData.appsInstalledOrUpdated = mPackageAddedCount;
			deviceUsageData.appsUnInstalled = mPackageFullyRemovedCount;
			deviceUsageData.appsUpdated = mPackageReplacedCount;
			deviceUsageData.powerConnectedCount = mPowerConnectedCount;
			deviceUsageData.powerDisconnectedCount = mPowerDisconnectedCount;
			deviceUsageData.configChangesCount = mConfigChangesCount;
			deviceUsageData.dockChangesCount = mDockChangesCount;

			deviceUsageData.internetUsage = (internetBytesReceived + internetBytesSent) / 1000000;
			deviceUsageData.mobileInternetUsage = (mobileInternetBytesReceived + mobileInternetBytesSent) / 1000000;

			return "Analyzed successfully";
		}

	}

	/**
	 * Package broadcasts carry a package data URI and only match a filter with that data scheme,
	 * so they get their own filter; adding the scheme to the default filter would stop the actions
	 * without data from matching. The receiver is returned so it can later be unregistered.
	 */
	public UsagePatternReceiver registerReceivers(Context context) {

		UsagePatternReceiver mReceiver = new UsagePatternReceiver();
		context.registerReceiver(mReceiver, getDefaultIntentFilters());
		context.registerReceiver(mReceiver, getPackageIntentFilters());

		return mReceiver;
	}

	/**
	 * Only SCREEN_OFF closes a presence span and only USER_PRESENT opens one; SCREEN_ON is just
	 * counted, so time between screen-on and unlock is not presence.
	 */
	public void onReceiveEvent(Context context, Intent intent,
							   long currentTimeStamp) {

		if (!isAnalyzing) {
			return;
		}
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			mScreenOnCount++;
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

			// The span is added only if one is open, so repeated screen-off events are not counted
			// twice.
			if (isUserPresent) {
				mTotalUserPresenceTime += (currentTimeStamp - mLastUserPresenceTimeStamp);
			}
			isUserPresent = false;
			mScreenOffCount++;
		} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			mLastUserPresenceTimeStamp = currentTimeStamp;
			mUserPresenceCount++;
			isUserPresent = true;

			checkUserPresentLimit(context, currentTimeStamp);

		} else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
			mConfigChangesCount++;
		} else if (intent.getAction().equals(Intent.ACTION_DOCK_EVENT)) {
			mDockChangesCount++;
		} else if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
			mPowerConnectedCount++;
		} else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
			mPowerDisconnectedCount++;
		} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
			mPackageAddedCount++;
		} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_FULLY_REMOVED)) {
			mPackageFullyRemovedCount++;
		} else if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
			mPackageReplacedCount++;
		} else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			// Only a closed span is opened, so repeated connect events keep its start.
			if (isWifiConnectedEvent(intent) && !isConnectedToWifi) {
				mLastWifiConnectTimeStamp = currentTimeStamp;
				isConnectedToWifi = true;
			}
		}else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			if (isWifiDisconnectedEvent(intent)) {
				if (isConnectedToWifi) {
					mTotalWiFiConnectivityTime += (currentTimeStamp - mLastWifiConnectTimeStamp);
				}
				isConnectedToWifi = false;
			}
		}
	}

	public void checkUserPresentLimit(Context context, long currentTimeStamp) {
	}

	public static boolean isWifiConnectedEvent(Intent intent) {
		NetworkInfo networkInfo = intent
				.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (networkInfo.isConnected()) {
			return true;
		}
		return false;
	}
	/**
	 * True only for a Wi-Fi network reported as not connected; changes on other network types are
	 * ignored.
	 */
	public static boolean isWifiDisconnectedEvent(Intent intent) {
		NetworkInfo networkInfo = intent
				.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		if ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI) && !(networkInfo.isConnected())) {
			return true;
		}
		return false;
	}
}
