package io.predict.sdk.network.lib.toolbox;

import io.predict.sdk.network.lib.PTAuthFailureError;
import io.predict.sdk.network.lib.PTCache;
import io.predict.sdk.network.lib.PTNetwork;
import io.predict.sdk.network.lib.PTNetworkResponse;
import io.predict.sdk.network.lib.PTRequest;
import io.predict.sdk.network.lib.PTVolleyError;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * A network performing requests over a {@link PTHttpStack}. A 2xx answer is returned; 304 returns
 * the cached data; 401 and 403 throw {@link PTAuthFailureError}; any other status throws
 * {@link PTVolleyError} carrying the answer. A timed out try is retried as the request's retry
 * policy allows; other I/O failures end the request at once.
 */
public class PTBasicNetwork implements PTNetwork {
    private final PTHttpStack mHttpStack;

    public PTBasicNetwork(PTHttpStack httpStack) {
        mHttpStack = httpStack;
    }

    @Override
    public PTNetworkResponse performRequest(PTRequest<?> request) throws PTVolleyError {
        while (true) {
            PTCache.Entry entry = request.getCacheEntry();
            Map<String, String> headers = new HashMap<String, String>();
            if (entry != null) {
                if (entry.etag != null) {
                    headers.put("If-None-Match", entry.etag);
                }
                if (entry.serverDate > 0) {
                    SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    headers.put("If-Modified-Since", format.format(new Date(entry.serverDate)));
                }
            }
            PTNetworkResponse response;
            try {
                response = mHttpStack.performRequest(request, headers);
            } catch (InterruptedIOException e) {
                // Connect and read timeouts of both stacks land here.
                request.getRetryPolicy().retry(new PTVolleyError(e));
                continue;
            } catch (IOException e) {
                throw new PTVolleyError(e);
            }
            int status = response.statusCode;
            if (status == 304 && entry != null) {
                Map<String, String> merged = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                merged.putAll(entry.responseHeaders);
                merged.putAll(response.headers);
                return new PTNetworkResponse(304, entry.data, merged);
            }
            if (status == 401 || status == 403) {
                throw new PTAuthFailureError(response);
            }
            if (status < 200 || status > 299) {
                throw new PTVolleyError(response);
            }
            return response;
        }
    }
}
