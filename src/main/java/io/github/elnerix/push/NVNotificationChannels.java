/*
 * Turns caller-built channel descriptions into Android notification channels and manages channel
 * groups. Builder only collects values. checkForValuesSetByUserForChannels checks each builder's
 * required id and name and hands its fields to PushNotificationHelper.createChannel. Group
 * creation and the deletions call the system manager through getManager, which yields null below
 * Android O, so those calls do nothing there. The constructor's context serves every call.
 */
package io.github.elnerix.push;

import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import io.github.elnerix.internal.Logger;

import java.util.Set;

/**
 * Creates and deletes the app's notification channels and channel groups (API 26 and later; a
 * no-op below). Channels are described with Builder.
 */
public class NVNotificationChannels {

    /**
     * Used both to look up the notification service and as the context handed to createChannel.
     */
    private Context context;

    public NVNotificationChannels(Context context) {
        this.context = context;
    }

    /**
     * The values one channel is created with. Channel id and name are required; every other value
     * has a default.
     */
    public static class Builder {
        /**
         * Package-private so the enclosing class reads them directly; any left unset reach
         * createChannel as null.
         */
        String channelId, channelName, channelDescription, soundFileName, groupId;
        int importance = NotificationManagerCompat.IMPORTANCE_DEFAULT;
        int lightColor = Color.WHITE;
        /**
         * These defaults apply whenever the matching setter is never called. A builder with only
         * id and name gives a default-importance channel with a badge, and no vibration, lights or
         * Do Not Disturb bypass.
         */
        boolean showBadge = true, bypassDnd = false, enableVibration = false, enableLights = false;
        long[] vibrationPattern;

        public Builder setChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder setChannelName(String channelName) {
            this.channelName = channelName;
            return this;
        }

        public Builder setChannelDescription(String channelDescription) {
            this.channelDescription = channelDescription;
            return this;
        }

        /**
         * The name of a sound in the app's res/raw; none gives the default notification sound.
         */
        public Builder setSoundFileName(String soundFileName) {
            this.soundFileName = soundFileName;
            return this;
        }

        /**
         * One of NotificationManagerCompat's IMPORTANCE_ levels.
         */
        public Builder setImportance(int importance) {
            this.importance = importance;
            return this;
        }

        public Builder setLightColor(int lightColor) {
            this.lightColor = lightColor;
            return this;
        }

        public Builder setShowBadge(boolean showBadge) {
            this.showBadge = showBadge;
            return this;
        }

        public Builder setBypassDnd(boolean bypassDnd) {
            this.bypassDnd = bypassDnd;
            return this;
        }

        public Builder setEnableVibration(boolean enableVibration) {
            this.enableVibration = enableVibration;
            return this;
        }

        public Builder setVibrationPattern(long[] vibrationPattern) {
            this.vibrationPattern = vibrationPattern;
            return this;
        }

        public Builder setEnableLights(boolean enableLights) {
            this.enableLights = enableLights;
            return this;
        }

        public Builder setGroupId(String groupId) {
            this.groupId = groupId;
            return this;
        }
    }

    /**
     * Creates one channel per builder; a builder without channel id or name is skipped and logged.
     */
    public void checkForValuesSetByUserForChannels(Set<Builder> builderSet) {
        if (builderSet == null) return;
        for (Builder b : builderSet) {
            // Empty strings fail just like nulls. A builder with id "deals" but no name is
            // skipped, and the rest of the set is still processed.
            if (b == null || b.channelId == null || b.channelId.isEmpty() || b.channelName == null || b.channelName.isEmpty()) {
                Logger.log(Logger.LogLevel.ERROR, "NV-NC", "Channel ID and Channel Name are required to create a channel.", 1);
                continue;
            }
            // The arguments are positional, so their order must keep matching createChannel's
            // parameter list.
            PushNotificationHelper.getInstance().createChannel(context, b.channelId, b.channelName, b.channelDescription, b.soundFileName, b.importance,
                    b.lightColor, b.showBadge, b.bypassDnd, b.enableVibration, b.vibrationPattern, b.enableLights, b.groupId);
        }
    }

    public void createChannelGroup(String groupId, CharSequence groupName) {
        NotificationManager nm = getManager();
        // Creating a group under an id that already exists updates its name instead of adding a
        // second group.
        if (nm != null) nm.createNotificationChannelGroup(new NotificationChannelGroup(groupId, groupName));
    }

    public void deleteChannel(String channelId) {
        NotificationManager nm = getManager();
        // A deleted channel that is created again with the same id comes back with the settings it
        // had before deletion.
        if (nm != null) nm.deleteNotificationChannel(channelId);
    }

    public void deleteChannelGroup(String groupId) {
        NotificationManager nm = getManager();
        // Deleting a group also deletes every channel that belongs to it.
        if (nm != null) nm.deleteNotificationChannelGroup(groupId);
    }

    private NotificationManager getManager() {
        // Channels and groups exist only from Android O, and every caller checks for null, so
        // older devices skip the call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null;
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
