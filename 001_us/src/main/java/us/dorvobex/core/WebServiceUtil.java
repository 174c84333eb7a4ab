/*
 * Parses one web-service JSON reply in its constructor and exposes the results: a return code, a
 * message, the raw UserProfiles text and the first profile's address suggestions. A ResultCode of
 * "Ok", in any case, maps to 200. Any other ResultCode, or none, leaves the code at 0. For any
 * code other than 200, the message gets " [code]" appended, or is replaced with a generic text if
 * it is empty. A null reply gives "No response from login server. [0]". A parse failure sets -1
 * and "An error occurred" with no suffix.
 */
package us.dorvobex.core;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.dorvobex.cc.SyteRio;

public class WebServiceUtil {
	final static String USER_PROFILES = "UserProfiles";
	final static String ADDRESS_SUGG = "addressSuggestions";
	final static String RESULT_CODE = "ResultCode";
	final static String RESULT_MSSG = "ResultMessage";
	String userProfileString;
	int wsReturnCode;
	String errorMessage;
	String addressSuggestion;

	public WebServiceUtil(String jsonResponse) {

		try {
			if (jsonResponse == null) 
			{
				wsReturnCode = 0;
				errorMessage = "No response from login server.";
			} 
			else 
			{

				JSONObject jObj = new JSONObject(jsonResponse);
				// Without a ResultCode key, wsReturnCode keeps its default of 0, which the switch
				// below treats as an error.
				if (jObj.has(RESULT_CODE)) 
				{
					if (jObj.getString(RESULT_CODE)
							.equalsIgnoreCase("Ok")) 
					{
						wsReturnCode = HttpStatus.SC_OK;
					} else 
					{
						wsReturnCode = 0;
					}
				}
				
				if (jObj.has(RESULT_MSSG)) 
				{
					errorMessage = jObj.getString(RESULT_MSSG);
				}

				if (jObj.has(USER_PROFILES)) 
				{
					userProfileString = jObj.getString(USER_PROFILES);

					// On Android's org.json, getString returns an array's JSON text, so an empty
					// list arrives as "[]". Only the first profile is examined.
					if (!userProfileString.equals("[]")) 
					{
						JSONArray arr = new JSONArray(userProfileString);
						JSONObject jObj2 = arr.getJSONObject(0);
						if (jObj2.has(ADDRESS_SUGG)) 
						{
							// throws unless the suggestions are an array; an empty one is kept too
							jObj2.getJSONArray(ADDRESS_SUGG);
							// Holds the suggestions as JSON array text, for example ["1 Main St"],
							// not a parsed list.
							addressSuggestion = jObj2
									.getString(ADDRESS_SUGG);
						}
					}

				}
			}

			
			switch (wsReturnCode) {
			case HttpStatus.SC_OK:
				break;
			default:
				// A message starting with a space is treated as empty. For example, ResultCode
				// "Fail" with message "Bad user" gives "Bad user [0]", while a message of " x"
				// gives "An unknown error has occurred.  [0]".
				if (errorMessage == null 
						|| errorMessage.equals("") 
						|| errorMessage.startsWith(" ")) 
				{
					errorMessage = "An unknown error has occurred.  ["
							+ wsReturnCode + "]";
				} else 
				{
					errorMessage = errorMessage + " [" + wsReturnCode + "]";
				}
				break;
			}

		} catch (JSONException jex) {
			// An exception skips the switch above, so this message gets no code suffix.
			SyteRio.getInstance().logExceptionToAA(jex, "JSONException WebServiceUtil.constr()");
			wsReturnCode = -1;
			errorMessage = "An error occurred";
		}

	}

	public String getUserProfileString() {
		return userProfileString;
	}

	public void setUserProfileString(String userProfileString) {
		this.userProfileString = userProfileString;
	}

	public int getWsReturnCode() {
		return wsReturnCode;
	}

	public void setWsReturnCode(int wsReturnCode) {
		this.wsReturnCode = wsReturnCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getAddressSuggestion() {
		return addressSuggestion;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("WebServiceUtil [userProfileString=")
				.append(userProfileString).append(", wsReturnCode=")
				.append(wsReturnCode).append(", errorMessage=")
				.append(errorMessage).append(", addressSuggestion=")
				.append(addressSuggestion).append("]");
		return builder.toString();
	}

}
