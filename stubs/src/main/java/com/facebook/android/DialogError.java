package com.facebook.android;

/**
 * Stand-in for the Facebook Android SDK's DialogError: why a sign-in through
 * Facebook.authorize() could not be done (given to Facebook.DialogListener.onError).
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
