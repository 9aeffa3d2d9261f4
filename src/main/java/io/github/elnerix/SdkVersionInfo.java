/*
 * Logs the hard-coded SDK version string at INFO level on each call.
 */
package io.github.elnerix;

import io.github.elnerix.internal.Logger;

public class SdkVersionInfo {

    static void logVersion() {
        Logger.log(Logger.LogLevel.INFO, "NV-VD", "!SDK-VERSION! :: NotifyVisitors: v29-5.0.12",1);
    }
}
