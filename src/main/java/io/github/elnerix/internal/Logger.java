package io.github.elnerix.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.push2.ErrorLogTask;
import io.github.elnerix.util.AppHelper;

/**
 * Static logger. Each call rebuilds the manifest config and prints to logcat according to MODE. It
 * may also append to a daily file and forward the message to the server.
 */
public class Logger {

    /**
     * Shared by all calls. printLog reads whichever config the latest dispatch assigned.
     */
    private static ManifestConfig config;
    /**
     * Only ever set to true, so once a message qualifies, file logging stays on for the rest of
     * the process.
     */
    private static boolean debugEnabled = false;

    /**
     *  Logger.log(Logger.LogLevel.ERROR, TAG, MSG, MODE);
     *  @param - LogLevel - LogLevel
     *  @param - String - TAG
     *  @param - String - MSG
     *  @param - Integer - MODE
     *  @return - void
     */
    public static void log(LogLevel LEVEL, String TAG, String MSG, int MODE){
        dispatchLog(NotifyVisitorsImpl.appContext, LEVEL, TAG, MSG, MODE, null);
    }

    /**
     *  Logger.log(context, Logger.LogLevel.ERROR, TAG, MSG, MODE);
     *  @param - Context - Context
     *  @param - LogLevel - LogLevel
     *  @param - String - TAG
     *  @param - String - MSG
     *  @param - Integer - MODE
     *  @return - void
     */
    public static void log(Context context, LogLevel LEVEL, String TAG, String MSG, int MODE){
        dispatchLog(context, LEVEL, TAG, MSG, MODE, null);
    }

    /**
     *  Logger.log(Logger.LogLevel.ERROR, TAG, MSG, MODE, payload);
     *  @param - LogLevel - LogLevel
     *  @param - String - TAG
     *  @param - String - MSG
     *  @param - Integer - MODE
     *  @param - JSONObject - payload
     *  @return - void
     */
    public static void log(LogLevel LEVEL, String TAG, String MSG, int MODE, JSONObject payload){
        dispatchLog(NotifyVisitorsImpl.appContext, LEVEL, TAG, MSG, MODE, payload);
    }

    /**
     *  Logger.log(context, Logger.LogLevel.ERROR, TAG, MSG, MODE, payload);
     *  @param - Context - context
     *  @param - LogLevel - LogLevel
     *  @param - String - TAG
     *  @param - String - MSG
     *  @param - Integer - MODE
     *  @param - JSONObject - payload
     *  @return - void
     */
    public static void log(Context context, LogLevel LEVEL, String TAG, String MSG, int MODE, JSONObject payload){
        dispatchLog(context, LEVEL, TAG, MSG, MODE, payload);
    }

    /**
     *   Function to Verify before Logging message
     *   @param - Context - context
     *   @param - LogLevel - LogLevel
     *   @param - String - TAG
     *   @param - String - MSG
     *   @param - Integer - MODE
     *   @param - JSONObject - payload
     *   @return - void
     */
    private static void dispatchLog(Context context, LogLevel LEVEL, String TAG, String MSG, int MODE, JSONObject payload){

        if(context == null)
            context = NotifyVisitorsImpl.appContext;

        if(context != null) {

            // Must run before any printLog call, since printLog reads config.getDisableLog().
            config = new ManifestConfig(context);

            boolean isDebuggable;
            try {

                String app_package_name = AppHelper.getInstance(context).getPackageName();
                // Packages with this prefix print every message regardless of MODE and turn on
                // file logging.
                if(app_package_name.startsWith("com.tnpnv_")){

                    LEVEL.printLog(context, TAG, MSG, payload);
                    debugEnabled = true;
                }
                else if(MODE == 1) {

                    // MODE 1 always prints but does not turn on file logging.
                    LEVEL.printLog(context, TAG, MSG, payload);
                }
                else if(MODE == 0){

                    // MODE 0 prints only when the manifest leaves logging enabled and the app is
                    // debuggable. Any other MODE prints nothing.
                    if(config.getDisableLog() != null && config.getDisableLog().equals("no")) {

                        isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

                        if(isDebuggable) {
                            LEVEL.printLog(context, TAG, MSG, payload);
                            debugEnabled = true;
                        }
                    }
                    else{
                        // With logging disabled, this fixed notice replaces the message and is
                        // still printed at the caller's level.
                        LEVEL.printLog(context, TAG, "Logs are disabled from Manifest File.", payload);
                    }
                }

            }catch (Exception e){
                // Any failure above, such as a null package name, falls back to printing the
                // original message.
                LEVEL.printLog(context, TAG, MSG, payload);
            }

            if(debugEnabled){

                // The file is written only when the storage permission is granted.
                if(AppIdentity.Permissions.checkWriteStoragePermission(context) == PackageManager.PERMISSION_GRANTED){
                    writeToFile(context, TAG, MSG);
                }
            }
        }
        else{
            LEVEL.printLog(null, TAG, MSG, payload);
        }
    }

    /**
     *  Enumeration class for various log levels.
     */
    public enum LogLevel {

        /** Logs that display a significant error. */
        ERROR,

        /** Logs that display relevant useful information. */
        INFO,

        /** Logs that display all of the information.*/
        VERBOSE,

        /** Logs that display relevant information that is useful during development. */
        DEBUG,

        /** Logs that display warnings.*/
        WARN,

        /** Logs that display failures that should never happen.*/
        WTF;

