/*
 * Reports whether runtime permissions are granted. hasPermissions returns false at the first
 * permission that is not granted and true only if all are, so the location check needs both fine
 * and coarse location.
 */
package com.rallerix.tools;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

	public static final String[] LOCATION_PERMISSIONS = {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	public static boolean hasLocationPermission(final Context context) {
		return hasPermissions(context, LOCATION_PERMISSIONS);
	}

	public static boolean hasPermissions(final Context context, final String[] requestNeededPermissions) {
		for (String requestNeededPermission : requestNeededPermissions) {
			if (ContextCompat.checkSelfPermission(context, requestNeededPermission) != PackageManager
					.PERMISSION_GRANTED)
				return false;
		}

		return true;
	}

}
