package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: names an API a GoogleApiClient is built with. Every API
 * is present on the phone here, so it carries nothing.
 */
public final class Api {
}
