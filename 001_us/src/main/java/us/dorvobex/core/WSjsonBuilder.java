/*
 * Builds JSON request bodies by joining strings: one profile body, used for both sign-up and
 * profile update, and two lookup bodies, keyed by FBID or USERID. Every value goes through
 * escapeJson before it is placed between quotes. Null profile fields are sent as "", except userid
 * and dob.
 */
package us.dorvobex.core;

import org.json.JSONObject;

public class WSjsonBuilder {

	/**
	 * Sign-up sends exactly the body that buildUpdateProfileJson produces.
	 */
	public static StringBuffer buildUserSignUpJson(UserProfileBean userProfile) {
		return buildUpdateProfileJson(userProfile); // they're the
													// same
													// currently
	}

	public static StringBuffer buildUpdateProfileJson(UserProfileBean userProfile) {

		StringBuffer sb = new StringBuffer();

		sb.append("{\"userid\":\"");
		// userid has no null check. escapeJson takes an Object, so String.valueOf turns a null
		// userid into the text "null".
		sb.append(escapeJson(userProfile.getUserid()));

		sb.append("\",\"firstName\":\"");
		String fn = (userProfile.getFirstName() == null) ? "" : userProfile
				.getFirstName();
		sb.append(escapeJson(fn));

		sb.append("\",");

		sb.append("\"lastName\":\"");
		String ln = (userProfile.getLastName() == null) ? "" : userProfile
				.getLastName();
		sb.append(escapeJson(ln));

		sb.append("\",");
		sb.append("\"emailAddress\":\"");
		String mail = (userProfile.getEmailAddress() == null) ? ""
				: userProfile.getEmailAddress();
		sb.append(escapeJson(mail));

		sb.append("\",");
		sb.append("\"password\":\"");
		String passwd = (userProfile.getPassword() == null) ? "" : userProfile
				.getPassword();
		sb.append(escapeJson(passwd));

		sb.append("\",");
		sb.append("\"address\":\"");
		String address = (userProfile.getAddress() == null) ? "" : userProfile
				.getAddress();
		sb.append(escapeJson(address));

		sb.append("\",");
		sb.append("\"address2\":\"");
		String address2 = (userProfile.getAddress2() == null) ? ""
				: userProfile.getAddress2();
		sb.append(escapeJson(address2));

		sb.append("\",");
		sb.append("\"city\":\"");
		String city = (userProfile.getCity() == null) ? "" : userProfile
				.getCity();
		sb.append(escapeJson(city));

		sb.append("\",");
		sb.append("\"state\":\"");
		String state = (userProfile.getState() == null) ? "" : userProfile
				.getState();
		sb.append(escapeJson(state));

		sb.append("\",");
		sb.append("\"zip\":\"");
		String zip = (userProfile.getZip() == null) ? "" : userProfile.getZip();
		sb.append(escapeJson(zip));

		sb.append("\",");
		

		// When dob is null its key is left out entirely rather than sent as "". Its trailing comma
		// keeps the next key separated either way.
		if (userProfile.getDateOfBirth() != null) {
			sb.append("\"dob\":\"");
			sb.append(escapeJson(userProfile.getDateOfBirth()));
			sb.append("\",");
		}

		sb.append("\"assistednumber\":\"");
		sb.append(escapeJson((userProfile.getAssistednumber() == null) ? "" : userProfile
				.getAssistednumber()));
		sb.append("\",");

		sb.append("\"fbID\":\"");
		sb.append(escapeJson((userProfile.getFbID() == null) ? "" : userProfile.getFbID()));
		// fbID is always the last key, so this closes the object with no trailing comma.
		sb.append("\"}");
		return sb;
	}

	public static StringBuffer buildUserLookupByFbIdJson(String str) {

		StringBuffer sb = new StringBuffer();

		sb.append("{\"type\":\"");
		sb.append("FBID");

		sb.append("\",\"data\":\"");
		sb.append(escapeJson(str));

		// The from and result values are fixed for both lookup bodies.
		sb.append("\",\"from\":\"ANDROID\",\"result\":\"PROFILE\"}");

		return sb;

	}

	public static StringBuffer buildUserLookupByUserid(String str) {
		StringBuffer sb = new StringBuffer();

		sb.append("{\"type\":\"");
		sb.append("USERID");

		sb.append("\",\"data\":\"");
		sb.append(escapeJson(str));

		sb.append("\",\"from\":\"ANDROID\",\"result\":\"PROFILE\"}");

		return sb;
	}

	// Escapes a value for use inside a JSON string literal
	private static String escapeJson(Object value) {
		// JSONObject.quote escapes quotes, backslashes and control characters and wraps the result
		// in quotes, and the substring then strips those outer quotes. For example, a"b becomes
		// "a\"b", which is returned as a\"b.
		String quoted = JSONObject.quote(String.valueOf(value));
		return quoted.substring(1, quoted.length() - 1);
	}

}
