/*
 * Shows the help site in the shared WebViewActivity with no splash screen and with the purple web
 * view client, setting the URL and flags before initUI is called.
 */
package us.dorvobex.trs.ui;

import android.os.Bundle;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.trs.os.CTSPreferences;

public class WebViewShowHelp extends WebViewActivity {

	private CTSPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SyteRio cc = (SyteRio) getApplicationContext();
		prefs = cc.prefs(this);

        	setRunSplashScreen(false);
       	setUrl("http://mobilehelp.vendor.example/");
        	setUsePurpleWebViewClient(true);
        	initUI();
	}
}
