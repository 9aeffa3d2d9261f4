/*
 * Receiver that is handed a list of notification center entries to show.
 */
package io.github.elnerix.interfaces;

import io.github.elnerix.center.NotificationsListDetails;

import java.util.ArrayList;

public interface NotificationCenterInterface {
    void showNotifications(ArrayList<NotificationsListDetails> arrayList);
}
