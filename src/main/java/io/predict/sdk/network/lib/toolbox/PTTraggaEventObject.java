package io.predict.sdk.network.lib.toolbox;

import org.json.JSONObject;

/**
 * An event to post: its URL, its parameters and the JSON tag they are nested under in the body.
 */
public class PTTraggaEventObject {
    private String mUrl;
    private JSONObject mParameters;
    private String mParentJsonTag;

    public PTTraggaEventObject() {
    }

    public PTTraggaEventObject(String url, JSONObject parameters, String parentJsonTag) {
        mUrl = url;
        mParameters = parameters;
        mParentJsonTag = parentJsonTag;
    }

    public String getUrl() {
        return mUrl;
    }

    public JSONObject getParameters() {
        return mParameters;
    }

    public String getParentJsonTag() {
        return mParentJsonTag;
    }
}
