package io.predict.sdk.network.lib;

import java.util.Map;
import java.util.TreeMap;

/**
 * Data and headers returned from {@link PTNetwork#performRequest(PTRequest)}.
 */
public class PTNetworkResponse {
    /** The HTTP status code. */
    public final int statusCode;

    /** Raw data from this response. */
    public final byte[] data;

    /** Response headers, looked up without regard to the case of their names. */
    public final Map<String, String> headers;

    public PTNetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        this.headers.putAll(headers);
    }
}
