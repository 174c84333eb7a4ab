/*
 * Application object for the process: the constructor publishes a static singleton and fills a
 * table of per-endpoint error texts. onCreate installs a crash handler that clears the inbound
 * call notification and then chains to the previous default handler, detects phone capability, and
 * starts GCM registration when Play Services is available. The rest holds shared state (lazy
 * preferences, call-active flags, the number handler and tab host) plus phone-number matching,
 * free-space, version and stack-trace helpers.
 */
package us.dorvobex.cc;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TabHost;

import com.amazon.insights.AmazonInsights;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import us.dorvobex.trs.os.CTSPreferences;

public class SyteRio extends Application {

	static final String TAG = "SyteRio";
	public static String tag = "SyteRio";
	public static boolean captionSaveEnabled;
	/**
	 * Shared id for the inbound call notification; MyGcmListenerService posts under it and the
	 * crash handler cancels by it.
	 */
	public static int INBOUND_CALL_NOTIFICATION = 42;
	public static final String C2DM_ACCOUNT="pushaccount@mail.example";
	private Handler handler;
 	private TabHost tabhost;
 	/**
 	 * Set in the constructor, so getInstance returns null only before the Application object
 	 * exists.
 	 */
 	private static SyteRio theOne; // the singleton instance
 	private CTSPreferences m_prefs = null;
	public static String LOGIN="/CaptionUser/Login";
	private static String LOGIN_ERROR_TITLE="Login";
	private static String LOGIN_MESSAGE="Could not sign in.  Please try again.  If this problem continues, please call Customer Care";
	public static String GET_USER_PROFILE="/CaptionUser/GetUserProfile";
	private static String GET_USER_PROFILE_ERROR_TITLE="Could not retrieve user information.";
	private static String GET_USER_PROFILE_MESSAGE="If this problem continues, please call Customer Care";
	public static String ASSIGN="/CaptionDevice/Assign";
	private static String ASSIGN_ERROR_TITLE="Incoming Call Setup...";
	private static String ASSIGN_ERROR_MESSAGE="had a problem.  Inbound calling may be unreliable.  Please contact Customer Care if this continues.";
	public static String UPDATE = "/CaptionDevice/Update";
	private static String UPDATE_ERROR_TITLE="Incoming Call Setup...";
	private static String UPDATE_ERROR_MESSAGE="had a problem.  Inbound calling may be unreliable.  Please contact Customer Care if this continues.";
	public static String UNASSIGN = "/CaptionDevice/UnAssign";
	private static String UNASSIGN_ERROR_TITLE="Problem Unregistering...";
	private static String UNASSIGN_ERROR_MESSAGE="for Captioned Incoming Calls.  Please contact Customer Care";
	/**
	 * Static and keyed by endpoint path; each value is {title, message}, indexed 0 and 1 by the
	 * two getters.
	 */
	private static HashMap<String, String[]> webServiceErrorData = new HashMap<String, String[]>();

	/**
	 * The two flags move together through setInCall; setCallOver sets only mIsCallOver, leaving
	 * mIsCallActive unchanged.
	 */
	private boolean mIsCallActive = false;
	private boolean mIsCallOver = true;

	/**
	 * Catch uncaught exceptions and cleanup the Inbound Call Notification that has
	 * to be cancelled so user does not have to manually cancel the notification.
	 */
	private Thread.UncaughtExceptionHandler androidDefaultUEH;

