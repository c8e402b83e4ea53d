package io.predict.sdk.network.lib;

/**
 * Error indicating that there was an authentication failure (HTTP 401 or 403).
 */
public class PTAuthFailureError extends PTVolleyError {
    public PTAuthFailureError(PTNetworkResponse response) {
        super(response);
    }
}
