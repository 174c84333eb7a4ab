/*
 * Opens the web registration page in the inherited web view, building its URL from the scheme and
 * host in the application's preferences with a device=android-mobile query, then calls initUI.
 */
package us.dorvobex.trs.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.trs.os.CTSPreferences;

public class WebViewHandleSignUp extends WebViewActivity {
	private CTSPreferences prefs;
    protected FrameLayout webViewPlaceholder;
    protected WebView webView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SyteRio cc = (SyteRio)getApplicationContext();
		prefs = cc.prefs(this);
       
		setUrl(prefs.protocol()+"://"+prefs.webHost()+"/Register/Default.aspx?device=android-mobile");
		
		initUI();
    }
}
