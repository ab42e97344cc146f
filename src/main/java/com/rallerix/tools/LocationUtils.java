package com.rallerix.tools;

import android.location.Location;
import android.location.LocationManager;

public class LocationUtils {
    /**
     * Invokes LocationManager#getLastKnownLocation('gps') or LocationManager#getLastKnownLocation('network')
     * @param locationManager An instance of LocationManager
     * @return A location or null if none is available or the application lacks the required permissions.
     */
    public static Location getLastKnownLocation(LocationManager locationManager) {
        Location location = null;

        try {
            // GPS is preferred; the network provider is asked only when GPS is disabled or has no
            // fix.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            // If the GPS lookup throws, the network provider is never asked and null is returned.
            if (location == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception e) { // SecurityException | IllegalArgumentException
            e.printStackTrace();
        }

        return location;
    }

    /**
     * Invokes LocationManager#isProviderEnabled() for GPS provider and returns the result.
     *
     * @return false If the provider is disabled or the application lacks the required permissions.
     */
    public static boolean isGpsEnabled(LocationManager locationManager) {
        return isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER);
    }

    /**
     * Invokes LocationManager#isProviderEnabled for the given provider.
     *
     * @return true If the provider is enabled, false if it is not or the application lacks the required permissions.
     */
    public static boolean isProviderEnabled(LocationManager locationManager, String providerName) {
        // Only SecurityException becomes false; other exceptions, such as one for an unknown
        // provider name, reach the caller.
        try {
            return locationManager.isProviderEnabled(providerName);
        } catch (SecurityException e) {
            return false;
        }
    }

}
