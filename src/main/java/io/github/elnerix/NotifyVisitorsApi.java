/*
 * Declares the SDK's public surface as an abstract class. Its static getInstance returns
 * NotifyVisitorsImpl's instance, so callers use these methods without naming the implementation.
 * The abstract methods cover event and user tracking, deep links, geofencing, push control,
 * notification lists, notification channels and the chat bot. initialize and startPushServices
 * have package access, so only code in this package can call them. The activity lifecycle
 * callbacks call both, in that order, on the first foreground.
 */
package io.github.elnerix;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.github.elnerix.interfaces.NotificationCountInterface;
import io.github.elnerix.interfaces.NotificationListDetailsCallback;
import io.github.elnerix.interfaces.OnEventTrackListener;
import io.github.elnerix.interfaces.OnNotifyBotClickListener;
import io.github.elnerix.push.NVNotificationChannels;

import java.util.Set;

import org.json.JSONObject;

public abstract class NotifyVisitorsApi {

    /**
     * Delegates to NotifyVisitorsImpl.getInstance with the same context; any caching of the
     * instance is left to that method.
     */
    public static NotifyVisitorsApi getInstance(Context ctx) {
        return NotifyVisitorsImpl.getInstance(ctx);
    }

    /**
     * Package-private. The lifecycle callbacks call this first and startPushServices straight
     * after it.
     */
    abstract void initialize();
    abstract void startPushServices();
    public abstract void fetchGeofence();
    public abstract void stopGeofencePushforDateTime(String dateTime, int additionalHours);
    public abstract void getNotificationCount(NotificationCountInterface notificationCountInterface);
    public abstract void showNotifications(int dismiss);
    public abstract void getNotificationDataListener(NotificationListDetailsCallback notificationListDetailsCallback, int dismiss);
    public abstract void parseDeepLink(Uri data);
    public abstract void scheduleNotification(String nid, String tag, String time, String title, String message, String url, String icon);
    public abstract void stopPushNotification(Boolean stopReceivingNotification);
    public abstract void event(String eventName, JSONObject attributes, String ltv, String scope);
    public abstract void getEventResponse(OnEventTrackListener onEventTrackListener);
    public abstract void show(JSONObject tokens, JSONObject customObjects, String fragmentName);
    public abstract void stopNotification();
    public abstract void userIdentifier(String userID, JSONObject attributes);
    public abstract void getNV_FCMPayload(Intent intent);
    public abstract Boolean isPayloadFromNvPlatform(Intent intent);
    public abstract void setAutoStartPermission();
    public abstract JSONObject getClickInfoCP();
    public abstract void startChatBot(String screenName, OnNotifyBotClickListener onNotifyBotClickListener);
    public abstract void createNotificationChannel(Set<NVNotificationChannels.Builder> nvNotificationChannels);
    public abstract void deleteNotificationChannel(String channelId);
    public abstract void createNotificationChannelGroup(String channelGroupId, CharSequence channelGroupName);
    public abstract void deleteNotificationChannelGroup(String groupId);
    public abstract String getNvUid();

}
