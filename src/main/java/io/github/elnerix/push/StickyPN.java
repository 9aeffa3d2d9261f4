/*
 * Builds and posts one ongoing notification per push intent. getInstance keeps a single object but
 * replaces the shared static context on each call. handleIntent then uses that context to parse
 * the payload with PushPayload, optionally fetch the icon over HTTP, fill a builder from
 * PushNotificationHelper and post it under the payload's nid and tag. Any exception is logged and
 * the notification is skipped.
 */
package io.github.elnerix.push;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import io.github.elnerix.R;
import io.github.elnerix.internal.HttpRequest;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.util.AppHelper;

/**
 * Shows a sticky push (type "11"): a standard notification marked ongoing, so it stays in the
 * shade until the app or a later push with the same nid and tag replaces it. Taps on the body and
 * the buttons go where the payload's targets say, as for the standard push.
 */
public class StickyPN {
    @SuppressLint("StaticFieldLeak")
    static StickyPN instance;

    @SuppressLint("StaticFieldLeak")
    static Context context;

    public static StickyPN getInstance(Context ctx) {
        if (instance == null) {
            instance = new StickyPN();
        }
        // Overwritten on every call, so handleIntent uses the context of the latest getInstance
        // caller.
        context = ctx;
        return instance;
    }

    /**
     * Runs on the push job's worker thread, so the icon is downloaded in place. Nothing is shown
     * when the intent is null or its payload does not parse.
     */
    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            PushPayload payload = new PushPayload(context, intent);
            if (!payload.parse()) {
                Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error1 => PushData parsing failed.", 0);
                return;
            }
            PushNotificationHelper helper = PushNotificationHelper.getInstance();

            // The payload's own large icon is the fallback when no icon url is given or the
            // download yields null.
            Bitmap largeIcon = payload.getLargeIcon();
            if (!payload.getIcon().isEmpty()) {
                Bitmap icon = new HttpRequest(context, AppHelper.getInstance(context).toUrl(payload.getIcon())).fetchBitmap();
                if (icon != null) {
                    largeIcon = icon;
                }
            }

            NotificationCompat.Builder builder = helper.createBuilder(context, payload.getChannel(), "");
            // Marked ongoing and not auto-cancelled, so a tap leaves it shown. Alerting only once
            // means a repost under the same nid and tag updates it silently instead of sounding
            // again.
            builder.setContentTitle(payload.getTitle())
                    .setContentText(payload.getMessage())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(payload.getMessage()))
                    .setSmallIcon(R.drawable.sm_push_logo)
                    .setLargeIcon(largeIcon)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setOnlyAlertOnce(true)
                    .setColor(helper.getSmallIconColor(context));
            if (!payload.getSummary().isEmpty()) {
                builder.setSubText(payload.getSummary());
            }
            // getMonoIconId gives 0 when the app has no mono icon, and then the SDK logo set above
            // stays.
            int smallIconID = helper.getMonoIconId(context);
            if (smallIconID != 0) {
                builder.setSmallIcon(smallIconID);
            }
            // applyVibration returns the builder to keep using, hence the reassignment.
            builder = helper.applyVibration(context, builder, intent.getExtras());
            builder.setSound(helper.getSoundUri(context, payload.getSound()));

            // When buildPendingIntent returns null, the body simply gets no tap action.
            PendingIntent contentIntent = payload.buildPendingIntent("default");
            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
            }
            // A button is added only when both its title and its url are non-empty; a button with
            // a title alone is left out.
            if (!payload.getBtnTitleOne().isEmpty() && !payload.getBtnUrlOne().isEmpty()) {
                builder.addAction(0, payload.getBtnTitleOne(), payload.buildPendingIntent("button1"));
            }
            if (!payload.getBtnTitleTwo().isEmpty() && !payload.getBtnUrlTwo().isEmpty()) {
                builder.addAction(0, payload.getBtnTitleTwo(), payload.buildPendingIntent("button2"));
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                if (!payload.getTag().isEmpty()) {
                    // The nid must be a decimal int. A value like "abc" throws
                    // NumberFormatException, which is caught below, and nothing is posted.
                    notificationManager.notify(payload.getTag(), Integer.parseInt(payload.getNid()), builder.build());
                } else {
                    notificationManager.notify(Integer.parseInt(payload.getNid()), builder.build());
                }
            }
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-SPN", "Error2 = " + e, 0);
        }
    }
}
