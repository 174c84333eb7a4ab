package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: only the SUCCESS code that
 * GooglePlayServicesUtil.isGooglePlayServicesAvailable answers when the services can be used.
 */
public class ConnectionResult {

	public static final int SUCCESS = 0;
}
