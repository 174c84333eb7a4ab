package us.dorvobex.trs.ui;

import android.content.Intent;
import android.os.Bundle;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.trs.os.CTSPreferences;

/**
 * Opens the web registration form pre-filled with profile fields passed from the Facebook login.
 */
public class WebViewHandleFacebook extends WebViewActivity {
	private CTSPreferences prefs;	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        String fbID = intent.getStringExtra("fbid");
        String first = intent.getStringExtra("firstName");
        String last = intent.getStringExtra("lastName");
        String email = intent.getStringExtra("emailAddress");
        String city = intent.getStringExtra("city");
        String st = intent.getStringExtra("state");
        SyteRio cc = (SyteRio)getApplicationContext();
		prefs = cc.prefs(this);
		
		// Field values are concatenated into the query without URL encoding, so spaces or '&' in
		// them change the query; the scheme is always plain http.
		setUrl("http://"+prefs.webHost()+"/Register/Default.aspx?device=android-mobile&FBLogin=create&fbid="+fbID+"&firstName="+first+"&lastName="+last+"&emailAddress="+email+"&address=&address2=&city="+city+"&state="+st+"&zip=");
		
		// Must be set before initUI, which builds the web view from these settings.
		setUsePurpleWebViewClient(true);
		initUI();
    }
}
