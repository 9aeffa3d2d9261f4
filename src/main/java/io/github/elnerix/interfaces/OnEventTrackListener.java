/*
 * Listener that receives the JSON response of a tracked event.
 */
package io.github.elnerix.interfaces;

import org.json.JSONObject;

public interface OnEventTrackListener {
    void onResponse(JSONObject responseJSON);
}
