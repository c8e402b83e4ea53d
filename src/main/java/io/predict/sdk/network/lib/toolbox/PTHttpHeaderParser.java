package io.predict.sdk.network.lib.toolbox;

import io.predict.sdk.network.lib.PTCache;
import io.predict.sdk.network.lib.PTNetworkResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads charset and cache metadata from HTTP headers.
 */
public class PTHttpHeaderParser {

    /**
     * Builds a cache entry from a network answer, or returns null when the server forbids caching
     * (Cache-Control no-cache / no-store). Without Cache-Control max-age or Expires the entry is
     * already stale, so it only serves to make the next request conditional.
     */
    public static PTCache.Entry parseCacheHeaders(PTNetworkResponse response) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers;
        long serverDate = parseDate(headers.get("Date"));
        long serverExpires = parseDate(headers.get("Expires"));
        long expires = 0;
        String cacheControl = headers.get("Cache-Control");
        if (cacheControl != null) {
            for (String token : cacheControl.split(",")) {
                token = token.trim();
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                } else if (token.startsWith("max-age=")) {
                    try {
                        expires = now + Long.parseLong(token.substring(8)) * 1000;
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } else if (serverDate > 0 && serverExpires >= serverDate) {
            expires = now + (serverExpires - serverDate);
        }

        PTCache.Entry entry = new PTCache.Entry();
        entry.data = response.data;
        entry.etag = headers.get("ETag");
        entry.serverDate = serverDate;
        entry.ttl = expires;
        entry.responseHeaders = headers;
        return entry;
    }

    /** Returns the charset of the Content-Type header, or ISO-8859-1, HTTP's default. */
    public static String parseCharset(Map<String, String> headers) {
        return parseCharset(headers, "ISO-8859-1");
    }

    /** Returns the charset of the Content-Type header, or the given default. */
    public static String parseCharset(Map<String, String> headers, String defaultCharset) {
        String contentType = headers.get("Content-Type");
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=");
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1];
                }
            }
        }
        return defaultCharset;
    }

    /** Parses an RFC 1123 date into epoch ms, or 0 if absent or unreadable. */
    private static long parseDate(String date) {
        if (date == null) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }
}
