package io.github.elnerix.geofence;

import static io.github.elnerix.internal.Logger.LogLevel.ERROR;
import static io.github.elnerix.internal.Logger.LogLevel.INFO;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import io.github.elnerix.NotifyVisitorsImpl;
import io.github.elnerix.internal.AppIdentity;
import io.github.elnerix.internal.Logger;

import org.json.JSONObject;

/**
 * Registers itself for location updates, but its callbacks are empty, and it removes itself again
 * before returning. The only fix it keeps comes from getLastKnownLocation.
 */
public class LocationTracker implements LocationListener {
    private Context context;
    private Location lastLocation;
    private boolean isMobileConnected = false;
    private boolean isWifiConnected = false;

    public LocationTracker(Context context) {
        this.context = context;
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    // Get Location Fix
    public Location fetchLocation() {

        // Returns the cached lastLocation. Once a fix is cached, later calls return it unchanged
        // and make no new request. Null means no permission or no known fix.
        Logger.log(context, INFO, "NVLS", "getLocation!!", 2);

        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {

                boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                Logger.log(context, INFO, "NVLS", "isGPSEnabled = " + isGPSEnabled, 0);

                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                if (connectivityManager != null) {

                    // Devices without a mobile or wifi radio report no network info
                    NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    // The flags are fields, so if the connectivity service is unavailable, the
                    // earlier values, false at first, are used.
                    isMobileConnected = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
                    Logger.log(context, INFO, "NVLS", "is3g = " + isMobileConnected, 0);

                    NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    isWifiConnected = wifiInfo != null && wifiInfo.isConnectedOrConnecting();
                    Logger.log(context, INFO, "NVLS", "isWifi = " + isWifiConnected, 0);

                }

                // At least one source, GPS or a mobile or wifi connection, is needed to try for a
                // fix.
                if (!isGPSEnabled && !isMobileConnected && !isWifiConnected) {
                    Logger.log(context, INFO, "NVLS", "Network or GPS not found..", 0);
                } else {

                    // Either fine or coarse permission is enough here, whereas
                    // hasLocationPermission accepts only fine.
                    if (AppIdentity.Permissions.checkFineLocationPermission(context) != PackageManager.PERMISSION_GRANTED &&
                            AppIdentity.Permissions.checkCoarseLocationPermission(context) != PackageManager.PERMISSION_GRANTED) {
                        return null;
                    }

                    else {

                        // GPS is tried first, with fine permission only (coarse alone may not use
                        // it). The network provider is consulted only if GPS gives no last known
                        // fix.
                        if (isGPSEnabled && AppIdentity.Permissions.checkFineLocationPermission(context) == PackageManager.PERMISSION_GRANTED) {
                            if (lastLocation == null) {
                                // Asks for updates at most every 60000 ms or 100 m, again on each
                                // call while no fix is cached. The main looper takes the callbacks,
                                // as the settings thread that calls this has none.
                                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                        60000L,
                                        100.0F, this, Looper.getMainLooper());

                                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                                if (lastLocation != null) {
                                    Logger.log(context, INFO, "NVLS", "GPS latitude = " + lastLocation.getLatitude() + "\nlongitude = " + lastLocation.getLongitude(), 0);
                                }
                                else {
                                    Logger.log(context, INFO, "NVLS", "GPS location is NULL", 0);
                                }
                            } else {
                                Logger.log(context, INFO, "NVLS", "GPS location initially NOT NULL.", 0);
                            }
                        }

                        if (isMobileConnected || isWifiConnected) {
                            if (lastLocation == null) {
                                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                        60000L,
                                        100.0F, this, Looper.getMainLooper());

                                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                                if (lastLocation != null) {
                                    Logger.log(context, INFO, "NVLS", "Network latitude = " + lastLocation.getLatitude() + "\nlongitude = " + lastLocation.getLongitude(), 0);
                                }
                                else {
                                    Logger.log(context, INFO, "NVLS", "Network location is NULL.", 0);
                                }
                            } else {
                                Logger.log(context, INFO, "NVLS", "Wifi/3g location initially NOT NULL", 0);
                            }
                        }
                        // Updates are not used; without this the manager would keep the radios
                        // on and this listener, with its context, alive.
                        locationManager.removeUpdates(this);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged, and the method still returns whatever fix is cached.
            Logger.log(context, ERROR, "NVLS", "Error1 = " + e, 1, new JSONObject());
        }
        return lastLocation;
    }

    /**
     * Check if the gps location permission is granted
     *
     * @return gps location permission: {@code true}, if granted and vice-versa
     */
    public boolean hasLocationPermission() {
        // This uses the application context from NotifyVisitorsImpl, not the field, and accepts
        // only fine permission.
        int permissionGranted = AppIdentity.Permissions.checkFineLocationPermission(NotifyVisitorsImpl.getAppContext());
        if (permissionGranted == PackageManager.PERMISSION_GRANTED) {
            Logger.log(context, INFO, "NVLS", "LOCATION PERMISSION_GRANTED.", 0);
            return true;
        } else {
            Logger.log(context, INFO, "NVLS", "LOCATION_PERMISSION_NOT_GRANTED.", 0);
            return false;
        }
    }
}
