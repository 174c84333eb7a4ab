/*
 * Static wrappers that send messages to the Android log at verbose, debug and error level, always
 * with an empty tag.
 */
package us.dorvobex.core;

import android.util.Log;

public class XLog {

	/*
	 * Wrappers for Android logging.
	 */
	public static void trace(String string) {
		Log.v("", string);
	}

	public static void debug(String string) {
		Log.d("", string);
	}

	public static void error(String string) {
		Log.e("", string);
	}

}
