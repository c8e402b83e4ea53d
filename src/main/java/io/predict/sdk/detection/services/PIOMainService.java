/*
 * Background service that watches cell tower changes and runs transport-mode sensing. When auto
 * detection is on, onStartCommand listens for cell changes and, with trip recording enabled on the
 * server, starts a battery check after 10 s and then every 60 s. A cell change while no trip is
 * active starts activity recognition. Local LBA_START_STMP and LBA_STOP_STMP broadcasts create and
 * stop two sensor controllers. Once both report, their JSON goes to the server, and the predicted
 * mode is written to Store, including the isNotACar flag that PIOLocationService reads, and
 * announced through onPredictedTransportMode.
 */
package io.predict.sdk.detection.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.ProbableTransport;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.TransportModeStore;
import io.predict.sdk.common.Utils;
import io.predict.sdk.common.models.AirplaneTravelDetector;
import io.predict.sdk.common.models.PTTripState;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.receivers.ScreenOnOffReceiver;
import io.predict.sdk.detection.receivers.UsagePatternReceiver;
import io.predict.sdk.detection.sensors.TMSensorController;
import io.predict.sdk.detection.sensors.TMSensorWindowedController;
import io.predict.sdk.network.ServerCalls;
import io.predict.testapp.parktag.TripRecorder;
import io.predict.testapp.testapps.TestAppLog;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class runs in the background and help detection of Transportation mode and mobility Actions
 */
