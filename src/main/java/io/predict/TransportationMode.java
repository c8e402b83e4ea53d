package io.predict;

/**
 * Transportation mode of a trip. PIOTripSegment parcels it by ordinal, so the order is fixed.
 */
public enum TransportationMode {
    CAR,
    NON_CAR,
    BICYCLE,
    TRAIN,
    NON_TRAIN,
    UNDETERMINED
}
