package io.predict.sdk;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.DetectedActivity;

import io.predict.PIOTripSegment;
import io.predict.PIOZone;
import io.predict.PredictIO;
import io.predict.PredictIOListener;
import io.predict.sdk.common.Alarm;
import io.predict.sdk.common.Log;
import io.predict.sdk.common.ProbableTransport;
import io.predict.sdk.common.RealmManager;
import io.predict.sdk.common.Store;
import io.predict.sdk.common.TransportModeStore;
import io.predict.sdk.common.TripLogger;
import io.predict.sdk.common.Utils;
import io.predict.sdk.common.models.DeviceUsageData;
import io.predict.sdk.common.models.FamiliarVisits;
import io.predict.sdk.common.models.TripResult;
import io.predict.sdk.common.models.UsagePattern;
import io.predict.sdk.common.models.Visit;
import io.predict.sdk.detection.Settings;
import io.predict.sdk.detection.services.testapp.PressureLoggerService;
import io.predict.sdk.detection.services.testapp.SensorLoggerService;
import io.predict.sdk.network.ServerCalls;
import io.predict.testapp.parktag.TripDetails;
import io.predict.testapp.parktag.TripRecorder;
import io.predict.testapp.parktag.TripRecorderInterface;
import io.predict.testapp.parkybot.PBRecorder;

import java.io.IOException;

/**
 * Process-wide singleton. It turns detection results into the departed, arrived, suspected
 * arrival, canceled departure, stationary and transport mode callbacks, broadcasts and server
 * calls. Between those events it keeps the per-trip TripDetails and UsagePattern.
 */
public class PredictIOCallbacks {

    private TripDetails mTripDetails = new TripDetails();
    private UsagePattern mUsagePattern = new UsagePattern();
    private boolean mIsVacatedFired = false;
    private static PredictIOCallbacks instance;

    private PredictIOCallbacks() {
        mIsVacatedFired = false;
        Log.writeSTMP("++ ParkTagCallbacks Instance Created");
    }

    /**
     * Locks on the class, so concurrent first calls create only one instance.
     */
    public synchronized static PredictIOCallbacks getInstance() {
        if (instance == null) {
            instance = new PredictIOCallbacks();
        }
        return instance;
    }

    /**
     * Every piece of trip state starts over in the fresh object: trip details, usage pattern and
     * the vacated flag. References obtained earlier from getInstance still point to the old object
     * and its state.
     */
    public void reset() {

        // release the old listener and create a new instance so that
        // we can force reset the depended instances; the class lock is getInstance's
        synchronized (PredictIOCallbacks.class) {
            instance = null;
            instance = new PredictIOCallbacks();
        }
        System.gc();
    }

    public void setIsVacatedFired(boolean status) {
        mIsVacatedFired = status;
    }

    public boolean isVacatedFired() {
        return mIsVacatedFired;
    }

    public TripDetails getTripDetails() {
        return mTripDetails;
    }

    public UsagePattern getUsagePattern() {
        return mUsagePattern;
    }

