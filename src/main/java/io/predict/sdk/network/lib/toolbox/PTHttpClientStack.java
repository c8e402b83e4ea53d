/*
 * Sends one try of a PTRequest through an AndroidHttpClient and turns the answer into a
 * PTNetworkResponse with its status, headers and full body, whatever the status; PTBasicNetwork
 * decides what the status means.
 */
package io.predict.sdk.network.lib.toolbox;

import android.net.http.AndroidHttpClient;

import io.predict.sdk.network.lib.PTAuthFailureError;
import io.predict.sdk.network.lib.PTNetworkResponse;
import io.predict.sdk.network.lib.PTRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * A {@link PTHttpStack} that sends requests through an {@link AndroidHttpClient}.
 */
public class PTHttpClientStack implements PTHttpStack {
    private final AndroidHttpClient mClient;

    public PTHttpClientStack(AndroidHttpClient client) {
        mClient = client;
    }

    @Override
    public PTNetworkResponse performRequest(PTRequest<?> request, Map<String, String> additionalHeaders)
            throws IOException, PTAuthFailureError {
        HttpRequestBase httpRequest;
        // Only POST carries a body; any other method value is sent as GET.
        if (request.getMethod() == PTRequest.Method.POST) {
            HttpPost post = new HttpPost(request.getUrl());
            byte[] body = request.getBody();
            if (body != null) {
                ByteArrayEntity entity = new ByteArrayEntity(body);
                entity.setContentType(request.getBodyContentType());
                post.setEntity(entity);
            }
            httpRequest = post;
        } else {
            httpRequest = new HttpGet(request.getUrl());
        }
        // Headers from PTBasicNetwork, such as If-None-Match, are applied last and replace request
        // headers with the same exact name.
        HashMap<String, String> headers = new HashMap<String, String>(request.getHeaders());
        headers.putAll(additionalHeaders);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            httpRequest.setHeader(header.getKey(), header.getValue());
        }
        // The same timeout bounds connecting and each socket read; an expired timeout surfaces as
        // an InterruptedIOException, which PTBasicNetwork retries.
        int timeoutMs = request.getTimeoutMs();
        httpRequest.setConfig(RequestConfig.custom()
                .setConnectTimeout(timeoutMs).setSocketTimeout(timeoutMs).build());

        HttpResponse response = mClient.execute(httpRequest);
        Map<String, String> responseHeaders = new HashMap<String, String>();
        // When a header name repeats, the last value wins.
        for (Header header : response.getAllHeaders()) {
            responseHeaders.put(header.getName(), header.getValue());
        }
        // An answer without an entity, such as a 304, gives an empty body rather than null.
        byte[] data = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
        return new PTNetworkResponse(response.getStatusLine().getStatusCode(), data, responseHeaders);
    }
}
