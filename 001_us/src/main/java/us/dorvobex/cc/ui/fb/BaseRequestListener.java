package us.dorvobex.cc.ui.fb;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;

import java.io.FileNotFoundException;
import java.io.IOException;

import us.dorvobex.cc.SyteRio;

/**
 * Base of the Facebook request listeners: a failed request is logged, so a subclass only
 * writes onComplete. Called on the request's thread, not the UI thread.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	@Override
	public void onIOException(IOException e, Object state) {
		SyteRio.getInstance().logExceptionToAA(e, "IOException BaseRequestListener.onIOException()");
		Log.e(SyteRio.tag, "BaseRequestListener Facebook request failed: "+e.getMessage());
	}

	@Override
	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		SyteRio.getInstance().logExceptionToAA(e, "FileNotFoundException BaseRequestListener.onFileNotFoundException()");
		Log.e(SyteRio.tag, "BaseRequestListener Facebook resource not found: "+e.getMessage());
	}
}
