/*
 * Singleton that sends log text to one registered listener. Static flags choose which logging
 * categories are on. Callers pass one of these flags as doLog to sendLog, which forwards the
 * message only when the flag is true and a listener is set.
 */
package io.predict.testapp.testapps;

public class TestAppLog {
    /**
     * Public static flags, so any code can read or change them directly. The instance setters
     * below write these same shared fields.
     */
    public static boolean LOGGING_BASE = false;
    public static boolean LOGGING_ACTIVITY_RECOGNITION = false;
    public static boolean LOGGING_DETAIL = false;
    public static boolean LOGGING_WIFI = false;

    private static TestAppLog instance = null;
    private TestAppLogInterface mTestAppLogInterface;

    private TestAppLog() {
    }

    public void setWifiLog(boolean logWifiInfo) {
        LOGGING_WIFI = logWifiInfo;
    }

    public void setBaseLog(boolean logBaseInfo) {
        LOGGING_BASE = logBaseInfo;
    }

    public void setDetailLog(boolean logDetailInfo) {
        LOGGING_DETAIL = logDetailInfo;
    }

    public void setActivityRecognitionLog(boolean logActivityRecognition) {
        LOGGING_ACTIVITY_RECOGNITION = logActivityRecognition;
    }

    public static synchronized TestAppLog getInstance() {
        if (instance == null)
            instance = new TestAppLog();
        return instance;
    }

    public TestAppLogInterface getListener() {
        return mTestAppLogInterface;
    }

    public void setListener(TestAppLogInterface testAppLogInterface) {
        mTestAppLogInterface = testAppLogInterface;
    }


    /**
     * Creates the instance if needed, so it works before getInstance is called. With no listener
     * the message is dropped silently.
     */
    public static void sendLog(String log, boolean doLog) {
        try {
            if (instance == null)
                instance = new TestAppLog();

            if (doLog) {
                if (instance.mTestAppLogInterface != null)
                    instance.mTestAppLogInterface.logMsg(log);
            }
        } catch (Exception e) {
            // Errors thrown by the listener are printed and never reach the caller.
            e.printStackTrace();
        }
    }
}
