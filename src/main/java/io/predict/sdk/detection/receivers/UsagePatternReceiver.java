/*
 * Forwards every broadcast it receives to the usage-pattern callback with the receive time, then
 * records it. A phone-state broadcast instead registers a call-state listener with the telephony
 * service, once per receiver instance; that listener writes two trip-log entries per change, the
 * state as text and as its raw number, whenever logging is allowed. Other broadcasts are appended
 * to the trip log file when PredictIOSdk.isValidToLog permits. The latest context and intent are
 * kept in fields so the listener can use the context on later callbacks.
 */
package io.predict.sdk.detection.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import io.predict.sdk.PredictIOCallbacks;
import io.predict.sdk.PredictIOSdk;
import io.predict.sdk.common.TripLogger;
import io.predict.sdk.common.Utils;

import java.io.IOException;

public class UsagePatternReceiver extends BroadcastReceiver {

    private Intent mIntent;
    private Context mContext;
    private PhoneStateListener mPhoneStateListener;

    public UsagePatternReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored so phoneStateListener, which runs on later telephony callbacks, reads the context
        // of the most recent broadcast.
        mContext = context;
        mIntent = intent;

        Utils.print("UsagePattern", intent.getAction());
        // Callback failures are caught on their own so the logging step below still runs.
        try {
            PredictIOCallbacks.getInstance().getUsagePattern()
                    .onReceiveEvent
                            (context,
                                    intent,
                                    System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                // Only the first phone-state broadcast for this instance registers the listener;
                // later ones skip it because the field is no longer null.
                if (mPhoneStateListener == null) {
                    mPhoneStateListener = new PhoneStateListener();
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(
                            Context.TELEPHONY_SERVICE);
                    tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            } else {
                if (PredictIOSdk.isValidToLog(context)) TripLogger.appendEventOnFile(context, intent);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // A state outside the three cases leaves the text empty while the raw number is still
            // logged.
            String stateStr = "";
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    stateStr = "Idle";
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    stateStr = "Dialing";
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    stateStr = "Ringing";
                    break;
            }

            try {
                // Uses the context from the latest onReceive call.
                if (PredictIOSdk.isValidToLog(mContext)) {
                    TripLogger.appendOnFile(4, "PhoneCall,Status," + stateStr );
                    TripLogger.appendOnFile(7,
                            "PhoneCall,State:" + state);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
}
