package io.predict.sdk.network.lib;

/**
 * Exception style class encapsulating request errors. A request that got an HTTP answer carries
 * it in {@link #networkResponse}; one that failed before (timeout, no connection, unreadable body)
 * has a null networkResponse and the failure as its cause.
 */
public class PTVolleyError extends Exception {
    public final PTNetworkResponse networkResponse;

    public PTVolleyError(PTNetworkResponse response) {
        super("HTTP " + response.statusCode);
        networkResponse = response;
    }

    public PTVolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }
}
