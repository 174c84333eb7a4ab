package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' GooglePlayServicesUtil. The push services the app uses
 * (InstanceID, GcmListenerService) are the stand-ins beside this class, which come with the app
 * itself, so they are available wherever the app runs.
 */
public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
