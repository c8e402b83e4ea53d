package io.predict;

/**
 * State of the SDK, as reported by PredictIO.getStatus().
 */
public enum PredictIOStatus {
    ACTIVE,
    IN_ACTIVE,
    LOCATION_DISABLED,
    AIRPLANE_MODE_ENABLED,
    INSUFFICIENT_PERMISSION
}
