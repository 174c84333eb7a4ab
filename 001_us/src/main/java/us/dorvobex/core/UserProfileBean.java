package us.dorvobex.core;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's profile as the web service returns it: the first object of the "UserProfiles"
 * array. The key names are the ones WSjsonBuilder sends back for sign-up and profile update, plus
 * the account state (active, qualified), ezlink, the IVR number, the message for the user and the
 * devices assigned to the user (each with its "DeviceID").
 */
public class UserProfileBean {

	static final String USERID = "userid";
	static final String FIRST_NAME = "firstName";
	static final String LAST_NAME = "lastName";
	static final String EMAIL = "emailAddress";
	static final String PASSWORD = "password";
	static final String ADDRESS = "address";
	static final String ADDRESS2 = "address2";
	static final String CITY = "city";
	static final String STATE = "state";
	static final String ZIP = "zip";
	static final String DOB = "dob";
	static final String ASSISTED_NUMBER = "assistednumber";
	static final String FBID = "fbID";
	static final String ACTIVE = "active";
	static final String QUALIFIED = "qualified";
	static final String EZLINK = "ezlink";
	static final String IVR_NUMBER = "ivrnumber";
	static final String USER_MESSAGE = "usermessage";
	static final String DEVICES = "devices";
	static final String DEVICE_ID = "DeviceID";

	private boolean loaded = false;

	private String userid;
	private String firstName;
	private String lastName;
	private String emailAddress;
	private String password;
	private String address;
	private String address2;
	private String city;
	private String state;
	private String zip;
	private String dateOfBirth;
	private String assistednumber;
	private String fbID;
	private String active;
	private String qualified;
	private boolean ezlink;
	private String ivrNumber;
	private String userMessage;
	private ArrayList<String> devices = new ArrayList<String>();

	/**
	 * An empty profile: isNull() until filled.
	 */
	public UserProfileBean() {
	}

	/**
	 * Reads the text of the "UserProfiles" array; null, "[]" or text that is not such an array
	 * leaves the profile empty.
	 */
	public UserProfileBean(String userProfiles) {
		if (userProfiles == null) {
			return;
		}
		try {
			JSONArray arr = new JSONArray(userProfiles);
			if (arr.length() == 0) {
				return;
			}
			JSONObject p = arr.getJSONObject(0);

			userid = text(p, USERID, "");
			firstName = text(p, FIRST_NAME, "");
			lastName = text(p, LAST_NAME, "");
			emailAddress = text(p, EMAIL, "");
			password = text(p, PASSWORD, "");
			address = text(p, ADDRESS, "");
			address2 = text(p, ADDRESS2, "");
			city = text(p, CITY, "");
			state = text(p, STATE, "");
			zip = text(p, ZIP, "");
			dateOfBirth = text(p, DOB, null);	// absent stays null, WSjsonBuilder then leaves it out
			assistednumber = text(p, ASSISTED_NUMBER, "");
			fbID = text(p, FBID, "");
			active = text(p, ACTIVE, "");
			qualified = text(p, QUALIFIED, "");
			String ez = text(p, EZLINK, "0");
			ezlink = ez.equals("1") || ez.equalsIgnoreCase("true");
			ivrNumber = text(p, IVR_NUMBER, "");
			userMessage = text(p, USER_MESSAGE, "");

			JSONArray devs = p.optJSONArray(DEVICES);
			if (devs != null) {
				for (int i = 0; i < devs.length(); i++) {
					JSONObject d = devs.optJSONObject(i);
					if (d != null && !d.isNull(DEVICE_ID)) {
						devices.add(d.optString(DEVICE_ID));
					}
				}
			}
			loaded = true;
		} catch (JSONException e) {
			Log.e("SyteRio", "UserProfileBean() could not read profile text=" + userProfiles + " exception=" + e);
		}
	}

	// a missing key or a JSON null gives the fallback
	private static String text(JSONObject o, String key, String fallback) {
		if (!o.has(key) || o.isNull(key)) {
			return fallback;
		}
		return o.optString(key);
	}

	/**
	 * True when no profile was read, or it names no user.
	 */
	public boolean isNull() {
		return !loaded || userid == null || userid.length() == 0;
	}

	/**
	 * True when the device id is one of the devices assigned to this user.
	 */
	public boolean containsDevice(String deviceId) {
		if (deviceId == null || deviceId.length() == 0) {
			return false;
		}
		return devices.contains(deviceId);
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public String getPassword() {
		return password;
	}

	public String getAddress() {
		return address;
	}

	public String getAddress2() {
		return address2;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public String getAssistednumber() {
		return assistednumber;
	}

	public String getFbID() {
		return fbID;
	}

	/**
	 * "true" or "false" as the service sends it.
	 */
	public String getActive() {
		return active;
	}

	/**
	 * "true" or "false" as the service sends it.
	 */
	public String getQualified() {
		return qualified;
	}

	public boolean isEzlink() {
		return ezlink;
	}

	public String getIvrNumber() {
		return ivrNumber;
	}

	public String getUserMessage() {
		return userMessage;
	}
}
