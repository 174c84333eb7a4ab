package us.dorvobex.cc.ui.fb;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;

import us.dorvobex.cc.SyteRio;

/**
 * The "sign in with Facebook" button of the login screen. init gives it the activity, the Facebook
 * session and the permissions to ask for; a click signs in through Facebook and reports the end to
 * SessionEvents (onLoginSuccess or onLoginError).
 */
public class FBLoginButton extends Button implements View.OnClickListener {

	private Activity mActivity;
	private Facebook mFb;
	private String[] mPermissions;

	public FBLoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Safe to call again: the last activity, session and permissions given are used. */
	public void init(Activity activity, Facebook fb, String[] permissions) {
		mActivity = activity;
		mFb = fb;
		mPermissions = permissions;
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Log.d(SyteRio.tag, "FBLoginButton.onClick() authorizing with Facebook");
		mFb.authorize(mActivity, mPermissions, new LoginDialogListener());
	}

	private final class LoginDialogListener implements Facebook.DialogListener {

		@Override
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
		}

		@Override
		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}
	}
}
