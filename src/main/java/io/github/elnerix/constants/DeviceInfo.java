/*
 * Exposes the device manufacturer and model strings read from android.os.Build.
 */
package io.github.elnerix.constants;

import android.os.Build;

public interface DeviceInfo {

    public static final String manufacturer = Build.MANUFACTURER;
    public static final String model = Build.MODEL;
}
