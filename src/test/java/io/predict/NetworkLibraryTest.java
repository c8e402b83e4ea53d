/*
 * Runs PTBasicNetwork over PTHurlStack against a local HTTP server to check timeout retries, error
 * statuses and cache headers. The server counts each hit and answers /status/N with status N. It
 * stalls /slow for two seconds, and answers 304 without a body when If-None-Match is v1. Every
 * reply carries ETag v1 and, except a 304, the body "answer " plus the status. request() builds a
 * string request with a 200 ms timeout and a retry count, and failure() expects performRequest to
 * throw and returns the error.
 */
package io.predict;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystem;

import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import io.predict.sdk.network.lib.PTAuthFailureError;
import io.predict.sdk.network.lib.PTCache;
import io.predict.sdk.network.lib.PTDefaultRetryPolicy;
import io.predict.sdk.network.lib.PTNetworkResponse;
import io.predict.sdk.network.lib.PTVolleyError;
import io.predict.sdk.network.lib.toolbox.PTBasicNetwork;
import io.predict.sdk.network.lib.toolbox.PTHttpHeaderParser;
import io.predict.sdk.network.lib.toolbox.PTHurlStack;
import io.predict.sdk.network.lib.toolbox.PTStringRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NetworkLibraryTest extends SdkTestCase {

    private static final String DATE = "Sun, 06 Nov 1994 08:49:37 GMT";
    /**
     * Atomic because handlers run on the cached pool's threads while the test thread reads the
     * count.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final PTBasicNetwork network = new PTBasicNetwork(new PTHurlStack());
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which request() reads back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(workers);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // "/status/" is eight characters, so substring(8) yields the code, for example 404
            // from /status/404.
            int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
            if (path.equals("/slow")) {
                try {
                    // Two seconds is far past the 200 ms request timeout, so every try on /slow
                    // times out.
                    Thread.sleep(2000);
                } catch (InterruptedException ignored) {
                }
            } else if ("v1".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                status = 304;
            }
            exchange.getResponseHeaders().add("ETag", "v1");
            byte[] body = ("answer " + status).getBytes();
            // A length of -1 tells HttpServer that a 304 has no response body.
            exchange.sendResponseHeaders(status, status == 304 ? -1 : body.length);
            if (status != 304) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // shutdownNow interrupts handlers still sleeping in /slow so they do not outlive the test.
        workers.shutdownNow();
    }

    private PTStringRequest request(String path, int retries) {
        PTStringRequest request = new PTStringRequest(server.getAddress().toString().replace("/", "http://") + path, null, null);
        // A backoff multiplier of 1 keeps each retry at 200 ms, and the retry count bounds the
        // extra tries.
        request.setRetryPolicy(new PTDefaultRetryPolicy(200, retries, 1f));
        return request;
    }

    private PTVolleyError failure(String path, int retries) {
        try {
            network.performRequest(request(path, retries));
        } catch (PTVolleyError error) {
            return error;
        }
        // Reaching this line means the request succeeded, which these tests treat as a failure.
        throw new AssertionError();
    }

    @Test
    public void timedOutTriesAreRetriedAsThePolicyAllowsThenFail() {
        PTVolleyError error = failure("/slow", 2);
        // Two retries plus the first try make three hits. A timeout carries no network response.
        assertEquals(3, hits.get());
        assertNull(error.networkResponse);
        assertTrue(error.getCause() instanceof SocketTimeoutException);
        failure("/slow", -1);
        // A retry count of -1 still makes one try, bringing the hit total from 3 to 4.
        assertEquals(4, hits.get());
    }

    @Test
    public void errorAnswersFailAtOnceCarryingTheirStatus() {
        PTVolleyError unauthorized = failure("/status/401", 3);
        // 401 is turned into PTAuthFailureError, while the other statuses below are plain errors.
        assertTrue(unauthorized instanceof PTAuthFailureError);
        assertEquals(401, unauthorized.networkResponse.statusCode);
        for (int status : new int[]{404, 503}) {
            PTVolleyError error = failure("/status/" + status, 3);
            assertFalse(error instanceof PTAuthFailureError);
            assertEquals(status, error.networkResponse.statusCode);
            assertEquals("answer " + status, new String(error.networkResponse.data));
        }
        // Three hits for three statuses shows error answers are not retried, even with three
        // retries allowed.
        assertEquals(3, hits.get());
    }

    private PTCache.Entry parse(String... headers) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) map.put(headers[i], headers[i + 1]);
        return PTHttpHeaderParser.parseCacheHeaders(new PTNetworkResponse(200, new byte[0], map));
    }

    @Test
    public void cacheHeadersSetFreshnessAndAStaleEntryMakesTheNextRequestConditional() throws Exception {
        long now = ShadowSystem.currentTimeMillis();
        PTCache.Entry entry = parse("cache-control", "public, max-age=60", "Date", DATE, "etag", "a");
        // max-age=60 sets the time to live 60000 ms after the local current time.
        assertEquals(now + 60_000L, entry.ttl);
        assertEquals(784111777000L, entry.serverDate);
        assertEquals("a", entry.etag);
        // no-cache yields no entry at all, whatever Expires says.
        assertNull(parse("Cache-Control", "private, no-cache", "Expires", "Sun, 06 Nov 1994 09:49:37 GMT"));
        // Expires is two minutes after Date, so the time to live is the local time plus 120000 ms.
        assertEquals(now + 120_000L, parse("Date", DATE, "Expires", "Sun, 06 Nov 1994 08:51:37 GMT").ttl);
        // Expires one minute before Date makes the entry expired at once.
        assertTrue(parse("Date", DATE, "Expires", "Sun, 06 Nov 1994 08:48:37 GMT").isExpired());

        PTCache.Entry cached = PTHttpHeaderParser.parseCacheHeaders(network.performRequest(request("/page", 0)));
        // The server sends an ETag but no freshness headers, so the entry is expired immediately.
        assertTrue(cached.isExpired());
        PTStringRequest again = request("/page", 0);
        again.setCacheEntry(cached);
        // The cached ETag v1 goes out as If-None-Match, so the server answers 304 without a body.
        PTNetworkResponse notModified = network.performRequest(again);
        assertEquals(304, notModified.statusCode);
        // The 304 result carries the cached body and cached headers: content-length 10 is the
        // length of "answer 200".
        assertEquals("answer 200", new String(notModified.data));
        assertEquals("10", notModified.headers.get("content-length"));
    }
}
