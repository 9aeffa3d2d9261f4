/*
 * Bridges the alarm broadcast to the push job: the fired intent goes on unchanged, so
 * PushIntentService reads the same extras as for an immediate push.
 */
package io.github.elnerix.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

/**
 * Receives a deferred push when its alarm fires and hands it to PushIntentService under the same
 * fixed job id as every other push.
 */
public class PushAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, PushIntentService.class, 557890, intent);
    }
}
