package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for Google Play services' GcmListenerService: the service that a push is delivered to.
 * Each start intent is a received push, as the push service delivers it: its extras hold the
 * sender under "from" and the message's data (e.g. "message"). The sender and the rest of the
 * extras are handed to onMessageReceived, then the start is done.
 */
public abstract class GcmListenerService extends Service {

	static final String TAG = "GcmListenerService";

	/** Called with each received push; data holds the message's key/value pairs. */
	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
			String from = data.getString("from");
			data.remove("from");
			Log.d(TAG, "GcmListenerService.onStartCommand() push from="+from+" keys="+data.keySet());
			onMessageReceived(from, data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
