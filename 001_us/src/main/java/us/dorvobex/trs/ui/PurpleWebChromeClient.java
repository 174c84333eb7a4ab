package us.dorvobex.trs.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class PurpleWebChromeClient extends WebChromeClient {
	Activity controllingActivity;
	private final static String DEFAULT_412_ERR_MSSG = "There was a problem with the identity verification service. Please contact Customer Care at 800-555-0100.";

	public PurpleWebChromeClient( Activity activity ) {
		super();
		controllingActivity = activity;
	}
	
	protected void onSaveInstanceState(Bundle outState)
	{
		Log.d("SyteRio", "MyWebChromeClient.onSaveInstanceState() in MyWebChromeClient onSaveInstanceState()");
	}
	
	protected void onRestoreInstanceState()
	{
		Log.d("SyteRio", "MyWebChromeClient.onRestoreInstanceState() in MyWebChromeClient onRestoreInstanceState");
	}

    /**
     * This method is not an override of WebChromeClient, so the WebView calls it only if other
     * code calls it directly.
     */
    public boolean shouldOverrideUrlLoading(WebView view, String url)   
    {
        view.loadUrl(url);   
        return false;
    }
    
    /**
     *  Log to messages what this webView is doing for debugging
     */
	@Override
	public boolean onConsoleMessage(ConsoleMessage cm) {
		Log.d("SyteRio", "MyWebChromeClient.onConsoleMessage()"+cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
		// Returning true marks the console message as handled here.
		return true;
	}
    
    /**
     * Confirms the dialog and finishes the activity with the message as result code.
     */
     @Override
     public boolean onJsConfirm(WebView view, String url, String message, JsResult result)   
     {   
    	Log.d("SyteRio", "MyWebChromeClient.onJsConfirm()"+message);
    	result.confirm();
    	// The confirm text becomes the activity result code, and the page then closes.
    	this.controllingActivity.setResult(confirmedNumber(message));
    	this.controllingActivity.finish();
    	return true;   
     }

     /**
      * The number that a confirm text holds; a text that is no number gives 0, which asks for
      * nothing.
      */
     static int confirmedNumber(String message) {
    	try {
    		return Integer.parseInt(message);
    	} catch (NumberFormatException notANumber) {
    		return 0;
    	}
     }
   }
