/*
 * Collects app-level helpers around a lazily created singleton that keeps a static Context, which
 * every getInstance call replaces. Instance methods that read that Context (private file reads and
 * writes, image saving and loading, package and version queries) only work after getInstance has
 * been given one. readJsonArrayFile and isIntervalElapsed take their own Context argument instead,
 * and the static methods need none. saveCarouselImages writes PNGs into app-private directories
 * and records their file names as JSON through writeFile, which the JSON readers can load back by
 * the same file name. Most failures are logged under LOG_TAG and turned into null, false, an empty
 * string or a default number.
 */
package io.github.elnerix.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import io.github.elnerix.internal.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppHelper {

    /**
     * Tag passed to every Logger.log call in this class.
     */
    private static final String LOG_TAG = "NV-U";

    /**
     * Starts empty and is set only by captureActivityName, to the last dot-separated part of the
     * activity's class name.
     */
    public static String activityName = "";

    /**
     * Created on the first getInstance call and then reused for every later call.
     */
    @SuppressLint("StaticFieldLeak")
    private static AppHelper instance;

    /**
     * Overwritten on every getInstance call, even with null, so instance methods always use the
     * Context from the most recent call.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;

    /**
     * Starts true and keeps the last computed result between calls, which is what debuggable
     * builds return.
     */
    private boolean isIntervalElapsed = true;

    /**
     * Only the first call creates the instance, but every call replaces the shared context, so a
     * later call with another Context affects all holders of the instance.
     */
    public static AppHelper getInstance(Context ctx) {
        if (instance == null) {
            instance = new AppHelper();
        }
        context = ctx;
        return instance;
    }

    public static void closeSystemDialogs(Context context) {
        Intent it = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(it);
    }

    /**
     * Looks up the ActivityInfo for the activity's own component. For a name such as
     * com.example.app.MainActivity it stores MainActivity. On any failure the error is logged and
     * activityName keeps its previous value.
     */
    public static void captureActivityName(Activity activity) {
        try {
            PackageManager manager = activity.getPackageManager();
            ActivityInfo info = manager.getActivityInfo(activity.getComponentName(), 0);
            Logger.log(Logger.LogLevel.INFO, LOG_TAG, "Activity Name:" + info.name, 1);
            activityName = lastSegment(info.name, "\\.");
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error16 = " + error, 0);
        }
    }

    /**
     * The delimiter is a regular expression for String.split, and the loop just keeps the last
     * element. Example: "a.b.c" with "\\." gives "c". Because split drops trailing empty pieces,
     * "a.b." gives "b". An empty input gives "". A null url throws inside the try, so it is logged
     * and "" is returned.
     */
    public static String lastSegment(String url, String delimiter) {
        String segment = "";
        String[] separated;
        try {
            separated = url.split(delimiter);
            for (String piece : separated) {
                segment = piece;
            }
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error17 = " + error, 0);
        }

        return segment;
    }

    // Debuggable builds never update the flag, so they keep the last result.
    public boolean isIntervalElapsed(Context context, Long currentTime, Long previousTime, Long intervalTime) {
        // Reads the FLAG_DEBUGGABLE bit from the given Context's application flags, not from the
        // shared static context.
        boolean isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (!isDebuggable) {
            // Example: current 10000, previous 4000 and interval 5000 give 6000 >= 5000, so true.
            // A null argument throws on unboxing here, since nothing is caught.
            if ((currentTime - previousTime) >= intervalTime) {
                isIntervalElapsed = true;
            } else {
                isIntervalElapsed = false;
            }
        }
        return isIntervalElapsed;
    }

    /**
     * Opens the file in MODE_PRIVATE, which replaces any existing content, and writes it with the
     * default charset. Returns false without writing when no Context has been set, or after
     * logging any exception.
     */
    public Boolean writeFile(String fileName, String data) {
        try {
            if (context != null) {
                FileOutputStream oStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(oStream);
                outputStreamWriter.write(data);
                outputStreamWriter.close();
                Logger.log(Logger.LogLevel.INFO, LOG_TAG, "File Written!!!!!!!!!!!!!", 0);
                return true;
            }
            return false;
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error1 = " + error, 0);
        }
        return false;
    }

    // Retries once per second, up to the given number of seconds, until the file can be opened.
    public JSONArray readJsonArrayFile(Context context, String fileName, int seconds) {

        JSONArray tmpJsonArray = null;
        InputStream inputStream = null;
        try {
            // Number of open attempts: seconds <= 0 still gives one attempt. Example: seconds = 3
            // tries up to three times, sleeping one second after each failure, including the last,
            // so it blocks the calling thread for up to 3 s. A null context never opens anything
            // and so always waits the full time.
            int i = 1;
            if (seconds > 0) {
                i = seconds;
            }
            for (int j = 0; j < i; j++) {
                try {
                    if (context != null) {
                        inputStream = context.openFileInput(fileName);
                    }
                } catch (Exception error) {
                    Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error2 = " + error, 0);
                }
                if (inputStream != null) {
                    break;
                }
                try {
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException error) {
                    Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error3 = " + error, 0);
                }
            }
            if (inputStream != null) {
                // Lines are joined without separators before parsing. Invalid JSON or a read error
                // is logged and leaves the result null.
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                tmpJsonArray = new JSONArray(stringBuilder.toString());
            }

        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error4 = " + error, 0);
        }
        return tmpJsonArray;
    }

    /**
     * Uses the shared static context, with no retries. A missing file, a null context or invalid
     * JSON is logged, and null is returned. Lines are joined without separators as in
     * readJsonArrayFile.
     */
    public JSONObject readJsonObjectFile(String fileName) {
        JSONObject tmpJsonObj = null;
        InputStream inputStream = null;
        try {
            inputStream = context.openFileInput(fileName);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                tmpJsonObj = new JSONObject(stringBuilder.toString());
            }
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error18 = " + error, 0);
        }
        return tmpJsonObj;
    }

    /**
     * The success message is logged whenever no exception is thrown; the boolean returned by
     * Context.deleteFile is not consulted.
     */
    public void deleteFile(String fileName) {
        try {
            context.deleteFile(fileName);
            Logger.log(Logger.LogLevel.INFO, LOG_TAG, fileName + "_file deleted successfully!!!!!!!!!!!!!", 2);
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error5 = " + error, 0);
        }
    }

    /**
     * Saves each non-null bitmap as a full-quality PNG in the private directory folderName, which
     * getDir creates if needed. It pairs each image with the k and v of the crouselArray entry at
     * the same index and writes the list as JSON to nv_crouselFileName. folderIconName is not
     * read.
     */
    public Boolean saveCarouselImages(Bitmap[] bitmapPicture, String nid, JSONArray crouselArray, String nv_crouselFileName, Bitmap[] nv_crouselIconBitmap, String nv_crouselIconFileName, String folderName, String folderIconName) {
        boolean isSuccess = false;
        int j = 0;
        int i = 0;
        String fileName = "";
        JSONArray nv_crouselArray = new JSONArray();
        String k = null;
        String v = null;

        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir(folderName, Context.MODE_PRIVATE);
        for (i = 0; i < bitmapPicture.length; i++) {
            if (bitmapPicture[i] != null) {
                // j counts only saved images while i walks all slots. Example: bitmaps [b0, null,
                // b2] give image_N_0.png paired with entry 0 and image_N_1.png paired with entry
                // 2.
                fileName = "image_" + nid + "_" + j + ".png";
                File mypath = new File(directory, fileName);
                try {
                    // k and v are declared outside the loop, so if a lookup fails, the value from
                    // the previous image (or null for the first) stays in place.
                    k = crouselArray.getJSONObject(i).getString("k");
                    v = crouselArray.getJSONObject(i).getString("v");

                } catch (JSONException error) {
                    Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error6 = " + error, 0);

                }
                try (FileOutputStream fos = new FileOutputStream(mypath)) {
                    bitmapPicture[i].compress(Bitmap.CompressFormat.PNG, 100, fos);
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("k", k);
                        jsonObject.put("v", v);
                        jsonObject.put("imageName", fileName);
                        // Putting at index j keeps JSON slots aligned with file numbers. If an
                        // earlier slot was skipped because its write failed, JSONArray pads the
                        // gap with null.
                        nv_crouselArray.put(j, jsonObject);

                    } catch (Exception error) {
                        Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error7 = " + error, 0);
                    }
                } catch (Exception error) {
                    Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error8 = " + error, 0);
                }
                j++;
            }
        }
        writeFile(nv_crouselFileName, nv_crouselArray.toString());
        // Only the first icon bitmap is saved. It always goes to CrouselIconFolder, whatever
        // folderName is, and its file name is written as [{"icon": name}] to
        // nv_crouselIconFileName.
        if (nv_crouselIconBitmap != null) {
            File iconDirectory = cw.getDir("CrouselIconFolder", Context.MODE_PRIVATE);
            fileName = "crousel_" + nid + "_icon.png";
            File mypath = new File(iconDirectory, fileName);

            try (FileOutputStream fos = new FileOutputStream(mypath)) {
                nv_crouselIconBitmap[0].compress(Bitmap.CompressFormat.PNG, 100, fos);

                try {
                    JSONArray nv_crouselIconArray = new JSONArray();
                    JSONObject dataNotificationObject = new JSONObject();
                    dataNotificationObject.put("icon", fileName);

                    nv_crouselIconArray.put(dataNotificationObject);
                    writeFile(nv_crouselIconFileName, nv_crouselIconArray.toString());

                } catch (Exception error) {
                    Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error9 = " + error, 0);
                }
            } catch (Exception error) {
                Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error`0 = " + error, 0);
            }
        }
        // The loop above only exits through its condition, so i equals the length here and the
        // method returns true whenever it completes. Per-image failures are only logged.
        if (i == bitmapPicture.length) {
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * getDir creates the folder if it is missing. BitmapFactory.decodeFile returns null when the
     * file is absent or cannot be decoded.
     */
    public Bitmap loadImage(String fileName, String folderName) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir(folderName, Context.MODE_PRIVATE);
        File myImageFile = new File(directory, fileName);
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        return BitmapFactory.decodeFile(myImageFile.getAbsolutePath(), bmOptions);
    }

    /**
     * Returns null, after logging, for a malformed URL.
     */
    public URL toUrl(String url) {
        URL result = null;
        try {
            result = new URL(url);
        } catch (MalformedURLException error) {
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error11 = " + error, 0);
        }
        return result;
    }

    /**
     * With isPrintLogs true, it logs one key: value line per entry and returns null. Otherwise it
     * returns a single line such as "a: 1, b: 2, ", with a trailing separator. A null Bundle
     * throws, since nothing is caught.
     */
    public String dumpExtras(Bundle extras, boolean isPrintLogs) {
        StringBuilder sb = new StringBuilder();
        if (isPrintLogs) {
            sb.append("\n");
        }
        Set<String> keys = extras.keySet();
        for (String key : keys) {
            Object value = extras.get(key);
            sb.append(key).append(": ").append(value);
            if (isPrintLogs) {
                sb.append("\n");
            } else {
                sb.append(", ");
            }
        }
        if (isPrintLogs) {
            Logger.log(Logger.LogLevel.INFO, LOG_TAG, "Extras --> " + sb.toString(), 2);
            return null;
        }
        return sb.toString();
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    /**
     * A labelRes of 0 means the label is not a string resource; in that case "" is returned rather
     * than any literal label.
     */
    public String getAppName() {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? "" : context.getString(stringId);
    }

    /**
     * Linear scan over the installed applications the package manager returns to this app,
     * comparing exact package names.
     */
    public Boolean isPackageInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to 1 when the app's own package cannot be found. It reads the int versionCode
     * field of PackageInfo.
     */
    public int getVersionCode() {
        int versionCode = 1;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException error) {
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error12 = " + error, 1);

        }
        return versionCode;
    }

    /**
     * Returns 1 when parsing fails.
     */
    public double getOsVersion() {
        double osVersion = 1;
        try {
            String release = Build.VERSION.RELEASE;
            // Keeps only the first three characters of longer release strings. Examples: "8.1.0"
            // gives 8.1, "4.4.4" gives 4.4, "12.1" becomes "12." and gives 12.0, and "10" is
            // parsed whole as 10.0.
            if (release.length() >= 4) {
                release = release.substring(0, 3);
            }

            osVersion = Double.parseDouble(release);
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error13 = " + error, 1);

        }
        return osVersion;
    }

    /**
     * Returns the decoded value, or null when the key is absent. Unparseable or non-hierarchical
     * URIs such as mailto: make Uri throw; that is logged, and null is returned.
     */
    public String getQueryParameter(String url, String key) {
        String value = null;
        try {
            Uri uri = Uri.parse(url);
            value = uri.getQueryParameter(key);
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error14 = " + error, 0);
        }
        return value;
    }

    /**
     * Returns null both for a null Intent and for an Intent with no extras.
     */
    public Bundle getIntentExtras(Intent intent) {
        Bundle extras = null;
        try {
            if (intent != null && intent.getExtras() != null) {
                extras = intent.getExtras();
            }
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error15 = " + error, 0);
        }
        return extras;
    }

    // Everything before the last dot-separated segment; null when there is none.
    public StringBuffer getPackagePrefix(String id) {
        String[] separated = null;
        StringBuffer package_prefix = null;
        try {
            // Rebuilds every piece except the last, joined with dots. Examples:
            // "com.example.app.Main" gives com.example.app, "a.b." gives a because split drops the
            // trailing empty piece, and "Main" or "" leaves the buffer null. A null id is logged
            // and yields null.
            separated = id.split("\\.");
            for (int i = 0; i < separated.length; i++) {
                if (i < (separated.length - 1)) {
                    if (package_prefix == null) {
                        package_prefix = new StringBuffer();
                        package_prefix = package_prefix.append(separated[i]);
                    } else {
                        package_prefix = package_prefix.append("." + separated[i]);
                    }
                }
            }
        } catch (Exception error) {
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error19 = " + error, 0);
        }
        return package_prefix;
    }


}
