/*
 * Callback that receives notification data as a JSON array.
 */
package io.github.elnerix.interfaces;

import org.json.JSONArray;

public interface NotificationListDetailsCallback {
    void getNotificationData(JSONArray notificationDataList);
}
