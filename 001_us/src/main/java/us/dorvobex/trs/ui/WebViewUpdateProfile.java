/*
 * Opens the account web site logged in as the user named by the userid extra of the starting
 * intent. It encrypts that id, URL-encodes it into the k parameter of the login URL and hands the
 * URL to the shared WebViewActivity. If building the URL throws, the error is logged and a popup
 * is shown, and initUI is never called.
 */
package us.dorvobex.trs.ui;

import android.os.Bundle;
import android.util.Log;

import java.net.URLEncoder;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.core.Alert;
import us.dorvobex.core.Encryptor;
import us.dorvobex.trs.os.CTSPreferences;

public class WebViewUpdateProfile extends WebViewActivity {

	private CTSPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SyteRio cc = (SyteRio) getApplicationContext();
		prefs = cc.prefs(this);
		
		String userid = getIntent().getStringExtra("userid");
		
		try {
			Encryptor e = new Encryptor("ENCRYPTION_KEY_PLACEHOLDER", "IV_PLACEHOLDER");
			String encryptedUserIdUrlEncoded = URLEncoder.encode(e.encrypt(userid), "utf-8");
			String urlStr = "https://" + prefs.webHost() + "/Login/?k=" + encryptedUserIdUrlEncoded + "&device=android-mobile&ReturnUrl=~%2FAccount%2FDefault.aspx%3Fdevice%3Dandroid-mobile";
			Log.d("SyteRio.SampleRequestListener.onComplete", "loading login page on host=" + prefs.webHost());
			// The splash flag, URL and client choice are all set before initUI, so initUI runs
			// with this login URL.
			setRunSplashScreen(false);
        		setUrl(urlStr);
        		setUsePurpleWebViewClient(true);
        		initUI();
		} catch (Exception ex) {
			SyteRio.getInstance().logExceptionToAA(ex, "Exception WebViewUpdateProfile.onCreate()");
			Log.e("SyteRio", "Settings.onCreate() encrypting userid had Exception=" + ex);
			Alert.displaySignUpPopup(this, "Unable to...", "access your account. Please try again or contact Customer Care!");
		}
	}
}
