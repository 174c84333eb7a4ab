package us.dorvobex.trs.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import us.dorvobex.cc.R;

/**
 * Base of the screens that show one web page. A subclass sets the URL and the options, then calls
 * initUI, which builds the WebView (JavaScript on, PurpleWebChromeClient so the page's confirm
 * becomes the activity result) and loads the URL. With the splash screen on, the splash covers the
 * page until it has loaded.
 */
public class WebViewActivity extends Activity {

	private String url;
	private boolean usePurpleWebViewClient = false;
	private boolean runSplashScreen = true;

	private WebView webView;
	private View splashView;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setUsePurpleWebViewClient(boolean usePurpleWebViewClient) {
		this.usePurpleWebViewClient = usePurpleWebViewClient;
	}

	public void setRunSplashScreen(boolean runSplashScreen) {
		this.runSplashScreen = runSplashScreen;
	}

	public void initUI() {
		Log.d("SyteRio", "WebViewActivity.initUI() url=" + url + " usePurpleWebViewClient=" + usePurpleWebViewClient + " runSplashScreen=" + runSplashScreen);

		webView = new WebView(this);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.setWebChromeClient(new PurpleWebChromeClient(this) {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// page loaded, take the splash away
				if (newProgress >= 100 && splashView != null) {
					Log.d("SyteRio", "WebViewActivity.onProgressChanged() page loaded, removing splash screen");
					splashView.setVisibility(View.GONE);
				}
			}
		});

		if (usePurpleWebViewClient) {
			webView.setWebViewClient(new PurpleWebViewClient());
		}

		if (runSplashScreen) {
			FrameLayout frame = new FrameLayout(this);
			frame.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			splashView = getLayoutInflater().inflate(R.layout.iprelaysplash, frame, false);
			frame.addView(splashView);
			setContentView(frame);
		} else {
			setContentView(webView);
		}

		webView.loadUrl(url);
		webView.requestFocus();
	}
}
