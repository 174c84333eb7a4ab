/*
 * Holds the app's settings in memory: preference key names, default values, host sets for each
 * server environment, and fields read and written through overloaded accessors (no argument reads,
 * one argument writes). The constructor fills in the defaults. environment(env) then replaces
 * host, web server, web host and protocol together for the chosen environment. phoneNumber(String)
 * drops one leading "1". Previously signed-in users are kept as one comma-joined string.
 * sharedPrefsFile only names a file; nothing in this class reads or writes storage.
 */
package us.dorvobex.core;

import android.graphics.Color;

import com.syterio.transport.CCEnvironment;

/**
 * App preferences
 */
public class UserPreferences {

	/**
	 * DEFAULT_GATEWAY and DEFAULT_WEB_HOST hold the same values as PRDGATEWAY and PRDWEBHOST.
	 * DEFAULT_WEB_SERVER does not match PRDSRVR, so environment(LIVE) changes the web server of a
	 * new instance but not its gateway or web host.
	 */
	public final static String DEFAULT_GATEWAY = "css.prod.relayco.example";
	public final static String DEFAULT_WEB_SERVER = "ws.relayco.example";
	public final static String DEFAULT_WEB_HOST = "www.relayco.example";

public final static String DEFAULT_IVR_NUMBER = "";
		
	public final static int DEFAULT_PORT = 10036;
	
	public final static String PREF_SERVER = "serveraddress";
	public final static String PREF_WEB_SERVER = "webserver";
	public final static String PREF_WEB_HOST = "webhost";

	public final static String PREF_PORT = "serverport";

	public final static String PREF_IVR_NUMBER = "ivrNumber";
	
	public final static String PREF_INCOMING_CALL_NUMBER = "incomingCallNumber";

	public final static String sharedPrefsFile = "us.dorvobex.cts_preferences";

	public final static String PREF_PROTOCOL = "protocol";

	private static String PROTOCOL = "https";
	private static String SECURE_PROTOCOL = "https";
	/**
	 * Static fields initialise in textual order, so SECURE_PROTOCOL already holds "https" when
	 * this line copies it.
	 */
	public final static String DEFAULT_PROTOCOL = UserPreferences.SECURE_PROTOCOL;
	
	public final static String PREF_ID = "userid";
	public final static String PREF_TEXTSIZE = "textsize";
	public final static String PREF_BGCOLOR = "backgroundcolor";
	public final static String PREF_DIALER = "interceptdialer";
	public final static String PREF_ENV = "env";
	public final static String PREF_PROMPTDIALER = "promptdialer";
	/**
	 * PREF_NODIALER is also used as a value: the constructor stores it as the default dialer
	 * option.
	 */
	public final static String PREF_NODIALER = "nodialer";
	public final static String PREF_CC = "dodialer";

	public final static String PREF_VIBONREC = "vibonrec";
	public final static String PREF_APPVERSION = "appversion";
	public final static String PREF_EULA = "eula";
	public final static String PREF_CBNUMBER = "cbnumber";

	public final static String PREF_EZLINK = "ezLink";
	
	public final static String PREF_PUSH_TOKEN = "regID";
	public final static String PREF_PREV_USERS = "previousUsers";
	public final static String PREF_SAVE_CAPTIONS = "saveSettings";

	
	public static int BASE_TEXT_SIZE = 8;

	public static int DEFAULT_TEXT_SIZE = 16;
	public static int DEFAULT_BG_COLOR = Color.WHITE;

	/**
	 * 30 * 1000 = 30000. There is no setter, so connectTimeout() returns this for every instance.
	 */
	private final static int DEFAULT_CONNECT_TIME = 30 * 1000;

	/**
	 * These per-environment hosts are instance fields, read only by environment(CCEnvironment).
	 */
	private String DEVSRVR = "websvc.dev.vendorhost.example";
	private String DEVWEBHOST = "www.dev.relayco.example";
	private String DEVGATEWAY = "css.dev.relayco.example";
	
