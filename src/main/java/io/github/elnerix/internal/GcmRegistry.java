package io.github.elnerix.internal;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * The registration id is the FCM token that FirebaseInstanceId holds. Null while no token is
 * known or Firebase is not initialized; callers then use the stored GCM_Registration_ID.
 */
public class GcmRegistry {

    public static String getRegistrationId(Context context) {
        try {
            return FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-GR", "Error1 = " + e, 0);
            return null;
        }
    }
}