        /**
        *   Function to Print Message based on LogLevel
        *   @param - Context - Context
        *   @param - String - TAG
        *   @param - String - MSG
        *   @param - JSONObject - payload
        *   @return - void
        */
        private void printLog(Context context, String TAG, String MSG, JSONObject payload) {

            // All levels share the tag "AppMessaging", with the caller's tag in braces. For
            // example, TAG "NV-L" and MSG "x" log "{NV-L} x".
            switch (this) {
                case ERROR:
                    Log.e("AppMessaging", "{" + TAG + "} " + MSG);
                    break;
                case INFO:
                    Log.i("AppMessaging", "{" + TAG + "} " + MSG);
                    break;
                case VERBOSE:
                    Log.v("AppMessaging", "{" + TAG + "} " + MSG);
                    break;
                case DEBUG:
                    Log.d("AppMessaging", "{" + TAG + "} " + MSG);
                    break;
                case WARN:
                    Log.w("AppMessaging", "{" + TAG + "} " + MSG);
                    break;
                case WTF:
                    Log.wtf("AppMessaging", "{" + TAG + "} " + MSG);
                    break;
            }

            // Forwarding requires a JSON payload and a manifest read that leaves logging enabled.
            if(payload != null && config != null && !config.getDisableLog().equals("yes")) {

                boolean isSendLogsToServer = false;

                if(context == null)
                    context = NotifyVisitorsImpl.appContext;

                SharedPreferences prefs = null;
                if(context != null)
                    prefs = context.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);

                if(prefs != null) {

                    // Sending requires the key to be present with value "1". A missing key means
                    // no sending, even though the fallback read value is "1".
                    if (prefs.contains("IsStopServerLogs")) {
                        String stopServerLogs = prefs.getString("IsStopServerLogs", "1");
                        if(stopServerLogs != null && stopServerLogs.equals("1")) {
                            isSendLogsToServer = true;
                        }
                    }
                }

                if(isSendLogsToServer) {

                    sendToServer(payload, TAG, MSG, context);
                }
            }
        }
    }

    /**
     *   Function to Save Log Message in LogFile
     *   @param - Context - context
     *   @param - String - tag
     *   @param - String - message
     *   @return - void
     */

    @SuppressLint("SimpleDateFormat")
    private static void writeToFile(Context context, String tag, String message) {

        try {
            // One Calendar reading feeds both formats, so the file date and the entry timestamp
            // always agree.
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String currentDate = sdf.format(cal.getTime());

            SimpleDateFormat sdf_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String logTimeStamp = sdf_time.format(cal.getTime());

            //----------------------  Auto Create Internal Dir  -------------------------------------
            File loc_dir = new File(Environment.getExternalStorageDirectory().toString(), "/Android/data/" + context.getPackageName());
            // mkdir creates a single level, so the package directory must exist before the log
            // folder inside it.
            if (!loc_dir.exists())
                loc_dir.mkdir();
            //----------------------  Auto Create Main Dir  -----------------------------------------
            File mainFolder = new File(loc_dir, "nv_logs_" + NotifyVisitorsImpl.brandId);
            if (!mainFolder.exists())
                mainFolder.mkdir();
            //----------------------  Auto Create Main File  ----------------------------------------
            String fileName = "nv_" + currentDate + ".txt";
            // One file per day, named nv_<yyyy-MM-dd>.txt inside nv_logs_<brandId>.
            File logFile = new File(mainFolder + "/" + fileName);

            if (logFile.exists()) {
                String text = "";

                try {
                    // Appended entries start with a newline. The first entry of a new file below
                    // does not, so the file has no blank first line.
                    text += "\n[" + logTimeStamp + "]  " + tag + "  :  " + message;
                    BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                    buf.write(text);
                    buf.flush();
                    buf.close();

                } catch (Exception e) {
                    LogLevel.ERROR.printLog(context, "NV-L", "Unable to read the nv_logsDebug.txt file.", null);
                }
            } else {

                try {
                    logFile.createNewFile();
                    //write the bytes in file
                    BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
                    buf.write("[" + logTimeStamp + "]  " + tag + "  :  " + message);
                    buf.close();

                } catch (IOException e) {
                    LogLevel.ERROR.printLog(context, "NV-L", "Error1 = " + e, null);
                }
            }
        } catch (Exception e) {
            LogLevel.ERROR.printLog(context, "NV-L", "Error2 = " + e, null);
        }
    }



    /**
     *   Function to Send Log Message to Server
     *   @param - JSONObject - payload
     *   @param - String - TAG
     *   @param - String - MSG
     *   @param - Context - context
     *   @return - void
     */
    private static void sendToServer(JSONObject payload, String TAG, String MSG, Context context){

        int brandID = 0;
        try{

            // The manifest brand id wins. The stored "bid" preference is used only when the
            // manifest gives 0.
            if(config != null)
                brandID = config.getBid();

            if(context != null){

                if(brandID == 0) {
                    SharedPreferences sp = context.getSharedPreferences("NotifyVisitors", Context.MODE_PRIVATE);
                    brandID = sp.getInt("bid", 0);
                }
            }

            // Adds fields to the caller's JSON object in place.
            payload.put("BrandID", brandID);
            payload.put("Tag", TAG);
            payload.put("Message", MSG);

            ErrorLogTask errorLogTask = new ErrorLogTask(context, payload);
            // Runs on the shared thread pool rather than AsyncTask's serial default, so uploads
            // may overlap.
            errorLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }catch (Exception e){
            log(LogLevel.ERROR, "NV-L", "Error3 = "+e, 0);
        }
    }
}
