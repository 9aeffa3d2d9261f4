/*
 * Collects a JSON snapshot of device and network details, and reads the install and click times
 * from the stored install referrer. Instances should come from create, which first stores the
 * context in a static field. The referrerHandler initializer then reads that field during
 * construction, so each handler and each NetworkUtils call uses the context passed most recently.
 * Failures are logged and returned as a partly filled object or a zero time, never thrown.
 */
package io.github.elnerix.internal;

import android.annotation.SuppressLint;
import android.content.Context;

import org.json.JSONObject;

import io.github.elnerix.constants.DeviceInfo;
import io.github.elnerix.constants.Flags;
import io.github.elnerix.internal.Logger.LogLevel;
import io.github.elnerix.referrer.InstallReferrerHandler;

public class DeviceInfoProvider implements DeviceInfo, Flags {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * Runs during construction, after create has set appContext. A direct new without create binds
     * the handler to whatever context was stored last, possibly null.
     */
    private InstallReferrerHandler referrerHandler = InstallReferrerHandler.forContext(appContext);

    public static DeviceInfoProvider create(Context context) {
        appContext = context;
        return new DeviceInfoProvider();
    }

    public JSONObject getDeviceInfo(){

        JSONObject device_info = null;
        try {
            device_info = new JSONObject();
            device_info.put("manufacturer", manufacturer);
            device_info.put("model", model);
            device_info.put("carrier", NetworkUtils.getCarrier(appContext));
            device_info.put("network_type", NetworkUtils.getNetworkType(appContext));
            device_info.put("wifi_enabled", NetworkUtils.isWifiEnabled(appContext));
            device_info.put("bluetooth_enabled", NetworkUtils.isBluetoothEnabled());
        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-NVD", "Error1 = "+e, 0);
        }

        // The JSONObject exists before any put, so after a failing put the caller gets the partly
        // filled object, not null.
        return device_info;
    }

    public long getAppInstallTime() {

        // Zero is also the value returned for any failure while reading or parsing the stored
        // referrer.
        long app_install_time = 0;
        try {
            app_install_time = referrerHandler.getInstallTime(referrerHandler.getStoredReferrer());

        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-NVD", "Error3 = "+e, 0);
        }

        return app_install_time;
    }

    public long getClickTime() {

        long click_time = 0;
        try {
            click_time = referrerHandler.getClickTime(referrerHandler.getStoredReferrer());

        } catch (Exception e) {
            Logger.log(LogLevel.ERROR, "NV-NVD", "Error4 = "+e, 0);
        }

        return click_time;
    }

}
