package io.predict.sdk.network.lib.toolbox;

import io.predict.sdk.network.lib.PTAuthFailureError;
import io.predict.sdk.network.lib.PTNetworkResponse;
import io.predict.sdk.network.lib.PTRequest;

import java.io.IOException;
import java.util.Map;

/**
 * An HTTP stack: sends one try of a request and returns the server's answer, whatever its status.
 */
public interface PTHttpStack {
    /**
     * @param request the request to send
     * @param additionalHeaders headers sent besides {@link PTRequest#getHeaders()}
     */
    public PTNetworkResponse performRequest(PTRequest<?> request, Map<String, String> additionalHeaders)
            throws IOException, PTAuthFailureError;
}
