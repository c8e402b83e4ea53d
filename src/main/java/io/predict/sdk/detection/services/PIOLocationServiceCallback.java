/*
 * Lets StateMachine ask the location service for requestDisconnection.
 */
package io.predict.sdk.detection.services;

public interface PIOLocationServiceCallback
{
    void requestDisconnection();
}
