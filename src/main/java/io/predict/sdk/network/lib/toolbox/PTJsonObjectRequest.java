/*
 * Sends an optional JSON text body and parses the reply into a JSONObject. The JSONObject
 * constructor serializes its argument and hands off to the String constructor, which stores the
 * text. getBody encodes that text as UTF-8, and getBodyContentType names the same charset.
 * parseNetworkResponse decodes the response bytes with the charset found in the headers, parses
 * them, and pairs the object with cache data from the headers. deliverResponse passes the object
 * to the listener. Decoding and parsing failures come back as error responses instead of
 * exceptions.
 */
package io.predict.sdk.network.lib.toolbox;

import io.predict.sdk.network.lib.PTNetworkResponse;
import io.predict.sdk.network.lib.PTRequest;
import io.predict.sdk.network.lib.PTResponse;
import io.predict.sdk.network.lib.PTVolleyError;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request sending an optional JSON body and expecting a JSON object back.
 */
public class PTJsonObjectRequest extends PTRequest<JSONObject> {
    private static final String PROTOCOL_CHARSET = "utf-8";

    /**
     * deliverResponse calls this without a null check, so it must be supplied.
     */
    private final PTResponse.Listener<JSONObject> mListener;
    /**
     * Null means the request has no body, and getBody then returns null.
     */
    private final String mRequestBody;

    /**
     * @param requestBody JSON text to post, or null for none
     */
    public PTJsonObjectRequest(int method, String url, String requestBody,
            PTResponse.Listener<JSONObject> listener, PTResponse.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mRequestBody = requestBody;
    }

    /**
     * @param jsonRequest JSON object to post, or null for none
     */
    public PTJsonObjectRequest(int method, String url, JSONObject jsonRequest,
            PTResponse.Listener<JSONObject> listener, PTResponse.ErrorListener errorListener) {
        // A null object maps to null text, so nothing is sent rather than the text "null".
        this(method, url, jsonRequest == null ? null : jsonRequest.toString(), listener, errorListener);
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        mListener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=" + PROTOCOL_CHARSET;
    }

    @Override
    public byte[] getBody() {
        try {
            return mRequestBody == null ? null : mRequestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            // An unsupported charset gives no body instead of propagating the exception.
            return null;
        }
    }

    @Override
    protected PTResponse<JSONObject> parseNetworkResponse(PTNetworkResponse response) {
        try {
            // PROTOCOL_CHARSET is passed as the default for replies whose headers name no charset.
            String json = new String(response.data,
                    PTHttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            // org.json throws JSONException for an empty body or a top-level array, and the
            // handler below turns that into an error response.
            return PTResponse.success(new JSONObject(json), PTHttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Both failure kinds wrap their cause in a PTVolleyError and return it as an error
            // response.
            return PTResponse.error(new PTVolleyError(e));
        } catch (JSONException e) {
            return PTResponse.error(new PTVolleyError(e));
        }
    }
}
