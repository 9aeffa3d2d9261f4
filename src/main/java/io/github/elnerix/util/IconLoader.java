/*
 * Resolves app resources by name at run time through getIdentifier, so an app overrides an SDK
 * default just by defining a string, integer, raw or drawable resource with the expected name.
 * Lookups that find nothing give 0 or the caller's default. One lazily created instance holds the
 * application context used by every lookup and by the dp conversions.
 */
package io.github.elnerix.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageButton;

import io.github.elnerix.internal.Logger;

/**
 * Reads the app's icon and the optional resources an app may define by name to override the
 * SDK's defaults, and converts dp sizes to pixels.
 */
public class IconLoader {

    private static final String LOG_TAG = "NV-IL";

    /**
     * Created by the first getInstance call; contexts passed later are ignored.
     */
    private static IconLoader instance;
    private Context context;

    private IconLoader(Context context) {
        // The application context outlives any Activity, so the static instance keeps no screen
        // alive. The given context is the fallback when it has no application context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static IconLoader getInstance(Context context) {
        if (instance == null) {
            instance = new IconLoader(context);
        }
        return instance;
    }

    /**
     * The launcher icon of the given package as a Bitmap, or null when it cannot be read.
     */
    public Bitmap getAppIcon(PackageManager pm, String packageName) {
        try {
            Drawable drawable = pm.getApplicationIcon(packageName);
            // A bitmap-backed icon is returned as is. Other drawables, such as adaptive icons, are
            // drawn into a new bitmap below.
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            // Drawables without an intrinsic size report -1, so 48 dp is used instead; at density
            // 2.0 that gives a 96 by 96 pixel bitmap.
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : dpToPx(48);
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : dpToPx(48);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            // An unknown package name throws NameNotFoundException, which ends up here and gives
            // null.
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error1 = " + e, 0);
        }
        return null;
    }

    /**
     * The app's string resource of that name, or defaultValue when the app defines none.
     */
    public String getString(String resName, String defaultValue) {
        try {
            int resId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
            if (resId != 0) {
                return context.getResources().getString(resId);
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error2 = " + e, 0);
        }
        return defaultValue;
    }

    /**
     * The id of the app's raw resource (a notification tone) or integer resource of that name;
     * 0 when there is none.
     */
    public int getResourceId(String name) {
        Resources res = context.getResources();
        // When a raw and an integer resource share the name, the raw one wins.
        int resId = res.getIdentifier(name, "raw", context.getPackageName());
        if (resId == 0) {
            resId = res.getIdentifier(name, "integer", context.getPackageName());
        }
        return resId;
    }

    public int dpToPx(int dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.75 is 17.5 and becomes 18.
        return Math.round(dpToPxFloat(dp));
    }

    public float dpToPxFloat(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The Typeface style (0 normal, 1 bold, 2 italic, 3 bold italic) from the app's integer
     * resource of that name, or defaultStyle when the app defines none.
     */
    public int getTextStyle(String resName, int defaultStyle) {
        try {
            int resId = context.getResources().getIdentifier(resName, "integer", context.getPackageName());
            if (resId != 0) {
                int style = context.getResources().getInteger(resId);
                // A value outside 0 to 3, for example 5, is ignored and defaultStyle is returned.
                if (style >= 0 && style <= 3) {
                    return style;
                }
            }
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, LOG_TAG, "Error3 = " + e, 0);
        }
        return defaultStyle;
    }

    /**
     * The id of the app's drawable of that name; 0 when the name is empty or not found.
     */
    public int getDrawableId(String name) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Shows the bitmap in the button, scaled to a square of sizePx.
     */
    public void setButtonImage(ImageButton button, Bitmap bitmap, int sizePx) {
        if (button == null || bitmap == null) {
            return;
        }
        if (sizePx > 0) {
            // Scaled to a square whatever the source's aspect ratio, so a 200 by 100 bitmap is
            // stretched. A size of 0 or less keeps the bitmap as it is.
            bitmap = Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true);
        }
        button.setImageBitmap(bitmap);
    }
}
