/*
 * Loads the user's settings from a private SharedPreferences file into the setters inherited from
 * UserPreferences, and writes the in-memory values back to the same file. The constructor does all
 * the reading at once through getPrefs, with a default for every missing key. The device ID and,
 * if none is stored, the phone number come from the telephony service. setPrefs saves everything
 * in one commit. The listener methods use the settings handle set during construction, so they see
 * every commit, including those from setPrefs.
 */
package us.dorvobex.trs.os;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.syterio.transport.CCEnvironment;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.core.UserPreferences;
import us.dorvobex.core.Utils;
import us.dorvobex.core.XLog;

public class CTSPreferences extends UserPreferences {
/**
 * Handle to the preferences file, shared by loading, saving and listener registration; assigned in
 * getPrefs, so it is set once the constructor returns.
 */
SharedPreferences settings;

public CTSPreferences(Context ctx){
	getPrefs(ctx);
}

private void getPrefs(Context ctx) {
	settings = ctx.getSharedPreferences("us.dorvobex.cts_preferences",Context.MODE_PRIVATE);	
	setPreviousUsers(settings.getString("previousUsers", ""));
	
	phoneNumber(settings.getString("cbnumber", ""));
	
	// Reading the device ID can throw, for example when the telephony permission is missing. Any
	// exception is logged and loading goes on, leaving the device ID unset.
	try {
		TelephonyManager telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
 		if (telephonyManager.getDeviceId() != null) deviceID(telephonyManager.getDeviceId());
		// A stored callback number always wins; the line number reported by the phone is used only
		// when the stored value is empty.
		if (phoneNumber().length() == 0) phoneNumber(telephonyManager.getLine1Number());
	}
	catch (Exception ex) {
		SyteRio.getInstance().logExceptionToAA(ex,"Exception CTSPreferences.getPrefs()");
		XLog.error("SyteRio FATAL: Could not retrieve device ID");
	}

	
	
	host(settings.getString("serveraddress", "css.prod.example"));
	port(settings.getInt("serverport",DEFAULT_PORT));
	ID(settings.getString("userid", ""));
	ezLink(settings.getInt("ezLink",-1));
	setIncomingCallNumber(settings.getString("incomingCallNumber", ""));
	setIvrNumber(settings.getString("ivrNumber", ""));
	
	try {
		// A stored value is always used when present. When the key is absent, the default follows
		// whether caption saving is enabled: true if enabled, false otherwise.
		if (SyteRio.getInstance().isCaptionSaveEnabled()) { 
			setSaveCaptions(settings.getBoolean("saveSettings",true));
		} else {
			setSaveCaptions(settings.getBoolean("saveSettings",false));
		}
	} catch (Exception ex) { 
		SyteRio.getInstance().logExceptionToAA(ex,"Exception setting save captions CTSPreferences.getPrefs()");
	}
	
	// Each remaining read has its own try, so one bad value only skips that setting. For example,
	// a key stored with a different type makes the typed getter throw ClassCastException.
	try {
	 	textSize(settings.getFloat("textsize",DEFAULT_TEXT_SIZE));
	} catch (Exception ex) { 
		SyteRio.getInstance().logExceptionToAA(ex,"Exception 2 CTSPreferences.getPrefs()");
	}
	
	try {
	 	vibrate(settings.getBoolean("vibonrec",false));
	} catch (Exception ex) {
		SyteRio.getInstance().logExceptionToAA(ex,"Exception 3 CTSPreferences.getPrefs()");
	}

	try {
	 	bgColor(settings.getInt("backgroundcolor", DEFAULT_BG_COLOR));
	} catch (Exception ex) {
		SyteRio.getInstance().logExceptionToAA(ex,"Exception 4 CTSPreferences.getPrefs()");
	}

	try {
	 	dialerOption(settings.getString("interceptdialer", "nodialer"));
	} catch (Exception ex) {
		SyteRio.getInstance().logExceptionToAA(ex,"Exception 5 CTSPreferences.getPrefs()");
	}
	
	try {
		String s = settings.getString("regID", "");
 		pushToken(s,false);
	} catch (Exception ex) {
	 	SyteRio.getInstance().logExceptionToAA(ex,"Exception 6 CTSPreferences.getPrefs()");
	}
	
	try {
		// With no stored value, the running app version is the default, so the first save records
		// the current version.
		appVersion(settings.getString("appversion",Utils.getAppVersion(ctx)));
	} catch (Exception ex) {
		SyteRio.getInstance().logExceptionToAA(ex,"Exception 7 CTSPreferences.getPrefs()");	
	}	
	
	try {
		acceptedEULA(settings.getBoolean("eula", false));
	} catch (Exception ex) {
		SyteRio.getInstance().logExceptionToAA(ex,"Exception 8 CTSPreferences.getPrefs()");	
	}
	
	try {
		// valueOf throws IllegalArgumentException for a stored name that is not a constant; the
		// exception is caught and the environment keeps whatever value it had before.
		environment(CCEnvironment.valueOf(settings.getString("env", "LIVE")));
	} catch (Exception ex) {
		SyteRio.getInstance().logExceptionToAA(ex,"Exception 9 CTSPreferences.getPrefs()");	
	}

} 

/**
 * Writes every field, including web values that getPrefs never reads back, in one commit.
 */
public void setPrefs(Context ctx){
	// Uses the same file name as getPrefs, so values written here are read back by the next
	// CTSPreferences constructed.
	settings = ctx.getSharedPreferences("us.dorvobex.cts_preferences",Context.MODE_PRIVATE);	
	    
	SharedPreferences.Editor editor = settings.edit();
	
	editor.putString("userid", ID());
	editor.putString("serveraddress", host());
	editor.putInt("serverport", port());
	editor.putBoolean("vibonrec", vibrate());
	editor.putInt("backgroundcolor", bgColor());
	editor.putFloat("textsize", textSize());
	editor.putString("cbnumber", phoneNumber());
	editor.putString("interceptdialer", dialerOption());
	editor.putString("regID", pushToken());
	editor.putString("appversion", appVersion());
	editor.putBoolean("eula", acceptedEULA());
	// Stored as text so getPrefs can turn it back into the enum with valueOf.
	editor.putString("env", environment().toString());
	editor.putInt("ezLink", ezLink());
	editor.putString("webserver", webServer());
	editor.putString("protocol", protocol());
	editor.putString("webhost", webHost());
	editor.putString("incomingCallNumber", getIncomingCallNumber());
	editor.putString("ivrNumber", getIvrNumber());
	editor.putString("previousUsers", getPreviousUsers());
	// The caption-save flag is kept under the key "saveSettings", which is the key getPrefs reads
	// it from.
	editor.putBoolean("saveSettings", getSaveCaptions());
	
        // commit writes synchronously and reports success as a boolean; a failed write is only
        // traced and does not throw.
        boolean bSuccess = editor.commit();
        XLog.trace("CTSPreferences:setPrefs(): "+ bSuccess);
	 
}

/**
 * Listeners are attached to the same preferences object, so they are notified of any committed
 * change to these keys.
 */
public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
	settings.registerOnSharedPreferenceChangeListener(listener);
}

public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
	settings.unregisterOnSharedPreferenceChangeListener(listener);
}
   
}
