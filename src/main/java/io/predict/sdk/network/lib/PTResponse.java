package io.predict.sdk.network.lib;

/**
 * Encapsulates a parsed response for delivery.
 *
 * @param <T> Parsed type of this response
 */
public class PTResponse<T> {

    /** Callback interface for delivering parsed responses. */
    public interface Listener<T> {
        /** Called when a response is received. */
        public void onResponse(T response);
    }

    /** Callback interface for delivering error responses. */
    public interface ErrorListener {
        /**
         * Called when an error has occurred.
         */
        public void onErrorResponse(PTVolleyError error);
    }

    /** Returns a success response containing the parsed type T and cache metadata. */
    public static <T> PTResponse<T> success(T result, PTCache.Entry cacheEntry) {
        // The error field stays null, so isSuccess() is true even when result is null.
        return new PTResponse<T>(result, cacheEntry);
    }

    /** Returns a failed response containing the given PTVolleyError. */
    public static <T> PTResponse<T> error(PTVolleyError error) {
        return new PTResponse<T>(error);
    }

    /** Parsed response, or null in the case of error. */
    public final T result;

    /** Cache metadata for this response, or null in the case of error. */
    public final PTCache.Entry cacheEntry;

    /** Detailed error information, or null in the case of success. */
    public final PTVolleyError error;

    /** True if this response is an intermediate one. */
    public boolean intermediate = false;

    /**
     * Returns whether this response is considered successful.
     */
    public boolean isSuccess() {
        // Success depends only on error being absent, so a success with a null result still
        // counts.
        return error == null;
    }


    private PTResponse(T result, PTCache.Entry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
    }

    /**
     * An error response never carries a result or cache metadata.
     */
    private PTResponse(PTVolleyError error) {
        this.result = null;
        this.cacheEntry = null;
        this.error = error;
    }
}
