/*
 * WebView client that loads each requested URL into the same view itself and returns false from
 * shouldOverrideUrlLoading.
 */
package us.dorvobex.trs.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

	public class PurpleWebViewClient extends WebViewClient {

	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url)   
	        {
	            view.loadUrl(url);   
	            return false;
	        }
	    }
