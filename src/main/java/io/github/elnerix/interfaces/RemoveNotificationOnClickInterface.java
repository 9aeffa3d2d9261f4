package io.github.elnerix.interfaces;

/**
 * Callback asked to remove the notification with the given id.
 */
public interface RemoveNotificationOnClickInterface {
    void removeNotification(int id);
}
