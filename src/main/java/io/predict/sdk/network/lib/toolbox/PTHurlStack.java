/*
 * Sends one try of a PTRequest over HttpURLConnection: it sets timeouts and headers, writes the
 * body for a POST, then reads the status, headers and body into a PTNetworkResponse, whatever the
 * status. The finally block disconnects the connection whether the try returns or throws.
 */
package io.predict.sdk.network.lib.toolbox;

import io.predict.sdk.network.lib.PTAuthFailureError;
import io.predict.sdk.network.lib.PTNetworkResponse;
import io.predict.sdk.network.lib.PTRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link PTHttpStack} based on {@link HttpURLConnection}.
 */
public class PTHurlStack implements PTHttpStack {

    @Override
    public PTNetworkResponse performRequest(PTRequest<?> request, Map<String, String> additionalHeaders)
            throws IOException, PTAuthFailureError {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            // One value serves as both connect and read timeout; an expired timeout throws
            // SocketTimeoutException, which PTBasicNetwork may retry.
            int timeoutMs = request.getTimeoutMs();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // The platform's HTTP cache is bypassed; caching and conditional headers come from
            // PTRequestQueue and PTBasicNetwork.
            connection.setUseCaches(false);
            connection.setDoInput(true);
            HashMap<String, String> headers = new HashMap<String, String>(request.getHeaders());
            // Additional headers override request headers with the same exact name.
            headers.putAll(additionalHeaders);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            byte[] body = request.getBody();
            if (request.getMethod() == PTRequest.Method.POST) {
                connection.setRequestMethod("POST");
                // A POST with a null body sends no body and sets no Content-Type.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", request.getBodyContentType());
                    OutputStream out = connection.getOutputStream();
                    out.write(body);
                    out.close();
                }
            } else {
                connection.setRequestMethod("GET");
            }

            int statusCode = connection.getResponseCode();
            // -1 means the answer was not valid HTTP; a plain IOException makes PTBasicNetwork
            // fail the request without retrying.
            if (statusCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            Map<String, String> responseHeaders = new HashMap<String, String>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The null key holds the status line and is skipped; only the first value of each
                // header is kept.
                if (header.getKey() != null) {
                    responseHeaders.put(header.getKey(), header.getValue().get(0));
                }
            }
            // From 400 up, the body is on the error stream, which may be null; readAll then
            // returns an empty array.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new PTNetworkResponse(statusCode, readAll(in), responseHeaders);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            in.close();
        }
        return bytes.toByteArray();
    }
}