    /*
     * This is an internal call and it should not be used by external classes.
     * It fires the vacated event to the upper layers and application.
     */
    public void onVacatedParking(Context context) {

        Store store = Store.getInstance();

        // Runs at most once per trip. The flag is cleared only in onParkedOrCanceled, and nothing
        // fires while the store is inactive.
        if (mIsVacatedFired || !store.isActive()) {
            return;
        }

        // set this value as soon as possible in order to prevent double firing.
        mIsVacatedFired = true;

        // New trip segment and event UUIDs are assigned before any callback, so the departed
        // segment copy and the server event both carry them.
        store.setTripSegmentUUID(context);
        store.setCurrentEventUUID(context);

        // A missing bearing on the start location is filled in before the zone lookup and the
        // segment copy read the location.
        if (!store.getStartLocation().hasBearing()) {
            store.getStartLocation().setBearing(RealmManager.getLocationHeading(store.getStartLocation()));
        }

        // Send Vacated Parking event and log
        if (Settings.getInstance(context).isVacatedDetectionEnabledOnServer()) {

            // Notify client
            if (Utils.isNotify(context)) {
                try {
                    // The departure zone is set before the segment is copied so the departed
                    // callback includes it. If the lookup throws, the store's zone is left
                    // unchanged.
                    PIOZone zone = FamiliarVisits.getInstance().getZoneOfLocation(context, store.getStartLocation());
                    store.setDepartureZone(zone);
                } catch (Exception e) {
                    // Zone lookup failure is ignored.
                }

                try {

                    // If the listener throws, the broadcast below is skipped. The server call and
                    // the recording steps still run.
                    PredictIOListener pioListener = PredictIO.getInstance(context).getListener();
                    PIOTripSegment tripSegment = store.getPIOTripSegmentCopy(context);

                    if (pioListener != null) {
                        pioListener.departed(tripSegment);
                    }
                    Utils.sendEventBroadcast(context, tripSegment, "DEPARTED_EVENT");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Send the event
            ServerCalls.getInstance(context).sendVacatedEventCall(store);
        }

        // initiate a new usage pattern
        mUsagePattern = new UsagePattern();

        try {
            // Every departure replaces the previous UsagePattern. Analysis starts at the current
            // clock time, and a failure here is only printed.
            mUsagePattern.startPatternAnalyzing(context, System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Battery level at departure decides whether the TripRecorder is paused for this trip and
        // whether recording starts below. onVehicleParked skips recording while paused.
        boolean enoughBatteryLevel = Utils.enoughBatteryLevel(context);
        if (enoughBatteryLevel) {
            TripRecorder.getInstance().setPause(false);
        } else {
            TripRecorder.getInstance().setPause(true);
        }

        // Record trip details
        if (PredictIOSdk.isTripRecordingEnabled(context) && enoughBatteryLevel) {

            try {
                // Earlier trip log files and the last cell location are cleared before this trip's
                // first log line is appended.
                try {
                    // delete the old logs if they are still there.
                    TripLogger.removePrevLoggingFiles();
                    PressureLoggerService.mLastCellLocation = "";
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Log vacated parking call
                TripLogger.appendOnFile(4, "tragga_event,vacated_parking,");
                // Save vacated parking data
                mTripDetails.vacatedTimeStamp = store.getStartTime();
                // Departure data comes from the store's start time and location, not from the
                // current clock.
                mTripDetails.vacatedLat = store.getStartLocation().getLatitude();
                mTripDetails.vacatedLon = store.getStartLocation().getLongitude();
                mTripDetails.vacatedBatteryLvl = Utils.getBatteryLevel(context);

                // start collecting data if crowd worker
                if (TripRecorder.getInstance().getListener().isCrowdWorker()) {

                    // Start sensor logger
                    SensorLoggerService.start(context);
                    // stopTripRecordingServices stops both loggers and removes the pause alarm
                    // when the trip ends.
                    PressureLoggerService.start(context);
                    // Set a pause alarm after the maximum trip recording time
                    Alarm.scheduleTripRecorderPauseAlarm(context, Settings.getInstance(context).getTripRecordingMaxMillis());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /*
         * We need to write after ServerCalls's sendVacatedEventCall call.
         */
        Log.writeInterfaceCallback(
                "departed",
                store.getStartLocation() + "," + store.getStartTime());
    }

    /**
     * Any exception ends this method silently. A failure before the listener call therefore also
     * skips the broadcast and the server call.
     */
    public void onPredictedTransportMode(Context context) {

        try {
            PredictIOListener pioListener = PredictIO.getInstance(context).getListener();
            Store store = Store.getInstance();
            store.setCurrentEventUUID(context);

            DetectedActivity probableTransport = ProbableTransport.getInstance().getProbableTransport();
            Log.write("DetectedActivity probableTransport=" + probableTransport.toString());

            // DetectedActivity confidence runs from 0 to 100. The mode becomes bicycle only for
            // ON_BICYCLE at 60 or more; otherwise the stored mode is kept.
            if (probableTransport.getType() == DetectedActivity.ON_BICYCLE &&
                    probableTransport.getConfidence() >= ProbableTransport.CONFIDENCE) {
                store.setTransportMode(TransportModeStore.BICYCLE);
            }
            PIOTripSegment tripSegment = store.getPIOTripSegmentCopy(context);
            if (pioListener != null) {
                pioListener.detectedTransportationMode(tripSegment);
            }
            Utils.sendEventBroadcast(context, tripSegment, "DETECTED_TRANSPORTATION_MODE_EVENT");

            ServerCalls.getInstance(context).sendSTMPEventCall(tripSegment, "");

        } catch ( Exception e) {
        }

    }

    /*
        This is an internal call and it should not be used by external classes.
        It fires the Searching Parking event to the upper layers and application.
    */
    public void lookingForParking(Context context, Location searchingLocation) {

        // Unlike the other events, this callback is gated neither by isNotify nor by a server
        // setting. The searching event also always goes to the server.
        try {
            // Callback for Searching Parking
            PredictIOListener pioListener = PredictIO.getInstance(context).getListener();

            if (pioListener != null) {
                pioListener.searchingInPerimeter(searchingLocation);
            }
            Utils.sendEventBroadcast(context, searchingLocation, "SEARCHING_PARKING_EVENT");

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Create and set the EventUUID of the event(not the Trip)
        Store store = Store.getInstance();
        // The event UUID is renewed after the client is notified but before the server call, so
        // only the server event carries the new id.
        store.setCurrentEventUUID(context);

        // Send Searching Parking event to server
        ServerCalls.getInstance(context).sendSearchingEventCall(
                store.getStartLocation(),
                searchingLocation,
                store.getStartTime());

        if(PredictIOSdk.isTripRecordingEnabled(context)){
            try {
                // Log sSearching Parking call
                TripLogger.appendOnFile(4, "tragga_event,looking_for_parking,");
                // Save searching parking data
                mTripDetails.searchingTimeStamp = System.currentTimeMillis();
                // The search timestamp is the current clock, not the time of searchingLocation.
                mTripDetails.searchingLat = searchingLocation.getLatitude();
                mTripDetails.searchingLon = searchingLocation.getLongitude();
                mTripDetails.searchingBatteryLvl = Utils.getBatteryLevel(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /*
         This is an internal call and it should not be used by external classes.
         It fires the canceled departure event to the upper layers and application.
    */
    public void onVacatedParkingCanceled(Context context, final TripResult.Result result) {

        // A cancel can arrive without a departed event. Firing departed first keeps the event
        // order and starts the usage analysis that is finished below.
        fireVacatedIfNotFiredYet(context);

        // Cancel the stationary alarm
        Alarm.removeStationaryAlarm(context);

        // The canceled departure event is gated by the parked detection setting, not the vacated
        // one.
        if (Settings.getInstance(context).isParkedDetectionEnabledOnServer()) {

            // Create and set Event UUID of the event(not trip).
            Store store = Store.getInstance();
            store.setCurrentEventUUID(context);

            if (Utils.isNotify(context)) {
                try {
                    PredictIOListener pioListener = PredictIO.getInstance(context).getListener();
                    PIOTripSegment tripSegment = store.getPIOTripSegmentCopy(context);
                    if (pioListener != null) {
                        pioListener.canceledDeparture(tripSegment);
                    }
                    Utils.sendEventBroadcast(context, tripSegment, "CANCELED_DEPARTURE_EVENT");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Send vacated canceled event to server
            ServerCalls.getInstance(context).sendVacatedParkingCanceledEventCall(
                    result,
                    store.getStartLocation(),
                    store.getEndLocation(),
                    store.getStartTime(),
                    store.getEndLocation().getTime());

        }

        if (PredictIOSdk.isTripRecordingEnabled(context)) {
            try {
                // Log vacated parking cancelled call
                TripLogger.appendOnFile(4, "tragga_event,vacated_parking_cancelled,");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // No DeviceUsageData is passed for a canceled trip. If finishing throws,
            // onParkedOrCanceled is skipped, so the vacated flag stays set and trip services keep
            // running.
            mUsagePattern.finishPatternAnalyzing(context, System.currentTimeMillis(), null);
            onParkedOrCanceled(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
        This is an internal call and it should not be used by external classes.
        It fires the parked event to the upper layers and application.
    */
    public void onVehicleParked(Context context) {

        // Guarantees departed precedes arrived, so recording and usage analysis have a start.
        fireVacatedIfNotFiredYet(context);

        Log.writeSTMP("---> onVehicleParked Called");

        // Set the EventUUID for this event
        Store store = Store.getInstance();
        store.setCurrentEventUUID(context);

        // A missing bearing on the end location is filled in before the zone lookup and the
        // segment copy.
        if (!store.getEndLocation().hasBearing()) {
            store.getEndLocation().setBearing(RealmManager.getLocationHeading(store.getEndLocation()));
        }

        // Send Vehicle Parked event and log
        if (Settings.getInstance(context).isParkedDetectionEnabledOnServer()) {

            // Notify client
            if (Utils.isNotify(context)) {
                try {
                    try {
                        // The arrival zone is set before the segment is copied so the arrived
                        // callback includes it.
                        PIOZone zone = FamiliarVisits.getInstance().getZoneOfLocation(context, store.getEndLocation());
                        store.setArrivalZone(zone);
                    } catch (Exception e) {
                        // Zone lookup failure is ignored.
                    }
                    PredictIOListener pioListener = PredictIO.getInstance(context).getListener();
                    PIOTripSegment tripSegment = store.getPIOTripSegmentCopy(context);
                    // The arrived segment is kept in Store as well as passed to the listener, but
                    // only when the client is notified.
                    Store.setArrivedPIOTripSegment(tripSegment);
                    if (pioListener != null) {
                        pioListener.arrived(tripSegment);
                    }
                    Utils.sendEventBroadcast(context, tripSegment, "ARRIVED_EVENT");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Send the event
            ServerCalls.getInstance(context).sendParkedEventCall(store);
        }

        // The same object is passed to finishPatternAnalyzing and then stored in the trip details
        // below.
        DeviceUsageData deviceUsage = new DeviceUsageData();
        try {
            mUsagePattern.finishPatternAnalyzing(context, System.currentTimeMillis(), deviceUsage);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Skips trips whose recorder is paused. onVacatedParking pauses it when the battery was
        // low at departure.
        if (PredictIOSdk.isTripRecordingEnabled(context) && !TripRecorder.getInstance().isPaused()) {

            try {
                // Log Vehicle Parked call
                TripLogger.appendOnFile(4, "tragga_event,vehicle_parked,");

                // Save parked data
                mTripDetails.parkedTimeStamp = store.getEndLocation().getTime();
                mTripDetails.parkedLat = store.getEndLocation().getLatitude();
                mTripDetails.parkedLon = store.getEndLocation().getLongitude();
                mTripDetails.parkedBatteryLvl = Utils.getBatteryLevel(context);
                mTripDetails.deviceUsageData = deviceUsage;

                // Only trips passing isTripValidForSubmission are written: one header line, then
                // one CSV row.
                if (Utils.isTripValidForSubmission(mTripDetails)) {
                    StringBuilder tripsCSV = new StringBuilder(100);

                    tripsCSV.append(TripDetails.getHeader(","));
                    tripsCSV.append("\n" + mTripDetails.toCSV(",", context));
                    try {
                        TripLogger.writeOnFile(tripsCSV.toString(), 6);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The recorder listener is told about the trip even if writing the file threw,
                    // because that IOException is caught above.
                    TripRecorderInterface tripRecorderListener = TripRecorder.getInstance().getListener();
                    tripRecorderListener.newTripLogged(mTripDetails, tripRecorderListener.isCrowdWorker());
                }
            } catch (Exception ignore) {
            }
        }

        // Reset the vacated flag and stop trip related services
        onParkedOrCanceled(context);

        // Update the familiar visits
        try {
            // Runs after the vacated flag is reset. The visit is built from a fresh copy of the
            // stored segment, and any failure is ignored.
            Visit visit = new Visit(store.getPIOTripSegmentCopy(context));
            FamiliarVisits.getInstance().didVisit(context, visit);
        } catch (IOException e) {
        } catch (Exception e) {
        }

        PBRecorder.onSDKParkedEventOrFinishedRecording();
    }

    /*
        This is an internal call and it should not be used by external classes.
        It fires the suspected parked event to the upper layers and application.
     */
    public void onVehicleParkedSuspected(Context context) {

        // A suspected arrival fires departed if needed but never calls onParkedOrCanceled. The
        // vacated flag and trip services therefore stay as they are until a real park or cancel.
        // It also does not finish usage analysis.
        fireVacatedIfNotFiredYet(context);

        Log.writeSTMP("---> onVehicleParkedSuspected Called");

        Store store = Store.getInstance();
        // Create and set a UUID for the event.
        store.setCurrentEventUUID(context);

        if (!store.getEndLocation().hasBearing()) {
            store.getEndLocation().setBearing(RealmManager.getLocationHeading(store.getEndLocation()));
        }

        // Send Vehicle Suspected Parked event if client is listening
        if (Settings.getInstance(context).isParkedDetectionEnabledOnServer() && Utils.isNotify(context)) {

            // Notify client
            try {
                try {
                    PIOZone zone = FamiliarVisits.getInstance().getZoneOfLocation(context, store.getEndLocation());
                    store.setArrivalZone(zone);
                } catch (Exception e) {
                    // Zone lookup failure is ignored.
                }

                // Callback for Suspected Arrival
                PredictIOListener pioListener = PredictIO.getInstance(context).getListener();
                PIOTripSegment tripSegment = store.getPIOTripSegmentCopy(context);
                if (pioListener != null) {
                    pioListener.suspectedArrival(tripSegment);
                }
                Utils.sendEventBroadcast(context, tripSegment, "SUSPECTED_ARRIVAL_EVENT");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Don't send the event to server.
    }


    /*
        This is an internal call and it should not be used by external classes.
        It fires the stationary event when the user is stationary after arrival
    */
    public void onUserStationary(Context context, boolean isStationary) {

        // Create and set a UUID for the event.
        Store store = Store.getInstance();
        // Only isNotify gates this event; no server setting is read and nothing is sent to the
        // server.
        store.setCurrentEventUUID(context);

        // Notify client
        if (Utils.isNotify(context)) {
            try {
                // Callback for being stationary
                PredictIOListener pioListener = PredictIO.getInstance(context).getListener();
                PIOTripSegment tripSegment = store.getPIOTripSegmentCopy(Boolean.valueOf(isStationary));

                if (pioListener != null) {
                    pioListener.beingStationaryAfterArrival(tripSegment);
                }
                Utils.sendEventBroadcast(context, tripSegment, "BEING_STATIONARY_AFTER_ARRIVAL_EVENT");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Undoes what onVacatedParking starts for crowd workers: both loggers and the pause alarm.
     */
    public void stopTripRecordingServices(Context context) {
        SensorLoggerService.stop(context);
        PressureLoggerService.stop(context);

        Alarm.removeTripRecorderPauseAlarm(context);
    }

    /*
        This is an internal call and it should not be used by external classes
    */
    public void activationFailed(Context context, int error) {

        // activationFailed is written to the log only when the listener call did not throw.
        try {
            PredictIO.PIOActivationListener pioActivationListener = PredictIO.getInstance(context).getActivationListener();

            if (pioActivationListener != null) {
                pioActivationListener.onActivationFailed(error);
            }

            Log.writeInterfaceCallback("activationFailed", error + "");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
      This is a callback for the events after park or cancel
    */
    private void onParkedOrCanceled(Context context) {

        // Initialize the vacated flag so it is ready for next trip.
        mIsVacatedFired = false;

        // Transport mode prediction and the recording services end with each park or cancel, but
        // not with a suspected arrival.
        PredictIOSdk.stopTransportModePrediction(context);
        // Stop trip re cording services
        stopTripRecordingServices(context);
    }


    /*
       Trip Details are important for trip recording.
     */
    public void resetTripDetails() {
        // Callers that kept the object from getTripDetails still hold the old details.
        mTripDetails = new TripDetails();
    }

    private void fireVacatedIfNotFiredYet(Context context){
        // Arrival and cancel handlers call this so that departed, and the setup it does, always
        // came first. onVacatedParking still returns early if the store is inactive.
        if (!isVacatedFired()) {
            // If vacated is not fired by sdk, fire vacated instantly to start recording
            onVacatedParking(context);
        }
    }
}
