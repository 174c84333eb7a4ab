package us.dorvobex.core;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Calls the web service at a base URL such as "https://host/": GETs with the parameters in the
 * query and PUTs with a JSON body. Replies go to the loopj handler, on the thread that built it.
 */
public class WebService {

	private static final String JSON_CONTENT_TYPE = "application/json";

	// one client for every call, loopj keeps its own thread pool
	private static AsyncHttpClient client = new AsyncHttpClient();

	private String baseUrl;

	public WebService(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * GET of base + path with params as the query string.
	 */
	public void webGet2(String path, Hashtable<String, String> params, JsonHttpResponseHandler handler) {
		String url = makeUrl(path);
		Log.d("SyteRio", "WebService.webGet2() GET url=" + url);
		client.get(url, new RequestParams(params), handler);
	}

	/**
	 * PUT of base + path with the JSON object as the request body.
	 */
	public void webPut2(Context context, String path, JSONObject json, JsonHttpResponseHandler handler) throws UnsupportedEncodingException {
		String url = makeUrl(path);
		StringEntity entity = new StringEntity(json.toString(), "UTF-8");
		Log.d("SyteRio", "WebService.webPut2() PUT url=" + url);
		client.put(context, url, entity, JSON_CONTENT_TYPE, handler);
	}

	// base and path joined with exactly one slash
	private String makeUrl(String path) {
		String base = baseUrl;
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		String p = path;
		while (p.startsWith("/")) {
			p = p.substring(1);
		}
		return base + "/" + p;
	}
}
