/*
 * Contract to attach a widget for a context, a component name and an int, which can fail with
 * WidgetException, and to list widget ids as strings.
 */
package io.github.elnerix.widget;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public interface WidgetHelper {

    void attach(Context context, ComponentName componentName, int searchAppWidget) throws WidgetException;

    List<String> getWidgetIds();
}
