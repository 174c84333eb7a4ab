package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook Android SDK's Facebook class (com.facebook.android.Facebook), the
 * session of one Facebook app id. Facebook itself is not rebuilt and nothing here goes to the
 * network: authorize() signs in only when the Facebook app (com.facebook.katana) is installed on
 * the device, and then hands its listener an access token made on the device; the Graph request
 * "me" answers from the local profile of the signed-in account, the file me.json beside this class.
 */
public class Facebook {

	static final String TAG = "Facebook";
	static final String FACEBOOK_APP = "com.facebook.katana";
	static final String TOKEN = "access_token";
	static final String EXPIRES = "expires_in";
	static final long TOKEN_LIFETIME = 60L * 24L * 60L * 60L * 1000L;	// a sign-in lasts 60 days
	static final long REFRESH_INTERVAL = 24L * 60L * 60L * 1000L;		// a token is extended at most once a day

	/** Told how the sign-in of authorize() ended. */
	public interface DialogListener {
		void onComplete(Bundle values);
		void onError(DialogError e);
	}

	/** Told the new expiry when extendAccessTokenIfNeeded extends the token. */
	public interface ServiceListener {
		void onComplete(Bundle values);
	}

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0L;
	private long mLastAccessUpdate = 0L;

	public Facebook(String appId) {
		if(appId == null) {
			throw new IllegalArgumentException("You must specify your application ID when instantiating a Facebook object.");
		}
		mAppId = appId;
	}

	/**
	 * Signs in with the Facebook app on the device. Without that app there is no way to sign in
	 * here (the SDK's web dialog needs Facebook's servers), so the listener gets onError.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		if(!isFacebookAppInstalled(activity)) {
			Log.d(TAG, "Facebook.authorize() app id="+mAppId+" failed: "+FACEBOOK_APP+" is not installed");
			listener.onError(new DialogError("The Facebook app is not installed"));
			return;
		}
		setSession(UUID.randomUUID().toString().replace("-", ""));
		Log.d(TAG, "Facebook.authorize() app id="+mAppId+" signed in, permissions="+(permissions==null?0:permissions.length));
		listener.onComplete(sessionValues());
	}

	/**
	 * Takes the result of the Facebook app's sign-in activity. authorize() here completes without
	 * starting any activity, so there is never a pending sign-in for a result to finish.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Facebook.authorizeCallback() requestCode="+requestCode+" resultCode="+resultCode+": no sign-in is waiting for a result");
	}

	/**
	 * Extends the access token through the Facebook app when the session is valid and the token was
	 * not refreshed during the last day. Returns true when the token was extended.
	 */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener serviceListener) {
		if(!isSessionValid() || System.currentTimeMillis()-mLastAccessUpdate < REFRESH_INTERVAL || !isFacebookAppInstalled(context)) {
			return false;
		}
		setSession(mAccessToken);
		Log.d(TAG, "Facebook.extendAccessTokenIfNeeded() token extended until "+mAccessExpires);
		if(serviceListener != null) {
			serviceListener.onComplete(sessionValues());
		}
		return true;
	}

	boolean isSessionValid() {
		return mAccessToken != null && System.currentTimeMillis() < mAccessExpires;
	}

	/**
	 * Answers a Graph API GET for the signed-in account: "me" is the local profile; without a valid
	 * session, or for any other path, the answer is a Graph error object.
	 */
	String request(String graphPath) throws IOException {
		try {
			if(!"me".equals(graphPath)) {
				return graphError("Unsupported get request.", "GraphMethodException", 100);
			}
			if(!isSessionValid()) {
				return graphError("An active access token must be used to query information about the current user.", "OAuthException", 2500);
			}
		} catch(JSONException e) {
			throw new IOException(e);
		}
		InputStream in = Facebook.class.getResourceAsStream("me.json");
		if(in == null) {
			throw new FileNotFoundException("me.json (the local profile of the signed-in account)");
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static String graphError(String message, String type, int code) throws JSONException {
		JSONObject error = new JSONObject();
		error.put("message", message);
		error.put("type", type);
		error.put("code", code);
		return new JSONObject().put("error", error).toString();
	}

	private void setSession(String token) {
		mAccessToken = token;
		mLastAccessUpdate = System.currentTimeMillis();
		mAccessExpires = mLastAccessUpdate + TOKEN_LIFETIME;
	}

	private Bundle sessionValues() {
		Bundle values = new Bundle();
		values.putString(TOKEN, mAccessToken);
		values.putString(EXPIRES, String.valueOf((mAccessExpires-System.currentTimeMillis())/1000L));
		return values;
	}

	private static boolean isFacebookAppInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo(FACEBOOK_APP, 0);
			return true;
		} catch(PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
