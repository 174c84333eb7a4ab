/*
 * Returns the installed app's version as versionName + "." + versionCode, so name "2.3" and code
 * 41 give "2.3.41". If the package lookup throws, the exception is logged and "" is returned.
 */
package us.dorvobex.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import us.dorvobex.cc.SyteRio;

public class Utils {

	public static String getAppVersion(Context context) {
		String sVersion = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pInfo = pm.getPackageInfo("us.dorvobex.cc",
					PackageManager.GET_META_DATA);

			sVersion = pInfo.versionName + "." + pInfo.versionCode;

		} catch (Exception e) {
			SyteRio.getInstance().logExceptionToAA(e, "Exception Utils.getAppVersion()");
		}

		return sVersion;
	}
}
