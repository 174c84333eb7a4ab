package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging: only the scope of a push token,
 * given to InstanceID.getToken.
 */
public class GoogleCloudMessaging {

	public static final String INSTANCE_ID_SCOPE = "GCM";
}
