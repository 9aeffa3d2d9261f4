/*
 * Persists lists of PopupInfo in preferences as serialized strings, using ObjectSerializer for the
 * conversion and PrefsStore for storage, keyed by name. loadList always reads the
 * PushNotificationLists key, while loadListByName, saveList and clearList take the key from the
 * caller, so only a list saved under PushNotificationLists is what loadList returns. Read failures
 * give an empty list instead of an exception.
 */
package io.github.elnerix.internal;

import android.annotation.SuppressLint;
import android.content.Context;

import io.github.elnerix.inapp.PopupInfo;

import java.util.ArrayList;

public class ListDataManager {
    @SuppressLint("StaticFieldLeak")
    private Context context;
    private PrefsStore prefs;

    public ListDataManager(Context context) {
        this.context = context;
        prefs = new PrefsStore(this.context);
    }

    /**
     * Get the list from shared preferences
     *
     * @return the list
     */
    ArrayList<PopupInfo> loadList() {
        ArrayList<PopupInfo> detailsArrayList = new ArrayList<>();
        try {
            // The default is a serialized empty list, so a missing key deserializes to an empty
            // list; on any exception the empty list created above is returned. The cast is
            // unchecked, so the element type is not verified here.
            detailsArrayList = (ArrayList) ObjectSerializer.deserialize(prefs.getPrefs().getString("PushNotificationLists",
                    ObjectSerializer.serialize(new ArrayList<>())));
        } catch (Exception e) {
            Logger.log(context, Logger.LogLevel.ERROR, "NV-LDM", "Error1 = " + e, 0);
        }
        return detailsArrayList;
    }

    /**
     * Store the list in shared preferences
     *
     * @param detailsArrayList the list to store
     * @param name             the preference key
     */
    public void saveList(ArrayList<PopupInfo> detailsArrayList, String name) {
        try {
            // Failures are only logged, so a caller cannot tell whether the list was stored.
            prefs.put(name, ObjectSerializer.serialize(detailsArrayList));
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-LDM", "Error2 = " + e, 0);
        }
    }

    /**
     * Get the list from shared preferences
     *
     * @return the list
     */
    public ArrayList<PopupInfo> loadListByName(String keyName) {
        ArrayList<PopupInfo> detailsArrayList = new ArrayList<>();
        try {
            detailsArrayList = (ArrayList) ObjectSerializer.deserialize(prefs.getPrefs().getString(keyName,
                    ObjectSerializer.serialize(new ArrayList<>())));
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-LDM", "Error3 = " + e, 0);
        }
        return detailsArrayList;
    }

    /**
     * Clear the list stored under the given key
     *
     * @param keyName the preference key
     */
    public void clearList(String keyName) {
        ArrayList<PopupInfo> detailsArrayList = new ArrayList<>();
        try {
            // Clearing writes a serialized empty list instead of removing the key, so later loads
            // under this key return an empty list.
            prefs.put(keyName, ObjectSerializer.serialize(detailsArrayList));
        } catch (Exception e) {
            Logger.log(Logger.LogLevel.ERROR, "NV-LDM", "Error4 = " + e, 0);
        }
    }
}
