package io.predict.sdk.network.lib;

/**
 * An interface for performing requests.
 */
public interface PTNetwork {
    /**
     * Performs the specified request.
     * @param request Request to process
     * @return A {@link io.predict.sdk.network.lib.PTNetworkResponse} with data and caching metadata
     * @throws io.predict.sdk.network.lib.PTVolleyError on errors
     */
    public PTNetworkResponse performRequest(PTRequest<?> request) throws PTVolleyError;
}