	private Thread.UncaughtExceptionHandler unCaughtExceptionHandler =  new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Log.d(TAG, "SyteRio.UncaughtExceptionHandler ex="+ex);
	    	NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    	nMgr.cancel(INBOUND_CALL_NOTIFICATION);
            // Delegating keeps the platform's normal crash behaviour after the notification is
            // cleared; androidDefaultUEH is captured in onCreate before this handler is installed.
            androidDefaultUEH.uncaughtException(thread, ex);
        }
    };

    /**
     * @return Error title for the web service passed in
     */
	public String getWebServiceErrorTitle(String ws) {
		// An endpoint not put in the constructor makes get return null and this indexing throw
		// NullPointerException.
		return webServiceErrorData.get(ws)[0];
	}

    /**
     * @return Error message  for the web service passed in
     */
	public String getWebServiceErrorMessage(String ws) {
		return webServiceErrorData.get(ws)[1];
	}

	public boolean isCaptionSaveEnabled() {
		return captionSaveEnabled;
	}

	public void submitAAEvents() {
		// One submittal on its own thread: the manager submits what is recorded, then ends.
		EventSubmittalManager esm = new EventSubmittalManager();
		esm.setNoMoreEventSubmittals();
		esm.start();
	}

	/**
	 * Blocks the calling thread for 60,001 ms; an interrupt ends the wait early without any signal
	 * to the caller.
	 */
	public void sleepForOneMinAndOneMillis() {
		try {
			Log.d(TAG, "SyteRio.sleepForOneMinAndOneMillis()");
        	Thread.sleep(60001L);
		} catch(InterruptedException ie) { }
	}
	
	public SyteRio() {
		super();
		Log.d(tag,"SyteRio constr");
		m_prefs = null;

    	theOne = this;
 		// A static field set here, so every later instance overwrites it with the same result.
 		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) { // Gingerbread (2.3) or later
    		captionSaveEnabled = true;
    	} else {
    		captionSaveEnabled = false;
    	}

		webServiceErrorData.put(LOGIN, new String[]{LOGIN_ERROR_TITLE, LOGIN_MESSAGE});
		webServiceErrorData.put(GET_USER_PROFILE, new String[]{GET_USER_PROFILE_ERROR_TITLE, GET_USER_PROFILE_MESSAGE});
		webServiceErrorData.put(ASSIGN, new String[]{ASSIGN_ERROR_TITLE, ASSIGN_ERROR_MESSAGE});
		webServiceErrorData.put(UPDATE, new String[]{UPDATE_ERROR_TITLE, UPDATE_ERROR_MESSAGE});
		webServiceErrorData.put(UNASSIGN, new String[]{UNASSIGN_ERROR_TITLE, UNASSIGN_ERROR_MESSAGE});

    }

	@Override
	public void onCreate() {
		super.onCreate();

		// Must be read before the next line replaces it, or the crash handler would have nothing
		// to chain to.
		androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(unCaughtExceptionHandler);

    	Log.d(tag,"SyteRio.getInstance is this a phone="+(((TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType()==TelephonyManager.PHONE_TYPE_NONE));
    	// PHONE_TYPE_NONE marks a device without telephony, such as a tablet, which
    	// isRunningOnPhone then reports as false.
    	if(((TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
    		isPhone = false;
    	} else {
    		isPhone = true;
    	}

		// Without Play Services no GCM token is requested, so no pushes reach
		// MyGcmListenerService.
		if (checkPlayServices()) {
			// Start IntentService to register this application with GCM.
			Intent intent = new Intent(this, RegistrationIntentService.class);
			startService(intent);
		} else {
			Log.d(TAG,"SyteRio.onCreate() Failed checkforGCM");
		}
    }

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		if (resultCode != ConnectionResult.SUCCESS) {
			Log.e(TAG, "This device is not supported resultCode="+resultCode);
			return false;
		}
		return true;
	}

	/**
	 * Get the single instance of the ApplicationSyteRio within the current process.
	 **/
	public static SyteRio getInstance() {
		Log.d(tag,"SyteRio.getInstance returning="+theOne);
		return theOne;
	}

	private boolean isPhone;
    public boolean isRunningOnPhone() {
    	return isPhone;
    }

    /**
     * 
     * @param theApplicationPrefs pref file the application will use.
     */
    public void prefs(CTSPreferences theApplicationPrefs) {
    	Log.d(tag,"SyteRio.prefs setting m_prefs="+theApplicationPrefs);
		m_prefs = theApplicationPrefs;
    }

    /**
     * 
     * @return current application prefs
     * If application prefs have not been established,
     * well create a default pref and return it.
     */
    public CTSPreferences prefs(Context c) {    	
    	Log.d(tag,"SyteRio.prefs Context="+c);
    	// Lazily creates preferences from the first context passed; later calls return that same
    	// object whatever context they pass.
    	if(m_prefs==null) {
    		Log.d(tag,"SyteRio.prefs found m_prefs was NULL, creating new CTSPreferences()");
    		m_prefs = new CTSPreferences(c);
    	}    	
    	Log.d(tag,"SyteRio.prefs returning m_prefs="+m_prefs);
    	return m_prefs;
    }
    
    public void setInCall(boolean inCall) {
        Log.d(tag,"SyteRio.setInCall inCall="+inCall);
    	mIsCallActive = inCall;
    	// Starting a call clears mIsCallOver and ending one sets it, so after setInCall the two
    	// flags are opposites.
    	if(inCall) {
    		mIsCallOver = false;
    	} else {
    		mIsCallOver = true;
    	}
    }

    public boolean getInCall() {
        Log.d(tag,"SyteRio.getInCall returning mIsCallActive="+mIsCallActive);
    	return mIsCallActive;
    }
    
    public void setCallOver() {
        Log.d(tag,"SyteRio.setCallOver");
    	mIsCallOver = true;
    }
    
    public boolean getCallOver() {
        Log.d(tag,"SyteRio.getCallOver returning="+mIsCallOver);
    	return mIsCallOver;    	
    }
    
    public void setNumberHandler(Handler b) {
        Log.d(tag,"SyteRio.setNumberHandler Handler="+b);
    	handler = b; 
    }
    
    public void setTab(TabHost b) { 
        Log.d(tag,"SyteRio.setTabHost TabHost="+b);
    	tabhost = b; 
    }
    
    public void setMainTab() {
        Log.d(tag,"SyteRio.setMainTab() setting Tab to Call");
		// Requires setTab to have been called first; with no tab host this throws
		// NullPointerException.
		tabhost.setCurrentTab(0);
    }
    
    public void sendNumber(String n) {
        Log.d(tag,"SyteRio.sendNumber number="+n);
	    Message m = new Message();
	    Bundle data = new Bundle();
	    data.putString( "number",n );
	    m.setData(data);
	    // Requires setNumberHandler first; the number travels under the bundle key "number", then
	    // the call tab is shown.
	    handler.sendMessage(m);
    	setMainTab();
    }

    public CTSPreferences getPrefs() {
        Log.d(tag,"SyteRio.getPrefs() returning m_prefs="+m_prefs);
    	return m_prefs;
    }
        
    public String dumpStackTraceToString(Exception ex) {
    	StringWriter sw = new StringWriter();
    	PrintWriter pw = new PrintWriter(sw);
    	ex.printStackTrace(pw);
    	return sw.toString();
    }

    public String dumpStackTraceToString(Throwable ex) {
    	StringWriter sw = new StringWriter();
    	PrintWriter pw = new PrintWriter(sw);
    	ex.printStackTrace(pw);
    	return sw.toString();
    }
    
    public AmazonInsights getInsightsInstance(){
        // Returns a new AmazonInsights on each call, so callers do not share one instance.
        return new AmazonInsights();
    }

    public void logExceptionToAA(Exception ex, String msg) {
    	StringWriter sw = new StringWriter();
    	PrintWriter pw = new PrintWriter(sw);
    	ex.printStackTrace(pw);
    	// Logs locally at error level only, using msg as the log tag and appending the full stack
    	// trace.
    	Log.e(msg, ex+" "+sw.toString());
    }

	public String normalizePhoneNumber(String number) {
		// Strips every non-digit: "+1 (555) 123-4567" becomes "15551234567".
		return number.replaceAll("[\\D]", "");		
	}
	
    public boolean isPhoneNumberMatch(String n1, String n2) {
		boolean isMatch;
		
		// Empty or null inputs never match. Non-empty inputs with no digits both normalize to ""
		// and compare equal below.
		if(n1==null || n2==null || n1.equals("") || n2.equals("")) {
			isMatch = false;
		} else {
			String norm1 = normalizePhoneNumber(n1);
			String norm2 = normalizePhoneNumber(n2);
			int lenNorm1 = norm1.length();
			int lenNorm2 = norm2.length();
			if(lenNorm1==lenNorm2) {
				isMatch = norm1.equals(norm2);
			} else { 
				// A one-digit length difference is allowed by dropping the longer number's first
				// digit, whatever it is. "+1 555-123-4567" gives 15551234567 against 5551234567
				// and matches, and so would "25551234567".
				if(Math.abs(lenNorm1-lenNorm2)==1) {
					if(lenNorm1>lenNorm2) {
						String norm1without1stChar = norm1.substring(1); 
						if(norm1without1stChar.equals(norm2)) {
							isMatch = true;
						} else {
							isMatch = false;
						}
					} else {
						String norm2without1stChar = norm2.substring(1); 
						if(norm2without1stChar.equals(norm1)) {
							isMatch = true;
						} else {
							isMatch = false;
						}						
					}
				} else {
					isMatch = false;
				}
			}
		}
		return isMatch;
	}
	
	//
	// return false if the usuable space on the devices primary storage is less than 10%
	// return true if the usable space is 10% or higher
	//
	public boolean isThereFreeSpace() {
		boolean retcode = true;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) { // if minimum of GingerBread 2.3
			File sDir = getFilesDir();

			long total = sDir.getTotalSpace();
			long free = sDir.getFreeSpace();
			long usuable = sDir.getUsableSpace();
			Log.d(TAG, "SyteRio.isThereFreeSpace() total="+total+" free="+free+" usuable="+usuable);
			// Integer division: a total of 32,000,000,000 bytes gives a threshold of
			// 3,200,000,000, and usable space below that returns false.
			long tenPercentOfTotalSpace = total/10L;
			if(usuable < tenPercentOfTotalSpace) {
				retcode = false;
			} 
		} else {
				// Below Gingerbread no check is made and the method reports free space as
				// available.
				Log.d(TAG, "SyteRio.isThereFreeSpace() device OS build ["+Build.VERSION.SDK_INT+"] must be minimum ["+Build.VERSION_CODES.GINGERBREAD+"]");
		} 
		return retcode; 
	}
	
	public String getVersionName() {
		// "??" is returned when the package lookup fails; getVersionCode uses the same fallback.
		String version = "??";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch(PackageManager.NameNotFoundException e) {
			getInstance().logExceptionToAA(e,"PackageManager.NameNotFoundException login.getVersionName()");
			Log.e(TAG, "Version name not found in package", e);
		}
		return version;
	}
	
	public String getVersionCode() {
		String versionCode = "??";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = Integer.toString(pi.versionCode);
		} catch(PackageManager.NameNotFoundException e) {
			getInstance().logExceptionToAA(e,"PackageManager.NameNotFoundException login.getVersionCode()");
			Log.e(TAG, "Version code not found in package", e);
		}
		return versionCode;
	}

}
