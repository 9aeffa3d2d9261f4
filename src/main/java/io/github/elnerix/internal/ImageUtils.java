package io.github.elnerix.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Turns images into Base64 text that can be kept in extras, JSON files and preferences, and back.
 */
public class ImageUtils {

    private static final String LOG_TAG = "NV-IU";

    /**
     * The bitmap as Base64 of its PNG bytes; null for a null bitmap.
     */
    public static String encodeBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Decodes the output of encodeBitmap, saveImage or encode; null when the text is empty or is
     * not an image.
     */
    public static Bitmap decodeBitmap(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error1 = " + e, 0);
        }
        return null;
    }

    /**
     * Reads back an image stored with saveImage.
     */
    public static Bitmap toBitmap(String savedImage) {
        return decodeBitmap(savedImage);
    }

    /**
     * Downloads the image at url and returns its bytes as Base64 text, or null when the download
     * fails or the bytes are not an image. Failures are logged with logPayload.
     */
    public static String saveImage(String url, JSONObject logPayload) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.connect();
            InputStream in = con.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            con.disconnect();
            byte[] bytes = out.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            if (options.outWidth <= 0) {
                Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Not an image: " + url, 0, logPayload);
                return null;
            }
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error2 = " + e, 0, logPayload);
        }
        return null;
    }

    /**
     * The image at url, downloaded and encoded as by saveImage, so it can be shown later without
     * the network.
     */
    public static String encode(String url) {
        return saveImage(url, null);
    }
}
