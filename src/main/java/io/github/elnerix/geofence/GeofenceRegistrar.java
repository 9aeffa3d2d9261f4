/*
 * Registers circular geofences with Google Play services for the entries in a JSON file chosen by
 * the stored bid, and routes their transitions to GeofenceTransitionsIntentService. Constructing
 * an instance connects a GoogleApiClient. onConnected then starts a background thread that removes
 * the geofences tied to the stored PendingIntent, reads the file, and adds a geofence for each
 * entry with nonzero coordinates. The PendingIntent's request code comes from a timestamp kept in
 * SharedPreferences, so a later process can remove what an earlier one added. Results of both
 * removal and addition arrive in onResult, which uses the removing flag to label them.
 */
package io.github.elnerix.geofence;

import static io.github.elnerix.internal.Logger.LogLevel.ERROR;
import static io.github.elnerix.internal.Logger.LogLevel.INFO;
import static io.github.elnerix.internal.Logger.LogLevel.VERBOSE;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import io.github.elnerix.internal.AppIdentity;
import io.github.elnerix.internal.Logger;
import io.github.elnerix.util.AppHelper;

import java.util.ArrayList;

import org.json.JSONArray;

public class GeofenceRegistrar implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

    private GoogleApiClient apiClient;
    private ArrayList<Geofence> geofenceList = new ArrayList<>();
    private PendingIntent pendingIntent;
    /**
     * Preference key for the PendingIntent request code, read by getPendingIntent and written in
     * the first-registration branch.
     */
    private String timeStampKey = "nv_mTimeStamp";
    private int timeStamp;
    /**
     * Set by removeGeofences and cleared only in the first-registration branch; logStatus reads it
     * to label results.
     */
    private boolean removing = false;
    /**
     * Static, so every instance in the process shares it: only the first registration after
     * process start saves a new timestamp.
     */
    private static boolean isFirstRegistration = true;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * Holds the last parsed geo_action. An entry whose value fails to parse keeps the previous
     * entry's action, starting from 0.
     */
    int geoAction = 0;
    Context context;

    /**
     * Initial triggers decide which transitions fire at once for a device already inside or
     * outside when monitoring starts. Action 1 leaves out dwell; any other value includes it.
     * Returns null only for a null list.
     */
    private GeofencingRequest buildRequest(ArrayList<Geofence> geofenceList, int geoAction) {
        if (geofenceList != null) {
            GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
            if (geoAction == 1) {
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER
                        | GeofencingRequest.INITIAL_TRIGGER_EXIT);
            } else {
                builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER
                        | GeofencingRequest.INITIAL_TRIGGER_DWELL
                        | GeofencingRequest.INITIAL_TRIGGER_EXIT);
            }
            builder.addGeofences(geofenceList);
            return builder.build();
        } else {
            return null;
        }
    }

    /**
     * Caches one PendingIntent per instance. FLAG_MUTABLE lets Play services add the geofencing
     * event to the intent, and FLAG_UPDATE_CURRENT refreshes an existing intent with the same
     * request code.
     */
    private PendingIntent getPendingIntent() {
        if (pendingIntent != null) {
            return pendingIntent;
        } else {
            Intent intent = new Intent(context, GeofenceTransitionsIntentService.class);
            // The request code is the stored timestamp, or 0 if none is saved. It is read when
            // the intent is built; the first registration drops the cached intent when it saves a
            // new timestamp.
            timeStamp = this.prefs.getInt(timeStampKey, 0);
            pendingIntent = PendingIntent.getService(context, timeStamp, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            return pendingIntent;
        }
    }

    /**
     * Connecting is asynchronous: registration starts only in onConnected, and never if the
     * connection fails.
     */
    public GeofenceRegistrar(final Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
        Logger.log(VERBOSE, "NV-FGD", "!!!!!", 0);
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        apiClient.connect();
        Logger.log(INFO, "NV-FGD", "GoogleApiClient connected..", 0);
    }

    private void removeGeofences() {
        Logger.log(INFO, "NV-FGD", "Removed previous Geofence(s)", 0);
        removing = true;
        try {
            // Removes every geofence tied to the PendingIntent. At this point it carries the
            // request code saved by an earlier run, or 0, so entries from a previous process are
            // cleared before new ones are added.
            LocationServices.GeofencingApi.removeGeofences(
                    apiClient,
                    getPendingIntent()
            ).setResultCallback(this); // Result processed in onResult().

        } catch (Exception securityException) {
            Logger.log(ERROR, "NV-FGD", "Error9 = " + securityException, 1);
        }
    }

    // Register the stored geofences in background
    private void registerGeofences() {
        // Runs on a new thread; onConnected returns without waiting for file reading or API calls.
        Runnable registerTask = new Runnable() {
            @Override
            public void run() {

                try {

                    AppHelper appHelper = AppHelper.getInstance(context);
                    int bid = prefs.getInt("bid", 0);
                    // Removal is issued before any add. Both calls report through onResult, and
                    // the adds do not wait for the removal result.
                    removeGeofences();

                    JSONArray notificationArray = appHelper.readJsonArrayFile(context, "nv_geofence_" + bid + ".txt", 1);

                    // A null array leaves the earlier removal as the only effect.
                    if (notificationArray != null) {

                        for (int i = 0; i < notificationArray.length(); i++) {

                            String nid = null, geoLat, geoLong, geoRadius;
                            double latitude = 0, longitude = 0;
                            float radius = 0;

                            try {
                                nid = notificationArray.getJSONObject(i).getString("nid");
                            } catch (Exception e) {
                                Logger.log(ERROR, "NV-FGD", "Error1 = " + e, 0);
                            }

                            try {
                                geoLat = notificationArray.getJSONObject(i).getString("geo_lattitude");
                                // An empty latitude becomes 0, which the coordinate check below
                                // treats as missing, so the entry is skipped.
                                if (geoLat.equals("")) {
                                    geoLat = "0";
                                }
                                latitude = Double.parseDouble(geoLat);
                            } catch (Exception e) {
                                Logger.log(ERROR, "NV-FGD", "Error2 = " + e, 0);
                            }

                            try {
                                geoLong = notificationArray.getJSONObject(i).getString("geo_longitude");
                                    if (geoLong.equals("")) {
                                        geoLong = "0";
                                    }
                                longitude = Double.parseDouble(geoLong);
                            } catch (Exception e) {
                                Logger.log(ERROR, "NV-FGD", "Error3 = " + e, 0);
                            }

                            try {
                                geoRadius = notificationArray.getJSONObject(i).getString("geo_radius");
                                if (geoRadius.equals("")) {
                                    // An empty radius defaults to 200, in the metres
                                    // setCircularRegion takes. A missing key throws and leaves
                                    // radius at 0.
                                    geoRadius = "200";
                                }
                                radius = Float.parseFloat(geoRadius);
                            } catch (Exception e) {
                                Logger.log(ERROR, "NV-FGD", "Error4 = " + e, 0);
                            }

                            try {
                                geoAction = Integer.parseInt(notificationArray.getJSONObject(i).getString("geo_action"));

                            } catch (Exception e) {
                                Logger.log(ERROR, "NV-FGD", "Error5 = " + e, 0);
                            }

                            // An entry whose latitude or longitude is exactly 0, whether empty,
                            // missing or unparsable, is never registered.
                            if (latitude != 0 && longitude != 0) {

                                Geofence geofence;
                                try {
                                    // Request IDs join nid and index: nid "57" at index 3 gives
                                    // "57-nv-3", and a missing nid gives "null-nv-3".
                                    String requestId = nid + "-nv-" + i;
                                    Geofence.Builder geoBuilder = new Geofence.Builder();
                                    geoBuilder.setRequestId(requestId)
                                            .setCircularRegion(latitude, longitude, radius)
                                            .setExpirationDuration(Geofence.NEVER_EXPIRE);
                                    // Action 0 fires on entry and 1 on exit; any other value sets
                                    // no transition type here.
                                    if (geoAction == 0) {
                                        geoBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);
                                    } else if (geoAction == 1) {
                                        geoBuilder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
                                    }

                                    geofence = null;

                                    try {
                                        geofence = geoBuilder.build();
                                    } catch (Exception e) {
                                        Logger.log(ERROR, "NV-FGD", "Error6 = " + e, 0);
                                    }
                                } catch (Exception e) {
                                    Logger.log(ERROR, "NV-FGD", "Error7 = " + e, 0);
                                    // Returning leaves run(), so the remaining entries are not
                                    // processed.
                                    return;
                                }

                                try {
                                    // A fresh list per entry means each addGeofences call carries
                                    // only this one geofence.
                                    geofenceList = new ArrayList<>();
                                    geofenceList.add(geofence);
                                    Logger.log(VERBOSE, "NV-FGD", "mGeofenceList!!! = " + geofenceList, 0);
                                } catch (Exception e) {
                                    Logger.log(ERROR, "NV-FGD", "Error8 = " + e, 0);
                                }

                                try {
                                    // Without fine location permission, run() returns, so neither
                                    // this entry nor any later one is added.
                                    if (AppIdentity.Permissions.checkFineLocationPermission(context) != PackageManager.PERMISSION_GRANTED) {
                                        return;
                                    }
                                    if (isFirstRegistration){
                                        isFirstRegistration = false;
                                        removing = false;
                                        // The cast keeps the low 32 bits of the clock, so the new
                                        // request code may be negative.
                                        timeStamp = (int) System.currentTimeMillis();
                                        prefsEditor = prefs.edit();
                                        prefsEditor.putInt(timeStampKey, timeStamp);
                                        prefsEditor.apply();
                                        // The earlier intent served the removal; the adds, and the
                                        // next process's removal, use the new timestamp.
                                        pendingIntent = null;
                                    }
                                    // buildRequest receives the field geoAction, which is this
                                    // entry's action unless its parse failed.
                                    LocationServices.GeofencingApi.addGeofences(
                                            apiClient,
                                            buildRequest(geofenceList, geoAction),
                                            getPendingIntent()
                                    ).setResultCallback(GeofenceRegistrar.this); // Result processed in onResult().
                                } catch (Exception securityException) {
                                    Logger.log(ERROR, "NV-FGD", "Error7 = " + securityException, 0);
                                    return;
                                }
                            }
                        }
                    }

                } catch (Exception exception) {
                    Logger.log(ERROR, "NV-FGD", "Error7 = " + exception, 0);
                }
            }
        };
        new Thread(registerTask).start();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.i("ApiClient", " Connected");
        // Every call starts a new registration thread.
        registerGeofences();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Other causes are not logged.
        if (cause == CAUSE_SERVICE_DISCONNECTED) {
            Logger.log(ERROR, "NV-FGD", "GPS Error: Disconnected\nPlease reconnect", 0);
        } else if (cause == CAUSE_NETWORK_LOST) {
            Logger.log(ERROR, "NV-FGD", "Network Error: Disconnected\nPlease reconnect", 0);
        }
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        // Only logs; nothing retries, so this instance registers no geofences.
        if (!connectionResult.isSuccess()) {
            Logger.log(ERROR, "NV-FGD", "Connection Failed: No connections available.", 0);
        }

    }

    /**
     * Logs status of Geofence API calls
     *
     * @param status Status of Geofence API calls
     */
    public void logStatus(@NonNull Status status) {
        // removing picks the success message. Failures log the status text in either case and
        // differ only in the last Logger argument.
        if (status.getStatus().isSuccess()) {
            if (removing) {
                Logger.log(INFO, "NV-FGD", "Status: Successfully Removed Geofence intents", 0);
            } else {
                Logger.log(INFO, "NV-FGD", "Status: Now monitoring Geofence(s).", 0);
            }
        } else if (removing) {
            Logger.log(INFO, "NV-FGD", " Status = " + status, 0);
        } else {
            Logger.log(INFO, "NV-FGD", " Status = " + status, 1);
        }
    }

    @Override
    public void onResult(@NonNull Status status) {
        // Logs the status of the Geofence API call
        logStatus(status);
    }
}
