/*
 * Holds the trip states vacated, searching and parked.
 */
package io.predict.sdk.common.models;

public class PTTripState {

	public enum TripState {
		VACATED, SEARCHING, PARKED
	}
}
