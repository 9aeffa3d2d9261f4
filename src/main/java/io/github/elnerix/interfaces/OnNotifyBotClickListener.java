/*
 * Listener that is handed JSON data for an in-app redirection.
 */
package io.github.elnerix.interfaces;

import org.json.JSONObject;

public interface OnNotifyBotClickListener{
    void onInAppRedirection(JSONObject data);
}