	private String TSTSRVR = "websvc.test.vendorhost.example";
	private String TSTWEBHOST = "www.test.relayco.example";
	private String TSTGATEWAY = "css.test.relayco.example";

	private String PRDSRVR = "websvc.prod.vendorhost.example";
	private String PRDWEBHOST = "www.relayco.example";
	private String PRDGATEWAY = "css.prod.relayco.example";

	private String STGSRVR = "websvc.staging.vendorhost.example";
	private String STGWEBHOST = "www.staging.relayco.example";
	private String STGGATEWAY = "css.staging.relayco.example";
	

	
	

	private int ezLink;
	private int port;
	private String host;
	private String webServer;
	private String webHost;
	

	private String protocol;

	private String myNumber;
	private String incomingCallNumber = "";
	
	private String ivrNumber = "";
	
	
	private String mID;
	private float mTextSize;
	private int mBGColor;

	private int mDefaultConnectTime;
	private String mDialerOption;
	private boolean mVibrate;

	private String appVersion;

	private boolean acceptedEULA;

	private String previousUsers = "";

	private CCEnvironment env;

	private boolean saveCaptions = false;

	private String mPushToken;
	private String mDeviceID;
	/**
	 * Written only together with the push token, through pushToken(String, boolean) or its own
	 * setter.
	 */
	private boolean refreshOnServer;

	/**
	 * Fields not set here keep Java or field defaults: env stays null, so environment() returns
	 * null until environment(env) is called; ezLink is 0, appVersion is null, and previousUsers,
	 * incomingCallNumber and ivrNumber are "".
	 */
	public UserPreferences() {
		host(DEFAULT_GATEWAY);
		port(DEFAULT_PORT);
		mDefaultConnectTime = DEFAULT_CONNECT_TIME;
		deviceID("");
		pushToken("", false);
		ID("");
		phoneNumber("");
		vibrate(false);
		textSize(DEFAULT_TEXT_SIZE);
		bgColor(DEFAULT_BG_COLOR);
		dialerOption(UserPreferences.PREF_NODIALER);
		acceptedEULA(false);
		webServer(UserPreferences.DEFAULT_WEB_SERVER);
		webHost(UserPreferences.DEFAULT_WEB_HOST);
		protocol(UserPreferences.DEFAULT_PROTOCOL);
		setSaveCaptions(false);
	}

	public boolean getSaveCaptions() {
		return saveCaptions;
	}

	public void setSaveCaptions(boolean saveCaptions) {
		this.saveCaptions = saveCaptions;
	}

	public String getPreviousUsers() {
		return previousUsers;
	}

	public void setPreviousUsers(String previousUsers) {
		this.previousUsers = previousUsers;
	}

	/**
	 * Matches whole entries of the comma-joined list, so "12" does not match a stored "123".
	 */
	public boolean hasUserSignedInBefore(String uID) {
		// With previousUsers empty, the wrapped text is ",," and so an empty uID counts as signed
		// in.
		return ("," + previousUsers + ",").contains("," + uID + ",");

	}

	public void appendToPreviousUsers(String user) {
		// Starting from "", appending "a" gives ",a". The leading comma does no harm because
		// hasUserSignedInBefore wraps the list in commas. The same user is appended again if
		// already present.
		previousUsers += "," + user;

	}

	public String protocol() {
		return protocol;
	}

	public void protocol(String protocol) {
		this.protocol = protocol;
	}

	public String webServer() {
		return webServer;
	}

	public void webServer(String webServer) {
		this.webServer = webServer;
	}
	
	public String webHost() {
		return webHost;
	}

	public void webHost(String webHost) {
		this.webHost = webHost;
	}

	public String deviceID() {
		return mDeviceID;
	}

	public void deviceID(String sVal) {
		mDeviceID = sVal;
	}

	public String host() {
		return host;
	}

