package io.predict.sdk.network.lib;

import java.util.Collections;
import java.util.Map;

/**
 * Base class for all network requests.
 *
 * @param <T> The type of parsed response this request expects.
 */
public abstract class PTRequest<T> {

    /** Request methods, as the callers pass them. */
    public interface Method {
        int GET = 0;
        int POST = 1;
    }

    private final int mMethod;
    private final String mUrl;
    private final PTResponse.ErrorListener mErrorListener;
    private PTDefaultRetryPolicy mRetryPolicy = new PTDefaultRetryPolicy(2500, 1, 1);
    /** Stale cache entry used to make the request conditional, or null. */
    private PTCache.Entry mCacheEntry;

    public PTRequest(int method, String url, PTResponse.ErrorListener errorListener) {
        mMethod = method;
        mUrl = url;
        mErrorListener = errorListener;
    }

    public int getMethod() {
        return mMethod;
    }

    public String getUrl() {
        return mUrl;
    }

    /** Key of this request in the cache. */
    public String getCacheKey() {
        return mUrl;
    }

    /** Only GET answers are cached, so a POST is always sent. */
    public boolean shouldCache() {
        return mMethod == Method.GET;
    }

    public void setCacheEntry(PTCache.Entry entry) {
        mCacheEntry = entry;
    }

    public PTCache.Entry getCacheEntry() {
        return mCacheEntry;
    }

    public void setRetryPolicy(PTDefaultRetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
    }

    public PTDefaultRetryPolicy getRetryPolicy() {
        return mRetryPolicy;
    }

    /** Timeout of the current try in ms. */
    public int getTimeoutMs() {
        return mRetryPolicy.getCurrentTimeout();
    }

    /** Extra HTTP headers for this request. */
    public Map<String, String> getHeaders() throws PTAuthFailureError {
        return Collections.emptyMap();
    }

    /** The raw body to send, or null for none. */
    public byte[] getBody() throws PTAuthFailureError {
        return null;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /** Parses the network answer on the worker thread. */
    protected abstract PTResponse<T> parseNetworkResponse(PTNetworkResponse response);

    /** Hands the parsed answer to the listener, on the main thread. */
    protected abstract void deliverResponse(T response);

    /** Hands an error to the error listener, on the main thread. */
    public void deliverError(PTVolleyError error) {
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(error);
        }
    }
}
