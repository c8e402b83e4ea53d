// Stand-in for Google Play services' Api: names an API a GoogleApiClient is built with. Every API
// is present on the phone here, so it carries nothing.
package com.google.android.gms.common.api;

public final class Api {
}
