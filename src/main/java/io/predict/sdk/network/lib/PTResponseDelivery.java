package io.predict.sdk.network.lib;

/**
 * Interface responsible for delivering parsed responses.
 */
public interface PTResponseDelivery {
    /** Parses a response from the network or cache and delivers it. */
    public void postResponse(PTRequest<?> request, PTResponse<?> response);

    /**
     * Parses a response from the network or cache and delivers it. The provided
     * Runnable will be executed after delivery.
     */
    public void postResponse(PTRequest<?> request, PTResponse<?> response, Runnable runnable);

    /** Posts an error for the given request. */
    public void postError(PTRequest<?> request, PTVolleyError error);
}
