/*
 * Registers the host app with the SDK in one of two ways: automatically when this class is the
 * manifest application, or by calling register from a custom Application class. Registration
 * connects to the install referrer only on the first launch and attaches
 * NVActivityLifeCycleCallbacks.
 */
package io.github.elnerix;

import android.app.Application;

import io.github.elnerix.internal.Logger;
import io.github.elnerix.referrer.InstallReferrerHandler;

public class NotifyVisitorsApplication extends Application {

    /**
     * Static and set only by onCreate, just before it calls register, so the log in register can
     * tell the two paths apart.
     */
    private static boolean registeredViaManifest = false;
    @Override
    public void onCreate() {
        super.onCreate();
        registeredViaManifest = true;
        register(this);
    }

    /**
     * A method that'll register the context with the SDK. This is to be used if your application has a Custom Application Class.
     * @param application Application context of the app.
     */
    public static void register(Application application){
        if(registeredViaManifest){
            Logger.log(application.getApplicationContext(), Logger.LogLevel.INFO, "NV-NVA", "App is registered with NotifyVisitors using Manifest.", 1);
        } else {
            Logger.log(application.getApplicationContext(), Logger.LogLevel.INFO, "NV-NVA", "App is registered with NotifyVisitors using FunctionCall.", 1);
        }
        try {
            final InstallReferrerHandler referrerHandler = InstallReferrerHandler.forContext(application.getApplicationContext());
            // Any exception from the referrer handler is caught and logged, so the lifecycle
            // callbacks below are still registered.
            if(referrerHandler.isFirstLaunch()){
                referrerHandler.connect();
            } else {
                Logger.log(application.getApplicationContext(), Logger.LogLevel.INFO, "NV-NVA", "InstallReferrerAPI already triggered once in apps' lifetime. Now, no need to trigger it again.", 1);
            }
        } catch (Exception e) {
            Logger.log(application.getApplicationContext(), Logger.LogLevel.ERROR, "NV-NVA", "Error2 = " + e, 0);
        }
        try {
            // Each call adds a new callbacks object. Their started-activity counter is static, so
            // every such object updates one shared count.
            application.registerActivityLifecycleCallbacks(new NVActivityLifeCycleCallbacks());
        }catch (Exception e) {
            Logger.log(application.getApplicationContext(), Logger.LogLevel.ERROR, "NV-NVA", "Received error while registering with Activity-Lifecycle-Callbacks.\nError1 = "+e,0);
        }
    }

}
