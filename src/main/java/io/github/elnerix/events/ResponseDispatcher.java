/*
 * Delivers event-tracking outcomes as a JSONObject to the listener held in
 * NotifyVisitorsImpl.eventTrackListener. Each of the three methods posts a Runnable to the main
 * looper, so the listener is called on the main thread. The listener is read when the Runnable
 * runs, not when it is posted; if it is null then, the response is dropped. The methods differ
 * only in their attributes: none, parsed from a string, or taken as a JSONObject. Any exception
 * while building or delivering is logged, and the listener is not called.
 */
package io.github.elnerix.events;

import static io.github.elnerix.internal.Logger.LogLevel.ERROR;

import android.os.Handler;
import android.os.Looper;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.interfaces.EventResponseHandler;
import io.github.elnerix.internal.Logger;

import org.json.JSONObject;

public class ResponseDispatcher implements EventResponseHandler {
    /**
     * Builds status, eventName, message and type. eventName is left out when null or empty, so a
     * listener cannot rely on that key.
     */
    public void postResponse(final String eventName, final String status, final String errorMsg, final double errorCode) {
        Handler h = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    if (NotifyVisitorsImpl.eventTrackListener != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("status", status);
                        if (eventName != null && !eventName.isEmpty()) {
                            jsonObject.put("eventName", eventName);
                        }
                        // With org.json, putting a null value removes the key, so a null errorMsg
                        // leaves no message entry.
                        jsonObject.put("message", errorMsg);
                        // put(String, double) throws for a NaN or infinite code; the catch below
                        // then drops the whole response.
                        jsonObject.put("type", errorCode);
                        NotifyVisitorsImpl.eventTrackListener.onResponse(jsonObject);
                    }
                } catch (Exception e) {
                    Logger.log(ERROR, "NV-ERH", "Error1 = " + e, 0);
                }
            }
        };
        // Posting returns at once; the caller never sees whether delivery succeeded.
        h.post(r);
    }

    /**
     * Post response with event listener
     *
     * @param eventName          : Name of the event
     * @param status             : Status of event
     * @param errorMsg           : Message of event
     * @param errorCode          : Type of the response
     * @param eventAttributesStr : Attributes
     */
    public void postResponseWithAttributes(final String eventName, final String status, final String errorMsg, final double errorCode, final String eventAttributesStr) {
        Handler h = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    if (NotifyVisitorsImpl.eventTrackListener != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("status", status);
                        if (eventName != null && !eventName.isEmpty()) {
                            jsonObject.put("eventName", eventName);
                        }
                        jsonObject.put("message", errorMsg);
                        jsonObject.put("type", errorCode);
                        // Text that is not a valid JSON object makes the constructor throw. The
                        // response is then logged as Error2 and never reaches the listener; it is
                        // not sent without its attributes.
                        if (eventAttributesStr != null && !eventAttributesStr.isEmpty()) {
                            jsonObject.put("attributes", new JSONObject(eventAttributesStr));
                        }
                        NotifyVisitorsImpl.eventTrackListener.onResponse(jsonObject);
                    }
                } catch (Exception e) {
                    Logger.log(ERROR, "NV-ERH", "Error2 = " + e, 0);
                }
            }
        };
        h.post(r);
    }

    /**
     * Post response with event listener
     *
     * @param eventName          : Name of the event
     * @param status             : Status of event
     * @param errorMsg           : Message of event
     * @param errorCode          : Type of the response
     * @param eventAttributesObj : Attributes
     */
    public void postResponseWithJson(final String eventName, final String status, final String errorMsg, final double errorCode, final JSONObject eventAttributesObj) {
        Handler h = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    if (NotifyVisitorsImpl.eventTrackListener != null) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("status", status);
                        if (eventName != null && !eventName.isEmpty()) {
                            jsonObject.put("eventName", eventName);
                        }
                        jsonObject.put("message", errorMsg);
                        jsonObject.put("type", errorCode);
                        // An empty object is treated like null, so no attributes key is written.
                        if (eventAttributesObj != null && eventAttributesObj.length() > 0) {
                            jsonObject.put("attributes", eventAttributesObj);
                        }
                        NotifyVisitorsImpl.eventTrackListener.onResponse(jsonObject);
                    }
                } catch (Exception e) {
                    Logger.log(ERROR, "NV-ERH", "Error3 = " + e, 0);
                }
            }
        };
        h.post(r);
    }
}
