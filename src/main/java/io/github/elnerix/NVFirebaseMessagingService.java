/*
 * Receives Firebase Cloud Messaging callbacks for the SDK. A message with a data payload is turned
 * into an Intent and queued to PushIntentService. A notification body is only logged, and a
 * refreshed token is only logged, not stored.
 */
package io.github.elnerix;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.github.elnerix.internal.Logger;
import io.github.elnerix.push.PushIntentService;

import org.json.JSONObject;

public class NVFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Set to this service at the start of onMessageReceived, and forwardPushMessage depends on
     * that assignment having run.
     */
    Context context;

    private void forwardPushMessage(RemoteMessage remoteMessage) {
        try {
            Intent intent = remoteMessage.toIntent();
            // The fixed job id 557890 puts every forwarded message into the same JobIntentService
            // work queue. Throwable is caught, so any failure here is logged instead of thrown.
            JobIntentService.enqueueWork(context, PushIntentService.class,
                    557890, intent);
            Logger.log(context, Logger.LogLevel.INFO, "NV-FCMS", "Message Received Going For Push.", 2);
        } catch (Throwable e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-FCMS", "Error1 = " + e, 1,new JSONObject());
        }
    }

    private void logRefreshedToken(String token) {
        Logger.log(context, Logger.LogLevel.INFO, "NV-FCMS", "Refreshed token: " + token, 1);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        context = this;
        Logger.log(context, Logger.LogLevel.INFO, "NV-FCMS", "INOnreceive!!!" + remoteMessage.getFrom(), 1);
        if (remoteMessage.getData().size() > 0) {
            forwardPushMessage(remoteMessage);
        }
        if (remoteMessage.getNotification() != null) {
            Logger.log(context, Logger.LogLevel.INFO, "NV-FCMS", "Message Notification Body: " + remoteMessage.getNotification().getBody(), 0);
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        logRefreshedToken(token);
    }
}
