package us.dorvobex.cc.ui.fb;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import us.dorvobex.cc.SyteRio;

/**
 * Tells the screens that listen how a Facebook sign-in ended: FBLoginButton reports here and every
 * AuthListener added is called, on the UI thread.
 */
public class SessionEvents {

	private static final List<AuthListener> mAuthListeners = new ArrayList<AuthListener>();

	public interface AuthListener {
		/** The Facebook sign-in succeeded and the session is valid. */
		void onAuthSucceed();

		/** The Facebook sign-in failed; error says why. */
		void onAuthFail(String error);
	}

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void removeAuthListener(AuthListener listener) {
		mAuthListeners.remove(listener);
	}

	public static void onLoginSuccess() {
		Log.d(SyteRio.tag, "SessionEvents.onLoginSuccess() listeners="+mAuthListeners.size());
		for (AuthListener listener : new ArrayList<AuthListener>(mAuthListeners)) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		Log.d(SyteRio.tag, "SessionEvents.onLoginError() error="+error+" listeners="+mAuthListeners.size());
		for (AuthListener listener : new ArrayList<AuthListener>(mAuthListeners)) {
			listener.onAuthFail(error);
		}
	}
}
