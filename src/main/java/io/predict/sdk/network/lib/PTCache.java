package io.predict.sdk.network.lib;

import java.util.Collections;
import java.util.Map;

/**
 * A cache of answers keyed by request.
 */
public interface PTCache {
    /** Returns the entry for the key, or null if there is none. */
    public Entry get(String key);

    public void put(String key, Entry entry);

    /** Prepares the cache; called on the worker thread before the first request. */
    public void initialize();

    /** Data and metadata of one cached answer. */
    public static class Entry {
        public byte[] data;

        /** ETag for cache coherency, or null. */
        public String etag;

        /** Date of the answer as the server gave it, in ms, or 0. */
        public long serverDate;

        /** Time in ms until which the entry may be served without asking the server. */
        public long ttl;

        public Map<String, String> responseHeaders = Collections.emptyMap();

        public boolean isExpired() {
            return ttl < System.currentTimeMillis();
        }
    }
}
