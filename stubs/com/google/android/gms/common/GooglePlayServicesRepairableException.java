// Stand-in for Google Play services' GooglePlayServicesRepairableException: Play services need an
// update or repair by the user. Declared by AdvertisingIdClient; this stand-in never throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
