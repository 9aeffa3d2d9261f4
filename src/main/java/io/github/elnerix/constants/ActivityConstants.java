/*
 * Holds a copy of AppHelper.activityName taken the first time this field is read; later captures
 * don't change it.
 */
package io.github.elnerix.constants;

import io.github.elnerix.util.AppHelper;

public interface ActivityConstants {

    public static final String activityName = AppHelper.activityName;
}
