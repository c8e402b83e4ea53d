package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException: Play services are
 * missing on the phone. Declared by AdvertisingIdClient; this stand-in never throws it.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
