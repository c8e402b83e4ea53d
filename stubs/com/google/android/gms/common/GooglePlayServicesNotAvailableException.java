// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: Play services are
// missing on the phone. Declared by AdvertisingIdClient; this stand-in never throws it.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
