/*
 * Checked exception holding a message and, optionally, the exception that caused it;
 * WidgetHelper.attach declares it.
 */
package io.github.elnerix.widget;

@SuppressWarnings("WeakerAccess")
public class WidgetException extends Exception {
    public WidgetException(String message) {
        super(message);
    }

    public WidgetException(String message, Exception e) {
        super(message, e);
    }
}