	public void host(String nhost) {
		host = nhost;
	}

	public int port() {
		return port;
	}

	public void port(int sport) {
		port = sport;
	}

	public int connectTimeout() {
		return mDefaultConnectTime;
	}

	/**
	 * The constructor calls this with "" and false, so refreshOnServer starts false.
	 */
	public void pushToken(String token, boolean refreshOnServer) {
		mPushToken = token;
		setRefreshOnServer(refreshOnServer);
	}

	public String pushToken() {
		return mPushToken;
	}

	public String phoneNumber() {
		return myNumber;
	}

	public void phoneNumber(String sVal) {
		// Only one leading "1" is removed: "15550102000" becomes "5550102000", and "11" becomes
		// "1". A null argument stores "".
		if(sVal != null)
			myNumber = sVal.startsWith("1") ? sVal.substring(1) : sVal;
		else
			myNumber = "";
	}

	public String ID() {
		return mID;
	}

	public void ID(String sVal) {
		mID = sVal;
	}

	public void textSize(float sVal) {
		mTextSize = sVal;
	}

	public float textSize() {
		return mTextSize;
	}

	public void bgColor(int sVal) {
		mBGColor = sVal;
	}

	public int bgColor() {
		return mBGColor;
	}

	public void vibrate(boolean v) {
		mVibrate = v;
	}

	public boolean vibrate() {
		return mVibrate;
	}

	public void dialerOption(String v) {
		mDialerOption = v;
	}

	public String dialerOption() {
		return mDialerOption;
	}

	public void appVersion(String appVersion) {
		this.appVersion = appVersion;

	}

	public String appVersion() {
		return appVersion;
	}

	public void acceptedEULA(boolean acceptedEULA) {
		this.acceptedEULA = acceptedEULA;

	}

	public boolean acceptedEULA() {
		return acceptedEULA;
	}

	public void ezLink(int ezLink) {
		this.ezLink = ezLink;
	}

	public int ezLink() {
		return ezLink;
	}
	
	public CCEnvironment environment() {
		return env;
	}
	
	/**
	 * A null env throws NullPointerException at the switch. Each case sets its own gateway and
	 * web hosts.
	 */
	public void environment(CCEnvironment env) {
		this.env = env;
		
		switch (env) {
		case LIVE:			
			host(PRDGATEWAY);
			webServer(PRDSRVR);
			webHost(PRDWEBHOST);
			protocol(SECURE_PROTOCOL);
			break;
		case STAGING:
			host(STGGATEWAY);
			webServer(STGSRVR);
			webHost(STGWEBHOST);
			protocol(SECURE_PROTOCOL);
			break;
		case TEST:
			host(TSTGATEWAY);
			webServer(TSTSRVR);
			webHost(TSTWEBHOST);
			protocol(SECURE_PROTOCOL);
			break;
		case DEV:
			host(DEVGATEWAY);
			webServer(DEVSRVR);
			webHost(DEVWEBHOST);
			protocol(SECURE_PROTOCOL);
			break;
		// Any other CCEnvironment constant still updates env, but keeps the current host, web
		// server, web host and protocol.
		default:
			break;
		}
	}

	
	public String getIncomingCallNumber() {
		return incomingCallNumber;
	}
	
	public void setIncomingCallNumber(String incomingCallNumber) {
		this.incomingCallNumber = incomingCallNumber;
	}

	public String getIvrNumber() {
		return ivrNumber;
	}
	
	public void setIvrNumber(String ivrNumber) {
		this.ivrNumber = ivrNumber;
	}
	
	/**
	 * Ends in "?", so query parameters can be appended directly.
	 */
	public static final String DEFAULT_AWS_USER = "https://aws.prod.vendorhost.example/AWS/services/User/assign?";
	public boolean refreshOnServer() {
	
		return refreshOnServer;
	}
	
	public void setRefreshOnServer(boolean refresh) {
		this.refreshOnServer = refresh;
		
	}

}
