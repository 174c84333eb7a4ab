/*
 * Opens the web registration page that creates an account from a Facebook login. It passes the id,
 * first and last name, email, city and state from the intent extras as query fields on an https
 * URL on the preferences' web host, and sends address, address2 and zip empty. The URL and web
 * view client choice are set before initUI runs.
 */
package us.dorvobex.trs.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.trs.os.CTSPreferences;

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
		
		// Field values are URL encoded, so spaces or '&' in them stay in their own field; the
		// profile goes over https.
		setUrl("https://"+prefs.webHost()+"/Register/Default.aspx?device=android-mobile&FBLogin=create&fbid="+Uri.encode(fbID)+"&firstName="+Uri.encode(first)+"&lastName="+Uri.encode(last)+"&emailAddress="+Uri.encode(email)+"&address=&address2=&city="+Uri.encode(city)+"&state="+Uri.encode(st)+"&zip=");
		
		setUsePurpleWebViewClient(true);
		initUI();
    }
}
