package io.predict.sdk.network.lib.toolbox;

import io.predict.sdk.network.lib.PTNetworkResponse;
import io.predict.sdk.network.lib.PTRequest;
import io.predict.sdk.network.lib.PTResponse;

import java.io.UnsupportedEncodingException;

/**
 * A canned request for retrieving the response body at a given URL as a String.
 */
public class PTStringRequest extends PTRequest<String> {
    private final PTResponse.Listener<String> mListener;

    /**
     * Creates a new request with the given method.
     *
     * @param method the request method to use
     * @param url URL to fetch the string at
     * @param listener Listener to receive the String response
     * @param errorListener Error listener
     */
    public PTStringRequest(int method, String url, PTResponse.Listener<String> listener,
            PTResponse.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /**
     * Creates a new GET request.
     *
     * @param url URL to fetch the string at
     * @param listener Listener to receive the String response
     * @param errorListener Error listener
     */
    public PTStringRequest(String url, PTResponse.Listener<String> listener, PTResponse.ErrorListener errorListener) {
        this(Method.GET, url, listener, errorListener);
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }

    @Override
    protected PTResponse<String> parseNetworkResponse(PTNetworkResponse response) {
        String parsed;
        try {
            // Decodes the body with the charset named in the response headers.
            parsed = new String(response.data, PTHttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset name falls back to the platform default charset instead of
            // failing the request.
            parsed = new String(response.data);
        }
        // Cache metadata comes from the headers of the same network response.
        return PTResponse.success(parsed, PTHttpHeaderParser.parseCacheHeaders(response));
    }
}
