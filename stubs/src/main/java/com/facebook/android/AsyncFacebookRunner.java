package com.facebook.android;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the Facebook Android SDK's AsyncFacebookRunner: runs a Graph API request of a
 * Facebook session on its own thread and reports the answer to a RequestListener on that thread.
 * The answers come from the Facebook stand-in (no network).
 */
public class AsyncFacebookRunner {

	/** Told the answer of a request; called on the request's thread. */
	public interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
	}

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void request(final String graphPath, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
					String response = fb.request(graphPath);
					Log.d(Facebook.TAG, "AsyncFacebookRunner.request() graphPath="+graphPath+" answered");
					listener.onComplete(response, null);
				} catch(FileNotFoundException e) {
					listener.onFileNotFoundException(e, null);
				} catch(IOException e) {
					listener.onIOException(e, null);
				}
			}
		}.start();
	}
}
