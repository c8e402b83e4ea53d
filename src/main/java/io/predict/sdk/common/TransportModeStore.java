/*
 * Lists the transport modes that trip detection tracks, each with a lowercase label, and maps each
 * one to the public TransportationMode sent in callbacks.
 */
package io.predict.sdk.common;

import io.predict.TransportationMode;

public enum TransportModeStore {

    CAR("car"),
    NON_CAR("non-car"),
    ALL("all"),
    UNDETERMINED("undetermined"),
    BICYCLE("bicycle"),
    TRAIN("train"),
    NON_TRAIN("non-train");

    private String mValue;

    TransportModeStore(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Compares with the constant names such as NON_CAR, not the labels, ignoring case; "non-car",
     * null or an unknown name all give CAR.
     */
    public static TransportModeStore getMode(String name) {
        TransportModeStore result = CAR;
        for (TransportModeStore mode : values()) {
            if (mode.toString().equalsIgnoreCase(name)) {
                result = mode;
                break;
            }
        }
        return result;
    }

    /**
     * ALL and UNDETERMINED have no case, so both map to TransportationMode.UNDETERMINED.
     */
    public TransportationMode getCallbackTransportMode() {
        switch (this) {
            case CAR:
                return TransportationMode.CAR;
            case NON_CAR:
                return TransportationMode.NON_CAR;
            case BICYCLE:
                return TransportationMode.BICYCLE;
            case TRAIN:
                return TransportationMode.TRAIN;
            case NON_TRAIN:
                return TransportationMode.NON_TRAIN;
        }
        return TransportationMode.UNDETERMINED;
    }

}
