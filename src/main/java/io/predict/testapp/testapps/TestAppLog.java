package io.predict.testapp.testapps;

public class TestAppLog {
    /**
     * The flags are static, so the instance setters change them for every caller.
     */
    public static boolean LOGGING_BASE = false;
    public static boolean LOGGING_ACTIVITY_RECOGNITION = false;
    public static boolean LOGGING_DETAIL = false;
    public static boolean LOGGING_WIFI = false;

    private static TestAppLog instance = null;
    private TestAppLogInterface mTestSDKInterface;

    private TestAppLog() {
    }

    public void setWifiLog(boolean logWifiInfo) {
        LOGGING_WIFI = logWifiInfo;
    }

    public void setBaseLog(boolean logBaseInfo) {
        LOGGING_BASE = logBaseInfo;
    }

    public void setDetailLog(boolean logDetailWifi) {
        LOGGING_DETAIL = logDetailWifi;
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
        return mTestSDKInterface;
    }

    public void setListener(TestAppLogInterface testSDKInterface) {
        mTestSDKInterface = testSDKInterface;
    }


    /**
     * Creates the instance if needed, which leaves no listener. Messages are dropped until
     * setListener is called, and whenever doLog is false.
     */
    public static void sendLog(String log, boolean doLog) {
        try {
            if (instance == null)
                instance = new TestAppLog();

            if (doLog) {
                if (instance.mTestSDKInterface != null)
                    instance.mTestSDKInterface.logMsg(log);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
