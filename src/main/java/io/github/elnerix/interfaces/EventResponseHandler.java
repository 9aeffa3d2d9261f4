package io.github.elnerix.interfaces;

import org.json.JSONObject;

public interface EventResponseHandler {
    void postResponse(String eventName, String status, String errorMsg, double errorCode);

    void postResponseWithAttributes(String eventName, String status, String errorMsg, double errorCode, String eventAttributesStr);

    void postResponseWithJson(String eventName, String status, String errorMsg, double errorCode, JSONObject eventAttributesObj);
}
