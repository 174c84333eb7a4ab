/*
 * Opens the account web site in a WebView, logged in with an encrypted user id, and waits for the
 * page to report a user id through a JavaScript confirm() dialog. When a non-zero id comes back,
 * the chrome client fetches that user's profile with a GET call. The shared response handler
 * routes the JSON reply to processWebServiceResponse, which stores the assisted number as the
 * incoming call number and closes the screen. Web service failures and unexpected reply shapes
 * instead show a dialog whose OK button closes the screen.
 */
package us.dorvobex.trs.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.net.URLEncoder;
import java.util.Hashtable;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.cc.R;
import us.dorvobex.core.Alert;
import us.dorvobex.core.Encryptor;
import us.dorvobex.core.UserProfileBean;
import us.dorvobex.core.WebService;
import us.dorvobex.core.WebServiceUtil;
import us.dorvobex.trs.os.CTSPreferences;

public class WebViewRecordNumber extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private CTSPreferences prefs;
	/**
	 * One handler serves every profile request; its caller and parent activity are set just before
	 * each call in onJsConfirm, so they describe the latest request.
	 */
	public WebViewRecordNumberJsonHttpResponseHandler webViewRecordNumberResponseHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created before the page loads, because the page's confirm() can reach onJsConfirm, which
		// uses this handler, as soon as it runs.
		webViewRecordNumberResponseHandler = new WebViewRecordNumberJsonHttpResponseHandler();
		
		setContentView(R.layout.webviewrecordnumber);
		
		SyteRio cc = (SyteRio) getApplicationContext();
		// These prefs supply the user id and web host for the login URL built below.
		prefs = cc.prefs(WebViewRecordNumber.this);

		WebView webView = (WebView) this.findViewById(R.id.webView1);
		WebSettings webSettings = webView.getSettings();
		// Saved passwords and form data are off and the cache is bypassed, so each visit loads the
		// login page from the network and keeps no typed data.
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		// JavaScript must be on, since the page hands back the chosen id through confirm().
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		// This client intercepts the page's confirm() calls, which is the only route by which the
		// selected id reaches the app.
		MyPurpleWebChromeClient mPWCC = new MyPurpleWebChromeClient(WebViewRecordNumber.this);
		webView.setWebChromeClient(mPWCC);

		PurpleWebViewClient mWVC = new PurpleWebViewClient();
		webView.setWebViewClient(mWVC);

		try {
			// The encrypted id is URL-encoded so that characters reserved in a query string
			// survive as the k parameter.
			Encryptor e = new Encryptor("ENCRYPTION_KEY_PLACEHOLDER", "IV_PLACEHOLDER");
			String encryptedUserIdUrlEncoded = URLEncoder.encode(e.encrypt(prefs.ID()), "utf-8");
			// ReturnUrl decodes to ~/Account/Default.aspx?device=android-mobile, the page the site
			// is asked to open after login.
			String urlStr = "https://" + prefs.webHost() + "/Login/?k=" + encryptedUserIdUrlEncoded + "&device=android-mobile&ReturnUrl=~%2FAccount%2FDefault.aspx%3Fdevice%3Dandroid-mobile";
			Log.d("SyteRio", "WebViewRecordNumber.onCreate() loading login page on host=" + prefs.webHost());
			webView.loadUrl(urlStr);
			webView.requestFocus();
		} catch (Exception ex) {
			// On failure nothing is loaded, so the WebView stays empty while the popup is shown;
			// the activity is not finished here.
			SyteRio.getInstance().logExceptionToAA(ex, "Exception WebViewRecordNumber.onCreate()");
			Log.e("SyteRio", "WebViewRecordNumber.onCreate() encrypting userid had Exception=" + ex);
			Alert.displaySignUpPopup(this, "Unable to...", "access your account. Please try again or contact Customer Care!");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override 
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	// callback for failure in web service call
	public void processWebServiceError(String caller) {

		// The caller name selects the service-specific text appended to the fixed message, and
		// pressing OK also finishes this activity.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Problem retrieving changed or updated user data.");
		builder.setMessage("Inbound calling may not be available if assisted number has not been set up.  " + SyteRio.getInstance().getWebServiceErrorMessage(caller));
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						WebViewRecordNumber.this.finish();
					}
		});

		final AlertDialog displayPopup = builder.create();
		displayPopup.show();
	}	
	
	/**
	 * Handles a reply whose body parsed as a JSON object. Only the GET_USER_PROFILE caller is
	 * recognised, so any other caller leaves the screen open with nothing done. Success also needs
	 * the return code inside the JSON to be 200. For example, HTTP 200 with a body code of 404
	 * still ends in the error dialog.
	 */
	public void processWebServiceResponse(Activity parentActivity, String caller, JSONObject response) {
		UserProfileBean tmpUPB = new UserProfileBean();

		SyteRio cc = (SyteRio) getApplicationContext();
		CTSPreferences mUserPref = cc.prefs(parentActivity);

		String jsonStr = response.toString();
		Log.d("SyteRio", "WebViewRecordNumber.processWebServiceResponse() START caller=" + caller);
		WebServiceUtil wsu = new WebServiceUtil(jsonStr);

		// look for caller
		if (caller.equalsIgnoreCase(SyteRio.getInstance().GET_USER_PROFILE)) {
			if(wsu.getWsReturnCode()!=HttpStatus.SC_OK) {
				Log.e("SyteRio", "WebViewRecordNumber.processWebServiceResponse() web service login message=" + wsu.getErrorMessage() + " web service return code=" + wsu.getWsReturnCode());
				processWebServiceError(SyteRio.getInstance().GET_USER_PROFILE);
			} else {
				tmpUPB = new UserProfileBean(wsu.getUserProfileString());
				// The number is set first, then setPrefs runs, and only then does finish close the
				// screen.
				mUserPref.setIncomingCallNumber(tmpUPB.getAssistednumber());
				mUserPref.setPrefs(getBaseContext());
				finish();
			}
		}
	}

	/**
	 * Treats the text of the page's confirm() as the user id whose profile is to be fetched.
	 */
	final class MyPurpleWebChromeClient extends PurpleWebChromeClient {

		public MyPurpleWebChromeClient(Activity activity) {
			super(activity);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {			
			Hashtable parms = new Hashtable();
			SyteRio cc = (SyteRio) getApplicationContext();
			CTSPreferences mUserPref = cc.prefs(this.controllingActivity);
			
			Log.d("SyteRio.MyWebChromeClient.onJsConfirm", message);
			// Confirming at once answers the page's confirm() with true without showing any
			// dialog; returning true below tells the WebView this client handled it.
			result.confirm();
			
			// the page reports the chosen user id, or 0 (or a text that is no number) when there
			// is nothing to fetch
			if (confirmedNumber(message) == 0){
				finish();
			} else {
				WebService webService = new WebService(mUserPref.protocol() + "://" + mUserPref.webServer() + "/" );
				// The dialog text is passed on unchanged. For example, a message of "1234" sends
				// UserId=1234.
				parms.put("UserId", message);
				// Both values must be set before webGet2, because the handler's callbacks read
				// them to route the reply and to pick the error text.
				webViewRecordNumberResponseHandler.setCaller(SyteRio.getInstance().GET_USER_PROFILE);
				webViewRecordNumberResponseHandler.setParentActivity(this.controllingActivity);
				Log.d("SyteRio", "MyWebChromeClient.onJsConfirm calling " + SyteRio.getInstance().GET_USER_PROFILE + " parms=" + parms);
				webService.webGet2(SyteRio.getInstance().GET_USER_PROFILE, parms, webViewRecordNumberResponseHandler);
			}
			return true;			
		}
	}
	
	
	/**
	 * Only a successful reply that parses as a JSON object goes on to processWebServiceResponse. A
	 * plain-string or JSON-array success, and every failure, lead to the error dialog, with the
	 * stored caller choosing its message.
	 */
	class WebViewRecordNumberJsonHttpResponseHandler extends JsonHttpResponseHandler {
		private String caller;
		private Activity parentActivity = null;
		
		
		public WebViewRecordNumberJsonHttpResponseHandler() {
		}

		public void setCaller(String callr) {
			caller = callr;
		}

		public void setParentActivity(Activity a) {
			parentActivity = a;
		}

		public String getCaller() {
			return caller;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			// A 2xx reply that is not JSON is handled like a failure.
			Log.e("SyteRio", "WebViewRecordNumber.onSuccess() PWS returned an undocumented response statusCode=" + statusCode + " response is String=" + responseString);
			processWebServiceError(caller);
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			Log.d("SyteRio", "WebViewRecordNumber.onSuccess() processing following response statusCode=" + statusCode + " response is JSONObject=" + response);
			processWebServiceResponse(parentActivity, caller, response);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			Log.e("SyteRio", "WebViewRecordNumber.onSuccess() PWS returned an undocumented response statusCode=" + statusCode + " response is JSONArray=" + response);
			processWebServiceError(caller);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			Log.e("SyteRio", "WebViewRecordNumber.onFailure() PWS had a failure, will display generic message, error details: statusCode=" + statusCode + " throwable=" + SyteRio.getInstance().dumpStackTraceToString(throwable) + " errorResponse is JSONObject=" + errorResponse);
			processWebServiceError(caller);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
			Log.e("SyteRio", "WebViewRecordNumber.onFailure() PWS had a failure, will display generic message, error details: statusCode=" + statusCode + " throwable=" + SyteRio.getInstance().dumpStackTraceToString(throwable) + " errorResponse is JSONArray=" + errorResponse);
			processWebServiceError(caller);
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			Log.e("SyteRio", "WebViewRecordNumber.onFailure() PWS had a failure, will display generic message, error details: statusCode=" + statusCode + " throwable=" + SyteRio.getInstance().dumpStackTraceToString(throwable) + " response is String=" + responseString);
			String notJSON = "{\"ResultCode\":\"" + statusCode + "\", \"ResultMessage\":\"" + responseString + "\"}";
			processWebServiceError(caller);
		}
	}
	
}	// public class WebViewRecordNumber extends Activity implements OnSharedPreferenceChangeListener {
