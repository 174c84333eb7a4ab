package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook Android SDK's Util: only parseJson, which reads a Graph API answer.
 */
public final class Util {

	private Util() {
	}

	/**
	 * Parses a Graph API answer; an answer carrying an "error" object is thrown as a FacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		JSONObject json = new JSONObject(response);
		if(json.has("error")) {
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.optString("type")+": "+error.optString("message"));
		}
		return json;
	}
}
