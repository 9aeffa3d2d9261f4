/*
 * Turns call-to-action requests into Android activity launches: opening a URL, sharing text,
 * opening the dialer, launching an installed app or its store page, or starting a caller-built
 * intent filled from JSON parameters. Every method starts activities through the one context given
 * at construction. launchApp falls back to openPlayStore when the package has no launch intent,
 * and both stop OpenUrlService after launching when the caller says it runs from that service.
 * Most failures are caught and logged rather than thrown to the caller.
 */
package io.github.elnerix.internal;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;

public class ActionHandler {

    /**
     * Used for every startActivity and stopService call; when it is not an Activity, Android
     * requires FLAG_ACTIVITY_NEW_TASK on launches, which is why most methods add it.
     */
    private Context context;

    public ActionHandler(Context context) {
        this.context = context;
    }

    /**
     * Tries the market: scheme first, and opens the same package's web details page only when no
     * installed app handles it (ActivityNotFoundException). The service stop runs after either
     * path.
     */
    private void openPlayStore(String appPackageName, boolean isFromService) {
        try {
            Intent gpIntent = new Intent(Intent.ACTION_VIEW);
            gpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            gpIntent.setData(Uri.parse("market://details?id=" + appPackageName));
            context.startActivity(gpIntent);
        } catch (ActivityNotFoundException anfe) {
            Intent gpIntent = new Intent(Intent.ACTION_VIEW);
            gpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            gpIntent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
            context.startActivity(gpIntent);
        }

        if (isFromService) {
            context.stopService(new Intent(context, OpenUrlService.class));
        }
    }

    /**
     * isAddFlag puts FLAG_ACTIVITY_NEW_TASK on the chooser intent rather than the inner send
     * intent, because the chooser is what gets started; callers outside an Activity must pass
     * true.
     */
    public void shareText(String url, boolean isAddFlag) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            if (isAddFlag) {
                context.startActivity(Intent.createChooser(sendIntent, "Share via").
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                context.startActivity(Intent.createChooser(sendIntent, "Share via"));
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-CTA", "Error1 = " + e, 0);
        }
    }

    public void dialNumber(String url, boolean isAddFlag) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in and does not place the
            // call. The text is appended as given, so 5551234 becomes tel:5551234.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + url));
            if (isAddFlag) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-CTA", "Error2 = " + e, 0);
        }
    }

    public void launchApp(String appPackageName, boolean isFromService) {
        // Returns null when the package is not installed or has no launcher activity, which sends
        // the user to the store page instead.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(appPackageName);
        if (launchIntent != null) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);

            // The stop happens only on this branch because openPlayStore does its own stop, so
            // each path stops the service once.
            if (isFromService) {
                context.stopService(new Intent(context, OpenUrlService.class));
            }
        } else {
            openPlayStore(appPackageName, isFromService);
        }
    }

    public void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // setFlags replaces any existing flags rather than adding to them, leaving NEW_TASK as
            // the only one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-CTA", "Error3 = " + e, 0);
        }
    }

    /**
     * Each actionParams entry is an object with k (extra key), d (type code) and v (value as
     * text): d "1" parses v as an int, "2" keeps it as a string, and "3" gives a boolean that is
     * true only for "true" in any case; other codes add nothing. A bad entry such as {k:"n",
     * d:"1", v:"abc"} is logged and skipped without stopping the loop.
     */
    public void startActionIntent(Intent intent, JSONArray actionParams, int callToAction) {
        try {
            if (actionParams != null) {
                for (int j = 0; j < actionParams.length(); j++) {
                    try {
                        String key = actionParams.getJSONObject(j).getString("k");
                        String dataType = actionParams.getJSONObject(j).getString("d");
                        switch (dataType) {
                            case "1":
                                int intValue = Integer.valueOf(actionParams.getJSONObject(j).getString("v"));
                                intent.putExtra(key, intValue);
                                break;
                            case "2":
                                String strValue = actionParams.getJSONObject(j).getString("v");
                                intent.putExtra(key, strValue);
                                break;
                            case "3":
                                boolean val = Boolean.valueOf(actionParams.getJSONObject(j).getString("v"));
                                intent.putExtra(key, val);
                                break;
                        }
                    } catch (Exception e) {
                        Logger.log(Logger.LogLevel.ERROR, "NV-CTA", "Error4 = " + e, 0);
                    }
                }
            }
            // Written after the parameters, so it overrides any parameter that also used the
            // callToAction key.
            intent.putExtra("callToAction", callToAction);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-CTA", "Error5 = " + e, 0);
        }
    }
}