public class PIOMainService extends Service implements TMSensorController.OnSensorStateChange,
		TMSensorWindowedController.OnSensorStateChange
{
	/**
	 * The service itself, set in onCreate.
	 */
	private Context mContext;
	//initializing sensors for transport mode
	private TMSensorController mSensorController;
	/**
	 * Created and ended together with mSensorController; the stop paths check only
	 * mSensorController, so the two must be assigned together.
	 */
	private TMSensorWindowedController tmSensorWindowedController;


	/**
	 * Set only when coarse location permission is granted, hence the null check in onDestroy.
	 */
	private TelephonyManager mTeleManager;
	/**
	 * 10 s: the delay before the first battery check and before each cell update re-request.
	 */
	private static final long REQUEST_TIME = 10_000;
	private UsagePatternReceiver mReceiver;
	/**
	 * Battery check timer, replaced on each start command and cleared in onDestroy.
	 */
	private Handler mHandlerOneMin;

	/**
	 * Created with the service on the main thread; carries the delayed cell update re-requests.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Payloads of the latest two recordings, sent together in one server call.
	 */
	private JSONObject jsonSensorData;
	private JSONArray jsonSensorFramesData;

	/**
	 * Meeting flags for the two recording callbacks; each LBA_START_STMP resets both to false.
	 */
	private final AtomicBoolean sensorsUpdated = new AtomicBoolean(false);
	private final AtomicBoolean sensorsWindowUpdated = new AtomicBoolean(true);

	/**
	 * Returns false only for a null context; true means the start was requested.
	 */
	public static boolean start(Context context) {
		if (context == null)
			return false;

		Intent intent = new Intent(context, PIOMainService.class);
		context.startService(intent);

		return true;
	}

	public static void stop(Context context) throws NullPointerException {
		Intent intent = new Intent(context, PIOMainService.class);
		context.stopService(intent);
	}


	@Override
	public void onCreate() {
		super.onCreate();

		mContext = this;

		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Register broadcast receiver
			IntentFilter intentFilter = new IntentFilter();
			// The two actions mLocalBroadcastReceiver handles; LocalBroadcastManager delivers only
			// broadcasts from within this process.
			intentFilter.addAction("mobi.parktag.sdk.LBA_START_STMP");
			intentFilter.addAction("mobi.parktag.sdk.LBA_STOP_STMP");
			LocalBroadcastManager.getInstance(this).registerReceiver(mLocalBroadcastReceiver, intentFilter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Usage receivers exist only when the server enables trip recording. Otherwise
			// mReceiver stays null, which onDestroy checks.
			if (Settings.getInstance(this).isTripRecordingEnabledOnServer()) {
				mReceiver = PredictIOCallbacks.getInstance().getUsagePattern().registerReceivers(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		Log.writeSTMP("++ ParktagCellManager.onCreate()");
	}

	@Override
	public void onDestroy() {

		// Each teardown step has its own try, so one failure does not skip the rest; the sensor
		// threads end last.
		Log.write("ParktagCellManager Destroyed ");

		try {
			// LISTEN_NONE stops cell callbacks.
			if (mTeleManager != null)
				mTeleManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mReceiver != null)
				unregisterReceiver(mReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mLocalBroadcastReceiver != null)
				LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalBroadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Same condition as the registration in onStartCommand.
			if (Utils.isSonyDevice() && Settings.getInstance(getApplicationContext()).isSonyStaminaCheckEnable()) {
				ScreenOnOffReceiver.unRegisterScreenChangeReceiver(getApplicationContext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		try {
			if (mHandlerOneMin != null) {
				// Ends the battery check chain, since each run posts the next.
				mHandlerOneMin.removeCallbacksAndMessages(null);

				mHandlerOneMin = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (mHandler != null) {
				mHandler.removeCallbacksAndMessages(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			endSensorControllers();
		} catch (Exception e) {
			e.printStackTrace();
		}


		// super.onDestroy runs after all teardown.
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Settings settings = Settings.getInstance(getApplicationContext());
		// With auto detection off, the command does nothing but return START_STICKY.
		if (settings.isAutoDetectionOn()) {
			// Cell changes are observed only with coarse location permission; the steps below run
			// either way.
			if (ContextCompat.checkSelfPermission(this,
					android.Manifest.permission.ACCESS_COARSE_LOCATION)
					== PackageManager.PERMISSION_GRANTED) {

				mTeleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				mTeleManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
			}
			if (Utils.isSonyDevice() && settings.isSonyStaminaCheckEnable()) {
				Log.write("Is Sony device " + Utils.isSonyDevice());
				ScreenOnOffReceiver.registerScreenChangeReceiver(getApplicationContext());
			}

			if (Settings.getInstance(this).isTripRecordingEnabledOnServer()) {
				// Removes any earlier chain, so repeated start commands leave one battery check
				// running.
				if (mHandlerOneMin != null)
					mHandlerOneMin.removeCallbacksAndMessages(null);
				mHandlerOneMin = new Handler();
				mHandlerOneMin.postDelayed(getOneMinRunnable(), REQUEST_TIME);
			}

		}

		// START_STICKY: the system recreates the service after killing it.
		return START_STICKY;
	}

	/**
	 * Pauses the trip recorder when usage analysis is running, the recorder is not paused and the
	 * battery level is too low; each run posts a new runnable 60 s later.
	 */
	private Runnable getOneMinRunnable() {

		return new Runnable() {
			@Override
			public void run() {
				TripRecorder recorder = TripRecorder.getInstance();
				if (PredictIOCallbacks.getInstance().getUsagePattern().isAnalyzing() && !recorder.isPaused()) {
					if (!Utils.enoughBatteryLevel(getApplicationContext())) {
						Log.write("BatterTrip, Trip Recorder Paused due to low battery level.");
						recorder.pauseTripRecorder(getApplicationContext());
					}
				}

				// if handler is destroyed.
				if (mHandlerOneMin == null) {
					mHandlerOneMin = new Handler();
				}

				mHandlerOneMin.postDelayed(getOneMinRunnable(), 60_000);

			}
		};

	}


	/**
	 * This listener is for cell tower changes.
	 */
	private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
		// Turning auto detection off stops listening at the next change. A tower change counts
		// only when a previous value exists, differs and no trip is active, so the first callback
		// after start just records the value. Every non-null change then feeds the airplane
		// detector and schedules a re-request.
		@Override
		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);

			Settings settings = Settings.getInstance(getApplicationContext());

			if (!settings.isAutoDetectionOn()) {
				mTeleManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
				return;
			}


			// A null location is ignored and schedules no re-request.
			if (location == null)
				return;

			String locationString = location.toString();

			Store detectorStore = Store.getInstance();

			if (!detectorStore.isActive()) {// if trip is currently no active

				if (detectorStore.getCellLocation() != null) {
					if (!detectorStore.getCellLocation().equals(locationString)) {
						Log.write("Battery level is " + Utils.getBatteryLevel(getApplicationContext()));
						detectorStore.cellLocationChanged();

						PredictIOSdk.startActivityRecognition(getApplicationContext());

						Log.write("CELL_CHANGED");
					}
				}
			}
			// Stored even during an active trip, so the first comparison after the trip uses the
			// latest tower.
			detectorStore.setCellLocation(locationString);
			try {
				if (settings.isAirplaneTravelDetectionEnabledOnServer())
					AirplaneTravelDetector.getInstance(mContext).onCellChange(location);
			} catch (Exception e) {
				e.printStackTrace();
			}

			/*
			re-request for location update. because location update only receive once.
			*/
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {

					// Checked again when the timer fires, since detection may be turned off during
					// the 10 s wait.
					if (!Settings.getInstance(getApplicationContext()).isAutoDetectionOn())
						return;
					CellLocation.requestLocationUpdate();
				}
			}, REQUEST_TIME);

		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported.
		return null;
	}

	///Intial of local Broadcast
	private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				if (intent == null)
					return;
				String action = intent.getAction();
				Utils.print("STMPService, " + action);
				Log.writeSTMPLogs( "STMPService, " + action);
				// Each start message creates new controllers for the trip state sent in the extra;
				// the previous trip's controllers end first, with their threads.
				if ("mobi.parktag.sdk.LBA_START_STMP".equals(action)) {
					// The trip state comes serialized in the intent extra and is handed to both
					// controllers.
					PTTripState.TripState forTripState = (PTTripState.TripState) intent.getSerializableExtra("mobi.parktag.sdk.LBA_START_STMP_EXTRA_EVENT");

					// Both flags go false, so the server call waits for both recordings of this
					// trip.
					sensorsUpdated.set(false);
					sensorsWindowUpdated.set(false);
					endSensorControllers();
					mSensorController = new TMSensorController(mContext.getApplicationContext());
					mSensorController.start(forTripState, PIOMainService.this, 0, 1);

					tmSensorWindowedController = new TMSensorWindowedController(mContext.getApplicationContext());
					tmSensorWindowedController.start(forTripState, PIOMainService.this, 0, 10);

				} else if ("mobi.parktag.sdk.LBA_STOP_STMP".equals(action)) {
					// Stop only halts the controllers; their threads end in endSensorControllers
					// at the next start or in onDestroy.
					ProbableTransport.getInstance().stop();
					if (mSensorController != null) {
						mSensorController.stop();
						tmSensorWindowedController.stop();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.writeSTMPLogs(e.getMessage());
			}

		}
	};


	/**
	 * Stops both controllers and quits their threads. A message that a thread is handling, such as
	 * a server call it makes, ends first; it cannot touch the controllers of a later trip.
	 */
	private void endSensorControllers() {
		// The windowed controller is ended under the same check.
		if (mSensorController != null) {
			mSensorController.stop();
			mSensorController.getLooper().quit();
			tmSensorWindowedController.stop();
			tmSensorWindowedController.getLooper().quit();
		}
	}

	//Sensors Detector Callback
	@Override
	public synchronized void recordingDone(PTTripState.TripState forTripState, JSONObject jsonTransportMode) {
		try {
			Log.writeSTMPLogs("recordingDone");
			// The server call also sends jsonSensorFramesData, so it waits for this trip's windows;
			// whichever recording of the trip is done last makes it.
			jsonSensorData = jsonTransportMode;
			sensorsUpdated.set(true);
			if (sensorsWindowUpdated.get())
				getTransportModeFromServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Windowed Sensors Detector Callback
	@Override
	public synchronized void windowRecordingDone(PTTripState.TripState forTripState, JSONArray jsonTransportMode) {
		Log.writeSTMP("Sensors RecordingDone");

		try {
			jsonSensorFramesData = jsonTransportMode;
			sensorsWindowUpdated.set(true);
			if (sensorsUpdated.get())
				getTransportModeFromServer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Sends the latest pair of payloads; the listener turns the response into the transport mode
	 * in Store.
	 */
	private void getTransportModeFromServer() {
		Log.writeSTMP("Sensors RecordingDone");
		Log.writeSTMPLogs("Starting Server Request");

		ServerCalls.ServerCallListener listener = new ServerCalls.ServerCallListener() {
			@Override
			public void onResponseSuccess(JSONObject response) {
				Store store = Store.getInstance();
				Settings.getInstance(getApplicationContext());
				Log.writeSTMP("Listener.onResponseSuccess, Response:" + response);
				try {
					// The first of car, non-car, train and non-train whose value is 1 wins, in
					// that order; with none, the stored mode stays as it was. A missing object
					// throws and the mode becomes UNDETERMINED.
					JSONObject jsonObject = response.getJSONObject("transport_mode_prediction_response");
					JSONObject prediction = jsonObject.getJSONObject("prediction");
					if (prediction.has("car") && prediction.getInt("car") == 1) {
						store.setTransportMode(TransportModeStore.CAR);
					} else if (prediction.has("non-car") && prediction.getInt("non-car") == 1) {
						store.setTransportMode(TransportModeStore.NON_CAR);
					} else if (prediction.has("train") && prediction.getInt("train") == 1)
						store.setTransportMode(TransportModeStore.TRAIN);
					else if (prediction.has("non-train") && prediction.getInt("non-train") == 1) {
						store.setTransportMode(TransportModeStore.NON_TRAIN);
					}

				} catch (JSONException e) {
					Log.writeSTMPLogs(e.getMessage());
					store.setTransportMode(TransportModeStore.UNDETERMINED);
					e.printStackTrace();
				}

				// True for every mode but CAR, including UNDETERMINED.
				store.setIsNotACar(!store.getTransportMode().equals(TransportModeStore.CAR));

				if (PredictIOSdk.isTripRecordingEnabled(mContext)) {
					// Trip details keep the predicted mode only when trip recording is enabled.
					PredictIOCallbacks.getInstance().getTripDetails().parkedPredictedVehicle = store.getTransportMode().getValue();
				}

				PredictIOCallbacks.getInstance().onPredictedTransportMode(mContext);
			}

			@Override
			public void onResponseFailure(int errorCode, String msg) {
				// Failure sets UNDETERMINED but leaves isNotACar unchanged;
				// onPredictedTransportMode is called on both paths.
				Store.getInstance().setTransportMode(TransportModeStore.UNDETERMINED);
				TestAppLog.sendLog("STMP Call Failure ", TestAppLog.LOGGING_DETAIL);
				Utils.print("STMP Response Failure, ErrorCode:" + errorCode + ", Details:" + msg);
				Log.writeSTMP("STMP Response Failure, ErrorCode:" + errorCode + ", Details:" + msg);
				PredictIOCallbacks.getInstance().onPredictedTransportMode(mContext);
			}
		};

		TestAppLog.sendLog("Sending STMP Server Call...", TestAppLog.LOGGING_DETAIL);
		ServerCalls.getInstance(this).sendTransportModePredictionCall(jsonSensorData, jsonSensorFramesData, listener);
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();

		Log.writeSTMP("-- ParktagCellManager.onLowMemory");

	}

	@Override
	public void onTrimMemory(int level) {
		// Only the critical level is handled; it saves the current time as the last active time.
		if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {

			Log.write("TRIM_MEMORY_RUNNING_CRITICAL");
			Log.writeSTMPLogs("TRIM_MEMORY_RUNNING_CRITICAL");
			Store.setLastActiveTime(this, System.currentTimeMillis());

		}
	}

}
