/*
 * Sends an implicit broadcast naming the app's launcher activity and the count. A launcher that
 * listens for it draws the badge; others ignore it.
 */
package io.github.elnerix.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import io.github.elnerix.internal.Logger;
import io.github.elnerix.internal.PrefsStore;

/**
 * Shows a count on the app's launcher icon through the launcher badge broadcast.
 */
public class BadgeManager {

    public static void setBadgeCount(Context context, int badgeCount) {
        try {
            // An app without a launcher activity gets null here. The NullPointerException is
            // caught below, and no broadcast is sent.
            ComponentName launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent();
            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", badgeCount);
            intent.putExtra("badge_count_package_name", launcher.getPackageName());
            intent.putExtra("badge_count_class_name", launcher.getClassName());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-BM", "Error1 = " + e, 0);
        }
    }

    /**
     * Shows the stored badge_count.
     */
    public static void updateBadge(Context context) {
        // A count that was never stored reads as 0, so 0 is sent.
        setBadgeCount(context, new PrefsStore(context).getPrefs().getInt("badge_count", 0));
    }
}
