package io.predict.testapp.testapps;

/**
 * Implemented by the test app to receive the SDK's log messages.
 */
public interface TestAppLogInterface {
    void logMsg(String msg);
}
