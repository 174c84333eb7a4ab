package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID: the push token of this install. A token is made
 * the first time it is asked for (a random UUID per sender and scope) and kept in the shared
 * preferences file "com.google.android.gms.iid", so later calls answer the same token until the
 * app's data is cleared.
 */
public class InstanceID {

	static final String TAG = "InstanceID";
	static final String PREFS = "com.google.android.gms.iid";

	private final Context mContext;

	private InstanceID(Context context) {
		mContext = context;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		if(authorizedEntity == null || authorizedEntity.length() == 0 || scope == null) {
			throw new IOException("INVALID_PARAMETERS");
		}
		synchronized(InstanceID.class) {
			SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String key = "token|"+authorizedEntity+"|"+scope;
			String token = prefs.getString(key, null);
			if(token == null) {
				token = UUID.randomUUID().toString();
				prefs.edit().putString(key, token).commit();
				Log.d(TAG, "InstanceID.getToken() new token for "+authorizedEntity+" scope="+scope);
			}
			return token;
		}
	}
}
