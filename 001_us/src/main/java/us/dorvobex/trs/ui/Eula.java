/*
 * Puts a license dialog, whose text comes from the EULA asset, in front of an activity. show
 * compares the stored app version with the installed one and clears acceptance when they differ,
 * so each update asks again. Without acceptance it shows a non-cancelable dialog and returns
 * false. The activity then goes on only through onEulaAgreedTo after Accept, and Refuse finishes
 * it. When acceptance is already stored it calls onContinue at once and returns true.
 */
package us.dorvobex.trs.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.cc.R;
import us.dorvobex.core.Utils;
import us.dorvobex.trs.os.CTSPreferences;

class Eula {
	private static final String ASSET_EULA = "EULA";

	interface OnEulaAgreedTo {
		void onEulaAgreedTo();
		void onContinue();
	}

	static boolean show( final Activity activity ) {
		boolean forceContinue = false;
		final SyteRio cc = (SyteRio)activity.getApplicationContext();
		final CTSPreferences prefs = cc.prefs(activity.getBaseContext());
		
		String currentVersion = Utils.getAppVersion(activity);  
		if (!prefs.appVersion().equals(currentVersion)) {
			prefs.acceptedEULA(false); //force reset on app update
		} 
		if ( !prefs.acceptedEULA()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.eula_title);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Acceptance and the current version are stored together and written with
					// setPrefs, so the next show with the same version skips the dialog.
					prefs.acceptedEULA(true);
					prefs.appVersion(Utils.getAppVersion(activity));
					prefs.setPrefs(activity);
					if ( activity instanceof OnEulaAgreedTo) {
						((OnEulaAgreedTo) activity).onEulaAgreedTo();
					}
				}
			});
			builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					refuse(activity);
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// A cancel, should one reach the dialog, is handled the same as a refusal.
					refuse(activity);
				}
			});
			builder.setMessage(readEula(activity));
			builder.create().show();
		}else{
			forceContinue = true;
			if ( activity instanceof OnEulaAgreedTo) {
				((OnEulaAgreedTo) activity).onContinue();
			}
		}
		return forceContinue;
	}

	private static void refuse(Activity activity) {
		activity.finish();
	}

	private static CharSequence readEula(Activity activity) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open(ASSET_EULA)));
			String line;
			StringBuilder buffer = new StringBuilder();
			// A newline is appended after every line, so the text always ends with one.
			while ((line = in.readLine()) != null) {
				buffer.append(line).append('\n');
			}
			return buffer;
		} catch (IOException e) {
			SyteRio.getInstance().logExceptionToAA(e, "IOException Eula.readEula()");
			// On a read failure the error is logged and the dialog shows an empty message instead
			// of failing.
			return "";
		} finally {
			// in is still null when the asset failed to open, and closeStream skips null.
			closeStream(in);
		}
	}

	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				SyteRio.getInstance().logExceptionToAA(e, "IOException Eula.closeStream()");
			}
		}
	}
}
