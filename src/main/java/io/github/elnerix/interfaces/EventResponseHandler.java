package io.github.elnerix.interfaces;

import org.json.JSONObject;

public interface EventResponseHandler {
    void postResponse(String pinfo, String status, String errorMsg, double errorCode);

    void postResponseWithAttributes(String pinfo, String status, String errorMsg, double errorCode, String eventAttributesStr);

    void postResponseWithJson(String pinfo, String status, String errorMsg, double errorCode, JSONObject eventAttributesObj);
}
