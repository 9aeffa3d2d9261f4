/*
 * Callback that receives a notification count as a single int.
 */
package io.github.elnerix.interfaces;

public interface NotificationCountInterface {
    void getCount(int count);
}
