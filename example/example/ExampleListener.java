/*
 * Prints each SDK callback to standard output, so a run of the example host shows which events
 * arrived and in what order. ExampleApp registers one instance both as the PredictIOListener and
 * as the activation listener passed to start. Every callback hands its name and argument to print
 * and holds no other logic.
 */
package example;

import android.location.Location;

import io.predict.PIOTripSegment;
import io.predict.PredictIO;
import io.predict.PredictIOListener;

/**
 * Prints every SDK callback and the activation result.
 */
public class ExampleListener implements PredictIOListener, PredictIO.PIOActivationListener {

    /**
     * Formats one line as "[app] name(value)". String concatenation turns a null value into
     * "null", e.g. print("onActivationFailed", 3) prints "[app] onActivationFailed(3)".
     */
    private static void print(String callback, Object value) {
        System.out.println("[app] " + callback + "(" + value + ")");
    }

    @Override
    public void onActivated() {
        // The empty string gives "[app] onActivated()" with nothing between the parentheses.
        print("onActivated", "");
    }

    @Override
    public void onActivationFailed(int code) {
        print("onActivationFailed", code);
    }

    @Override
    public void departed(PIOTripSegment tripSegment) {
        print("departed", tripSegment);
    }

    @Override
    public void canceledDeparture(PIOTripSegment tripSegment) {
        print("canceledDeparture", tripSegment);
    }

    @Override
    public void suspectedArrival(PIOTripSegment tripSegment) {
        print("suspectedArrival", tripSegment);
    }

    @Override
    public void arrived(PIOTripSegment tripSegment) {
        print("arrived", tripSegment);
    }

    @Override
    public void detectedTransportationMode(PIOTripSegment tripSegment) {
        print("detectedTransportationMode", tripSegment);
    }

    @Override
    public void beingStationaryAfterArrival(PIOTripSegment tripSegment) {
        print("beingStationaryAfterArrival", tripSegment);
    }

    @Override
    public void traveledByAirplane(PIOTripSegment tripSegment) {
        print("traveledByAirplane", tripSegment);
    }

    /**
     * Location arguments print through Location.toString; the trip segment callbacks print through
     * the segment's own toString.
     */
    @Override
    public void searchingInPerimeter(Location location) {
        print("searchingInPerimeter", location);
    }

    @Override
    public void didUpdateLocation(Location location) {
        print("didUpdateLocation", location);
    }
}
