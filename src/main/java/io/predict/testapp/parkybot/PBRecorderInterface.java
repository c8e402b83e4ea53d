package io.predict.testapp.parkybot;

/**
 * Implemented by the test app to receive the metrics of each recording.
 */
public interface PBRecorderInterface {
    void logSDKEventMetrics(SDKEventMetrics metrics);
}
