package us.dorvobex.trs.ui;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.TabHost;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.cc.R;
import us.dorvobex.cc.ui.CCCallPage;
import us.dorvobex.cc.ui.EasyCaptions;
import us.dorvobex.cc.ui.login;
import us.dorvobex.core.Alert;
import us.dorvobex.core.WebService;
import us.dorvobex.core.WebServiceUtil;
import us.dorvobex.trs.os.CTSPreferences;

public class MainTabs extends ActivityGroup implements Eula.OnEulaAgreedTo 
{
    Resources res;

    CTSPreferences m_prefs;	
	
	
	// JsonHttpResponseHandler for responses from calls to the web server
	public MainTabsJsonHttpResponseHandler mainTabsResponseHandler = new MainTabsJsonHttpResponseHandler();

	// set to true if we are displaying the data voice warning
	public static boolean dataVoiceWarningActive = false;
	
	// set to true if we need to display a push token error message, but cant yet because someone else is using the screen 
	static boolean pushTokenErrorMssgNeeded = false;
	
	boolean restoreGetInCall;
	boolean restoreGetCallOver;

	ActivityGroup ag = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iprelaymaintab);

        Log.d("SyteRio", "MainTabs.onCreate()");

        Configuration currentConfig = getResources().getConfiguration();				
		switch (currentConfig.orientation)
		{
			case Configuration.ORIENTATION_LANDSCAPE :
		        Log.d("SyteRio", "MainTabs.onCreate() currentConfig.orientation==ORIENTATION_LANDSCAPE"); 
				break;
			case Configuration.ORIENTATION_PORTRAIT:
		        Log.d("SyteRio", "MainTabs.onCreate() currentConfig.orientation==ORIENTATION_PORTRAIT"); 
				break;
			default:
		        Log.d("SyteRio", "MainTabs.onCreate() currentConfig.orientation NOT ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT"); 
				break;
		}
		
		SyteRio cc = ((SyteRio)getApplicationContext());
		Log.d("SyteRio", "MainTabs.onCreate() SyteRio.getInCall()=" + cc.getInCall());
		m_prefs = cc.prefs(getBaseContext());		
		
        // if the call was active when the app died, restore the call over and in call settings that possibly got nuked as the process died
		if (restoreSession())
		{
        	Log.d("SyteRio", "MainTabs.onCreate restoreSession() SUCCESSFUL");
        	Log.d("SyteRio", "MainTabs.onCreate restoreSession() setting cc.setInCall(" + this.restoreGetInCall + ")");
			cc.setInCall(this.restoreGetInCall);
			if (this.restoreGetCallOver)
			{
	        	Log.d("SyteRio", "MainTabs.onCreate restoreSession() setting cc.setCallOver(TRUE)");
				cc.setCallOver();	
			}
			else
			{
	        	Log.d("SyteRio", "MainTabs.onCreate restoreSession() leaving cc.getCallOver()=" + cc.getCallOver());	
			}
		}
        else
        {
        	Log.d("SyteRio", "MainTabs.onCreate restoreSession() failed, retaining cc.getInCall()=" + cc.getInCall() + " cc.getCallOver()=" + cc.getCallOver());
        }
		
        Log.d("SyteRio", "MainTabs.onCreate() ID=" + m_prefs.ID() + " ezLink=" +  m_prefs.ezLink()); 


        TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this.getLocalActivityManager());
        // The current tag is captured before clearAllTabs() so the same tab can be reselected once
        // the tabs are rebuilt; on a fresh TabHost it may be null.
        String currentTabTag = tabHost.getCurrentTabTag();
        cc.setTab(tabHost);

        Log.d("SyteRio", "MainTabs.onCreate() currentTabTag()=" + currentTabTag);
        // Selecting a tab before clearing is done ahead of clearAllTabs(); the tabs are then
        // rebuilt from scratch so repeated setup never duplicates them.
        tabHost.setCurrentTab(2);
        tabHost.clearAllTabs();
        
		// ezLink values of -1 and 0 mean the four-tab layout. A value of 1 adds the ezLink tab,
		// and any other value adds no tabs at all, leaving the host empty.
		if (m_prefs.ezLink()!=-1 && m_prefs.ezLink()!=0) 
		{
        	if (m_prefs.ezLink()==1)
        	{
        		Log.d("SyteRio", "MainTabs.onCreate() drawing ez link");
		        res = getResources();

		        // create an intent for launching the call view
		        Intent intent = new Intent().setClass(this, CCCallPage.class);
		        // Initialize a TabSpec for each tab and add it to the TabHost
		        tabHost.addTab(tabHost.newTabSpec("call").setIndicator("Call",res.getDrawable(R.drawable.ic_tab_main)).setContent(intent));

		        intent = new Intent().setClass(this, RecentCalls.class);
		        tabHost.addTab(tabHost.newTabSpec("recent").setIndicator("Recent",res.getDrawable(R.drawable.ic_tab_recent)).setContent(intent));
	
		        intent = new Intent().setClass(this, EasyCaptions.class);
		        tabHost.addTab(tabHost.newTabSpec("ezlink").setIndicator("ezLink",res.getDrawable(R.drawable.ic_tab_ezlink)).setContent(intent));
	
		        intent = new Intent().setClass(this, Contacts.class);
		        tabHost.addTab(tabHost.newTabSpec("contacts").setIndicator("Contacts",res.getDrawable(R.drawable.ic_tab_contacts)).setContent(intent));

		        intent = new Intent().setClass(this, Favorites.class);
		        tabHost.addTab(tabHost.newTabSpec("favorites").setIndicator("Favorites",res.getDrawable(R.drawable.ic_tab_favorites)).setContent(intent));                	
        	}
		}
		else
		{
			Log.d("SyteRio", "MainTabs.onCreate() drawing NON EZ LINK");
	        res = getResources();

	        // create an intent for launching the call view
	        Intent intent = new Intent().setClass(this, CCCallPage.class);
	        // Initialize a TabSpec for each tab and add it to the TabHost
	        tabHost.addTab(tabHost.newTabSpec("call").setIndicator("Call",res.getDrawable(R.drawable.ic_tab_main)).setContent(intent));

	        intent = new Intent().setClass(this, RecentCalls.class);
	        tabHost.addTab(tabHost.newTabSpec("recent").setIndicator("Recent",res.getDrawable(R.drawable.ic_tab_recent)).setContent(intent));

	        intent = new Intent().setClass(this, Contacts.class);
	        tabHost.addTab(tabHost.newTabSpec("contacts").setIndicator("Contacts",res.getDrawable(R.drawable.ic_tab_contacts)).setContent(intent));

	        intent = new Intent().setClass(this, Favorites.class);
	        tabHost.addTab(tabHost.newTabSpec("favorites").setIndicator("Favorites",res.getDrawable(R.drawable.ic_tab_favorites)).setContent(intent));
		}
        
        // If the saved tag names a tab that no longer exists, for example "ezlink" after ezLink
        // was switched off, the host stays on whichever tab is current.
        tabHost.setCurrentTabByTag(currentTabTag);
        
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
			// hides soft keyboard anytime user switches tabs
			public void onTabChanged(String tabId) 
        	{
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(tabHost.getApplicationWindowToken(), 0);								
			}
		});
        
        ag = this;  
        // the EULA is shown once the splash screen returns, see onActivityResult
        startActivityForResult(new Intent().setClass(this, SplashScreen.class),0);
    }	

    // I am (supposedly) not active any more
    @Override
    public void onPause()
    {
        super.onPause();
        Log.d("SyteRio", "MainTabs.onPause() AmazonInsights pauseSession()");
        SyteRio.getInstance().getInsightsInstance().getSessionClient().pauseSession();           
        Log.d("SyteRio", "MainTabs.onPause() SyteRio.submitEvents()");
        SyteRio.getInstance().submitAAEvents();
    }
    
    
    // I am active
    @Override
    public void onResume()
    {
        Log.d("SyteRio", "MainTabs.onResume onResume() START");        

        Configuration currentConfig = getResources().getConfiguration();				

		SyteRio cc = ((SyteRio)getApplicationContext());
		m_prefs = cc.prefs(getBaseContext());

		switch (currentConfig.orientation)
		{
			case Configuration.ORIENTATION_LANDSCAPE :
		        Log.d("SyteRio", "MainTabs.onResume() currentConfig.orientation==ORIENTATION_LANDSCAPE"); 
				break;
			case Configuration.ORIENTATION_PORTRAIT:
		        Log.d("SyteRio", "MainTabs.onResume() currentConfig.orientation==ORIENTATION_PORTRAIT"); 
				break;
			default:
		        Log.d("SyteRio", "MainTabs.onResume() currentConfig.orientation NOT ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT"); 
				break;
		}

		
        super.onResume();
        Log.d("SyteRio", "MainTabs.onResume() AmazonInsights resumeSession()");
        SyteRio.getInstance().getInsightsInstance().getSessionClient().resumeSession();
              
        // The device update is sent only for a logged-in user whose token still needs to be
        // refreshed on the server. The flag is cleared in processWebServiceResponse only after a
        // 200 result code, so a failure retries on the next resume.
        if ((m_prefs.ID() != null) && (!m_prefs.ID().equals("")) && (m_prefs.refreshOnServer()))
        {
            // there is a logged in user AND we need to send them to server
	        Log.d("SyteRio", "MainTabs.onResume() sending push token to server m_prefs.pushToken()=" + m_prefs.pushToken());
	        WebService webService = new WebService(m_prefs.protocol() + "://" + m_prefs.webServer() + "/");
	        
	         // construct JSON parameters
	        JSONObject requestJson = new JSONObject();
	        JSONObject deviceJson = new JSONObject();
	        try
			{
				deviceJson.put("DeviceID", m_prefs.deviceID());
				deviceJson.put("Type", "ANDROID");
				deviceJson.put("PushToken", m_prefs.pushToken());
                deviceJson.put("DeviceState", "<appVersion>" + SyteRio.getInstance().getVersionName() 
                		+ "." + SyteRio.getInstance().getVersionCode() + "</appVersion>");
				// This entity is built and thrown away; it only serves to raise
				// UnsupportedEncodingException, which the catch below reports as a web service
				// error.
				new StringEntity(deviceJson.toString());
				requestJson.put("Device", deviceJson);
				Log.d("SyteRio", "login.deviceUpdate() calling " + SyteRio.UPDATE + " jsonParams=" + requestJson);
				// The caller name must be set before the request is sent, because the shared
				// handler routes every callback by it.
				this.mainTabsResponseHandler.setCaller(SyteRio.UPDATE);					
				webService.webPut2(this, SyteRio.UPDATE, requestJson, this.mainTabsResponseHandler);
	        } 
	        catch (JSONException e)
	        {
	            Log.e("SyteRio", "login.deviceUpdate() /CaptionDevice/Update unable to register for inbound calls due to JSONException " + SyteRio.getInstance().dumpStackTraceToString(e));
	            processWebServiceError(SyteRio.UPDATE);
	        }
	        catch (UnsupportedEncodingException e)
	        {
	            Log.e("SyteRio", "login.deviceUpdate() /CaptionDevice/Update unable to register for inbound calls due to UnsupportedEncodingException " + SyteRio.getInstance().dumpStackTraceToString(e));
	            processWebServiceError(SyteRio.UPDATE);
	        }                
        }
        else if ((m_prefs.ID() != null) && (!m_prefs.ID().equals("")))
        {
        	// m_prefs.refreshOnServer() is false so we have succesfully sent push token to server and need do nothing
        	if (!m_prefs.refreshOnServer())
        	{
		        Log.d("SyteRio", "MainTabs.onResume() m_prefs.refreshOnServer() == false so SKIPPING PUSH TOKEN REG m_prefs.ID()=" + m_prefs.ID() + " m_prefs.refreshOnServer()=" + m_prefs.refreshOnServer());
        	}
        }
        else
        {
	        Log.d("SyteRio", "MainTabs.onResume() no logged in user so SKIPPING PUSH TOKEN REG m_prefs.ID()=" + m_prefs.ID() + " m_prefs.refreshOnServer()=" + m_prefs.refreshOnServer());
        }
        
        // A surviving session file takes priority over the tab rebuild and the EULA checks:
        // onContinue reopens the conversation and the tabs are left as they are.
        if (restoreSessionExists())
        {
        	// the app died for some reason but we need to continue that last session 
			Log.d("SyteRio", "MainTabs.onResume() restoreSessionExists()==TRUE, restoring session via onContinue()");
			onContinue();
        }
        else
        {
            TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
            tabHost.setup(this.getLocalActivityManager());        	
            String currentTabTag = tabHost.getCurrentTabTag();
            // decide whether the EULA has to be shown again
	        if (m_prefs.acceptedEULA()==false)
	        {
		        Log.d("SyteRio", "MainTabs.onResume() acceptedEULA() == false so its first run and i will not interefere");
	        }
	        // ID() is assumed non-null in these checks; a null ID passes the earlier guard only as
	        // the "no logged in user" case and would throw here.
	        if ((m_prefs.acceptedEULA()) && (m_prefs.ID().length() > 0))
	        {
		        Log.d("SyteRio", "MainTabs.onResume() acceptedEULA() == true AND m_prefs.ID().length() > 0 so there is a logged in user and i will not interefere");
	        }
	        if ((m_prefs.acceptedEULA()==true) && (m_prefs.ID().length()==0))
	        {
	        	// no logged in user present
	        	if (SplashScreen.isActive()==false && login.isActive()==false)
	        	{
		        	// we aren't in the process of starting up OR logging in AND there is no logged in user so the logged in user must have moved to background which means 
		        	// they gotta see the EULA again
		        	Log.d("SyteRio", "MainTabs.onResume() acceptedEULA() == true AND m_prefs.ID().length() == 0 SplashScreen.isActive()=" + SplashScreen.isActive() + 
		        			" dataVoiceWarningActive=" + dataVoiceWarningActive + " login.isActive()=" + login.isActive() + " so no logged inuser AND we are NOT logging in so I will show Eula");
		        	Eula.show(this);	            	
	        	}
	        	else
	        	{
	        		// we are in the midst of starting OR logging in and we obviously didnt have a logged in user when we started  because m_prefs.ID().length()==0
		        	Log.d("SyteRio", "MainTabs.onResume() acceptedEULA() == true AND m_prefs.ID().length() == 0 SplashScreen.isActive()=" + SplashScreen.isActive() + 
		        			" dataVoiceWarningActive=" + dataVoiceWarningActive + " login.isActive()=" + login.isActive() + " so we are in process of logging in and i will not interfere");
	        	}
	        }
	
	        Log.d("SyteRio", "MainTabs.onResume() SyteRio.getInCall()=" + cc.getInCall());
	        Log.d("SyteRio", "MainTabs.onResume() ezLink=" + m_prefs.ezLink());
	        Log.d("SyteRio", "MainTabs.onResume() currentTabTag()=" + currentTabTag);        
	        
			// Unlike onCreate, values other than -1, 0 or 1 leave the existing tabs untouched
			// here.
			if (m_prefs.ezLink()==1)
			{
				Log.d("SyteRio", "MainTabs.onResume() drawing ezLink Tabs");
		        res = getResources();
	        	
	            // Switching to tab 0 before clearAllTabs() keeps the host's current index valid
	            // while the tabs are removed.
	            tabHost.setCurrentTab(0);
	            tabHost.clearAllTabs();
	            cc.setTab(tabHost);
		        // create an intent for launching the call view
		        Intent intent = new Intent().setClass(this, CCCallPage.class);
		        // Initialize a TabSpec for each tab and add it to the TabHost
		        tabHost.addTab(tabHost.newTabSpec("call").setIndicator("Call", res.getDrawable(R.drawable.ic_tab_main)).setContent(intent));
	
		        intent = new Intent().setClass(this, RecentCalls.class);
		        tabHost.addTab(tabHost.newTabSpec("recent").setIndicator("Recent", res.getDrawable(R.drawable.ic_tab_recent)).setContent(intent));
	
		        intent = new Intent().setClass(this, EasyCaptions.class);
		        tabHost.addTab(tabHost.newTabSpec("ezlink").setIndicator("ezLink", res.getDrawable(R.drawable.ic_tab_ezlink)).setContent(intent));
	
		        intent = new Intent().setClass(this, Contacts.class);
		        tabHost.addTab(tabHost.newTabSpec("contacts").setIndicator("Contacts", res.getDrawable(R.drawable.ic_tab_contacts)).setContent(intent));
	
		        intent = new Intent().setClass(this, Favorites.class);
		        tabHost.addTab(tabHost.newTabSpec("favorites").setIndicator("Favorites", res.getDrawable(R.drawable.ic_tab_favorites)).setContent(intent));
			}
			else if (m_prefs.ezLink()==-1 || m_prefs.ezLink()==0)
			{
	    		Log.d("SyteRio", "MainTabs.onResume() drawing NON ezLink Tabs");
		        res = getResources();
	        	
	            tabHost.setCurrentTab(0);
	            tabHost.clearAllTabs();
	            cc.setTab(tabHost);
		        // create an intent for launching the call view
		        Intent intent = new Intent().setClass(this, CCCallPage.class);
		        // Initialize a TabSpec for each tab and add it to the TabHost
		        tabHost.addTab(tabHost.newTabSpec("call").setIndicator("Call", res.getDrawable(R.drawable.ic_tab_main)).setContent(intent));
	
		        intent = new Intent().setClass(this, RecentCalls.class);
		        tabHost.addTab(tabHost.newTabSpec("recent").setIndicator("Recent", res.getDrawable(R.drawable.ic_tab_recent)).setContent(intent));
	
		        intent = new Intent().setClass(this, Contacts.class);
		        tabHost.addTab(tabHost.newTabSpec("contacts").setIndicator("Contacts", res.getDrawable(R.drawable.ic_tab_contacts)).setContent(intent));
	
		        intent = new Intent().setClass(this, Favorites.class);
		        tabHost.addTab(tabHost.newTabSpec("favorites").setIndicator("Favorites", res.getDrawable(R.drawable.ic_tab_favorites)).setContent(intent));
	    	}
			
	        // put focus on the tab that was previous
	        tabHost.setCurrentTabByTag(currentTabTag);
        }
        Log.d("SyteRio", "MainTabs.onResume() DONE");
	}

    @Override
    public void onConfigurationChanged( Configuration newConfig ) 
    {
        super.onConfigurationChanged( newConfig );
        Log.d("SyteRio", "MainTabs.onConfigurationChanged()");
    }
    
    //EULA
    public void onEulaAgreedTo() 
    {
        Log.d("SyteRio", "MainTabs.onEulaAgreedTo()");
        
		// This stays true while the data warning dialog is open, and onContinue runs only once the
		// user presses OK. Because the dialog cannot be cancelled, OK is the only way out.
		dataVoiceWarningActive = true;
		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);        
		alertbox.setTitle(R.string.data_warning_title);
		alertbox.setMessage(R.string.data_warning);
		alertbox.setCancelable(false); // disables BACK BUTTON!!!! so you are forced to hit OK !!!!
				
        // Set a neutral button and its callback
        alertbox.setNeutralButton("OK",  new DialogInterface.OnClickListener() 
        {
        	public void onClick(DialogInterface dialog, int which) 
        	{
        		dataVoiceWarningActive = false;
        		onContinue();
			}
		});
		// Display the message
        alertbox.show();

    }
    
    /**
     * Shared continuation after the EULA or data warning, and after a session restore in onResume.
     * It shows any deferred push-token error, reapplies the saved session, then either dials a
     * number from a cc: intent, returns to the active call, or opens login when nobody is logged
     * in.
     */
    public void onContinue()
    {
		// display the push token reg error message that had to be deferred earlier
		if (pushTokenErrorMssgNeeded==true)
		{
			Log.d("SyteRio", "MainTabs.onContinue displaying deferred push token reg error message");
			Alert.displayPopup(MainTabs.this, "Problem Registering For Captioned Incoming Calls", "Please contact Customer Care");
			pushTokenErrorMssgNeeded = false;	
		}
		
		Log.d("SyteRio", "MainTabs.onContinue uri="+getIntent().getData());
		Log.d("SyteRio", "MainTabs.onContinue SyteRio.getInCall()="+((SyteRio)getApplicationContext()).getInCall());
		Log.d("SyteRio", "MainTabs.onContinue SyteRio.getCallOver()="+((SyteRio)getApplicationContext()).getCallOver());

		Uri uri = getIntent().getData();

        if (restoreSession())
        {
        	Log.d("SyteRio", "MainTabs.onContinue restoreSession() SUCCESSFUL");
        	Log.d("SyteRio", "MainTabs.onContinue restoreSession() setting cc.setInCall(" + this.restoreGetInCall + ")");
			((SyteRio)getApplicationContext()).setInCall(this.restoreGetInCall);
			if (this.restoreGetCallOver)
			{
	        	Log.d("SyteRio", "MainTabs.onContinue restoreSession() setting cc.setCallOver(TRUE)");
				((SyteRio)getApplicationContext()).setCallOver();	
			}
			else
			{
	        	Log.d("SyteRio", "MainTabs.onContinue restoreSession() leaving cc.getCallOver()=" + ((SyteRio)getApplicationContext()).getCallOver());	
			}
		}
        else
        {
        	Log.d("SyteRio", "MainTabs.onContinue restoreSession() failed, retaining cc.getInCall()=" + ((SyteRio)getApplicationContext()).getInCall() + " cc.getCallOver()=" + ((SyteRio)getApplicationContext()).getCallOver());
        }
			
		// Do we have a number that was supplied in the intent?
		String target = "";
		String specialInst = "";

		// if there is a scheme and it is cc
		if (uri!=null && uri.getScheme().equals("cc")) 
		{
			target = uri.getSchemeSpecificPart().split("\\?")[0];
			specialInst = uri.getQuery();
			Log.d("SyteRio", "MainTabs.onContinue target="+target+" specialInst="+specialInst);
		}
        
		// if we had a number supplied in intent, try to dial it
		if (target.length()!=0)
		{
			Intent i = new Intent();
			i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			i.setClass(MainTabs.this, Conversation.class);
			// The special instructions travel as the fragment; a missing query leaves it out.
			i.setData(Uri.parse("cc:"+target+(specialInst == null ? "" : "#"+specialInst)));
			Log.d("SyteRio", "MainTabs.onContinue startActivity(Conversation) data="+i.getDataString());
			startActivity(i);
        }
		// if no number passed, bring us back to the currently active call
		else
		{
			// With no target, an active call is reopened without data. With no call and a
			// logged-in user, nothing is started.
			if (((SyteRio)getApplicationContext()).getInCall())
			{
				Log.d("SyteRio", "MainTabs.onContinue getInCall()==true, getCallOver()=="+((SyteRio)getApplicationContext()).getCallOver()+" may have to startActivity(Conversation)");
				// doesnt send data in the intent
				Log.d("SyteRio", "MainTabs.onContinue getInCall==true, startActivity(Conversation) no data passed");
				Intent i = new Intent();
		    	i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        i.setClass(MainTabs.this, Conversation.class);
		    	startActivity(i);
			}
	        // there isnt an active call
	        else
	        {
		    	SyteRio cc = ((SyteRio)getApplicationContext());
		    	CTSPreferences prefs = cc.prefs(this);
	        	Log.d("SyteRio", "MainTabs.onContinue inCall!=true prefs.ID().length()=" + prefs.ID().length() + " prefs="+prefs);
	    		if (prefs.ID().length()==0)
	    		{
		    		// if we are here, then we probably launched app to relaunch login tab, got everything turned on, and the user finally
	        		// got to the last screen where they accept the legal stuff and hit continue
	        		Log.d("SyteRio", "MainTabs.onContinue inCall!=true prefs.ID().length()=" + prefs.ID().length() + " prefs="+prefs);
	        		Intent i = new Intent();
		        	i.setClass(MainTabs.this, login.class);
		        	startActivity(i);
	    		}
	        }
		}
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("SyteRio", "MainTabs.onActivityResult()");
		// Confirm terms of use
		Eula.show(this);
	}	
	
    /**
     * True whenever the Conversation session file is present, whether or not it can actually be
     * read; onResume uses this to decide to resume the saved session instead of rebuilding the
     * tabs.
     */
    public boolean restoreSessionExists()
    {
        File convSerFile = getFileStreamPath(Conversation.CONV_SER_FILE);
        if (convSerFile.exists())
        {
        	return true;
        }
        else
        {
        	return false;
        }
    }
    
    
    /**
     * Reads the in-call and call-over flags saved by Conversation into restoreGetInCall and
     * restoreGetCallOver. It returns true only if the file exists, opens and yields at least its
     * first five fields, and returns false on any other path without throwing.
     */
    public boolean restoreSession()
    {
    	boolean restoreSuccessful = false;
    	boolean fileOpened = true;
    	
    	// Create a new Stream
        ObjectInputStream ois = null;

        File convSerFile = getFileStreamPath(Conversation.CONV_SER_FILE);
        
        if (convSerFile.exists())
        {
	        try
	        {
	        	
	        	ois = new ObjectInputStream(openFileInput(Conversation.CONV_SER_FILE));
	        }
	        catch (Exception e)
	        {
	        	// not going to handle this here, let restore process failure handle it 
	        	SyteRio.getInstance().logExceptionToAA(e,"Exception MainTabs.restoreSession open failed");
	        	Log.e("SyteRio.MainTabs.restoreSession()", Conversation.CONV_SER_FILE + " open failed, CANNOT restore, Exception message=" + e.getMessage() + " stack trace=" + dumpStackTraceToString(e));
        		// A failed open leaves ois null, so this flag is what keeps the read and close
        		// blocks below from touching it.
        		fileOpened = false;
	        }
	        
	        if (fileOpened)
	        {
		        try 
		        {
		        	String templateName = (String)ois.readObject();
		        	// The restore file is read positionally: template name, insert time, speed
		        	// answer, phone, speaker flag, then in-call and call-over. The order here has
		        	// to match the order the file was written in, or the casts throw and the
		        	// restore fails.
		        	long templateInsertTime = (Long)ois.readObject();
		        	long speedAnswer = (Long)ois.readObject();
		        	String phone = (String) ois.readObject();
		        	boolean inSpeaker = (Boolean) ois.readObject();
		        	// Success is declared once the first five fields are read, so a file that ends
		        	// before the in-call or call-over values still counts as restored. In that
		        	// case the fields keep whatever they held before, false on a fresh instance.
		        	restoreSuccessful = true; // if we got this far, lets go with it
		        	// This value is kept and applied by the callers through cc.setInCall(),
		        	// whatever the log line below says.
		        	this.restoreGetInCall = (Boolean) ois.readObject();
		        	Log.e("SyteRio.MainTabs.restoreSession()", "throwing away serialized value for ClearCaption.getInCall()");
		        	this.restoreGetCallOver = (Boolean) ois.readObject();
		        }
		        catch (Exception e)
		        {
		        	SyteRio.getInstance().logExceptionToAA(e,"Exception MainTabs.restoreSession");
		        	Log.e("SyteRio.MainTabs.restoreSession()", Conversation.CONV_SER_FILE + " read failed, CANNOT restore, Exception message=" + e.getMessage() + " stack trace=" + dumpStackTraceToString(e));
		        	restoreSuccessful = false;
		        }
	        }
	        
	        if (fileOpened)
        	{
		        try 
		        {
		        	ois.close();
		        }
		        catch (IOException e)
		        {
		        	// A failed close does not undo a good read; the restored values are still used
		        	// and only the log and analytics message change.
		        	if (restoreSuccessful==true)
		        	{
			        	SyteRio.getInstance().logExceptionToAA(e,"MainTabs.restoreSession() close failed BUT read succeeded");
				        Log.w("SyteRio.MainTabs.restoreSession()", Conversation.CONV_SER_FILE + " close failed BUT read succeeded so will try to restore" + e.getMessage() + " stack trace=" + dumpStackTraceToString(e));
		        	}
		        	else
		        	{
			        	SyteRio.getInstance().logExceptionToAA(e,"MainTabs.restoreSession() close failed AND read failed");
				        Log.w("SyteRio.MainTabs.restoreSession()", Conversation.CONV_SER_FILE + " close failed AND read failed so CANNOT restore" + e.getMessage() + " stack trace=" + dumpStackTraceToString(e));
		        	}
		        }
        	}
	        else
	        {
	        	// file failed to open, so skipping close
	        	Log.d("SyteRio.MainTabs.restoreSession()", Conversation.CONV_SER_FILE + " open failed, skipping close restoreSuccessful=" + restoreSuccessful);
	        }
        }
        else
        {
        	// file does not exist
        	 Log.d("SyteRio.MainTabs.restoreSession()", Conversation.CONV_SER_FILE + " does not exist so CANNOT restore");
        	 restoreSuccessful = false;
        }
        
    	return restoreSuccessful;
    }
    
    /**
     * Renders the full stack trace of e as text for the log messages above.
     */
    public String dumpStackTraceToString(Exception e)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }
    
    // just displays popup with generic pws not there error message
	public void processWebServiceError(String caller)
    {
		// display generic error message
		Alert.displayPopup(MainTabs.this, SyteRio.getInstance().getWebServiceErrorTitle(caller), SyteRio.getInstance().getWebServiceErrorMessage(caller));
    }


    // routine to process the web service response from the server for our various calls
    public void processWebServiceResponse(String caller, JSONObject response)
    {
    	// converting JSON response object to string so it can be
    	// fed to the generic web service utility class
    	String jsonStr = response.toString();

    	Log.d("SyteRio", "MainTabs.processWebServiceResponse START caller="+caller);
    	WebServiceUtil wsu = new WebServiceUtil(jsonStr);

    	// response to the push token device update
		if (caller.equalsIgnoreCase(SyteRio.UPDATE))
		{
			// Any code other than 200 marks the error as pending. It is shown right away only if
			// neither the splash screen nor login is active; otherwise onContinue shows it later.
			if (wsu.getWsReturnCode()!=HttpStatus.SC_OK)
        	{
        		// flag the message as pending until it can be displayed
        		pushTokenErrorMssgNeeded = true;
        		
        		// note that we DO NOT nuke the prefs values, we have to pick up where we left off
        		Log.e("SyteRio", "MainTabs.onResume() web service login message=" + wsu.getErrorMessage() + " web service return code=" + wsu.getWsReturnCode());

                Log.d("SyteRio", "MainTabs.onResume() past login.isActive()="+login.isActive());
                
                // We are gonna process as an error ONLY if we arent on the Splash Screen or on the login tab.
        		if (SplashScreen.isActive()==false && login.isActive()==false)
        		{
        			// if we are in this case, someone else is NOT using the screen so we need to display the message
                    Log.d("SyteRio", "MainTabs.onResume() display push token reg error message");
                   	processWebServiceError(caller);
            		// The flag is cleared once the popup is up, so onContinue does not show it a
            		// second time.
            		pushTokenErrorMssgNeeded = false;
        		}
        		else
        		{
        			// if we are in this case, someone else is using the screen so we need to defer displaying message
        			Log.d("SyteRio", "MainTabs.onResume() deferring display push token reg error message to MainTabs.onContinue()");
        		}
				
        	}
        	else
        	{
        		// if we are here, we successfully got token across on onResume() so flip the token flag
        		m_prefs.setRefreshOnServer(false);
        		pushTokenErrorMssgNeeded = false;
        	}
		}
    }
    
    @SuppressWarnings("deprecation")
	class MainTabsJsonHttpResponseHandler extends JsonHttpResponseHandler
	{
    	private String caller;

    	// need to call this to set others when making calls using this handler from a given calling fragment
    	public void setCaller(String callerName){this.caller = callerName;}
    	
    	// need to call this to get the caller
   		public String getCaller(){return caller;}
        
   	    public MainTabsJsonHttpResponseHandler()
    	{

		}
   	 
   	 	
    	// undocumented response, display error
		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) 
		{
        	Log.e("SyteRio", "MainTabs.onSuccess() PWS returned an undocumented response statusCode=" + statusCode + " response is String=" + responseString);
        	processWebServiceError(caller);
		}
    	
		// valid json response
		@Override
	    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
        {
        	Log.d("SyteRio", "MainTabs.onSuccess() processing following response statusCode=" + statusCode + " response is JSONObject=" + response);
        	processWebServiceResponse(caller, response);
        }

		@Override
        public void onSuccess(int statusCode, Header[] headers, JSONArray response) 
        {
        	Log.e("SyteRio", "MainTabs.onSuccess() PWS returned an undocumented response statusCode=" + statusCode + " response is JSONArray=" + response);
        	processWebServiceError(caller);
        }

		@Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
        {
        	// there was a failure with the web service, display generic message
        	Log.e("SyteRio", "MainTabs.onFailure() PWS had a failure, will display generic message, error details: statusCode=" + statusCode + " throwable=" + SyteRio.getInstance().dumpStackTraceToString(throwable) + " errorResponse is JSONObject=" + errorResponse);
        	processWebServiceError(caller);        	
        }

		@Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse)
        {
        	// there was a failure with the web service, display generic message
        	Log.e("SyteRio", "MainTabs.onFailure() PWS had a failure, will display generic message, error details: statusCode=" + statusCode + " throwable=" + SyteRio.getInstance().dumpStackTraceToString(throwable) + " errorResponse is JSONArray=" + errorResponse);
        	processWebServiceError(caller);        	
        }

		@Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
        {
        	// there was a failure with the web service, display generic message
        	Log.e("SyteRio", "MainTabs.onFailure() PWS had a failure, will display generic message, error details: statusCode=" + statusCode + " throwable=" + SyteRio.getInstance().dumpStackTraceToString(throwable) + " response is String=" + responseString);
        	// This message is built but never used; the popup always comes from the caller's
        	// generic error text.
        	String msg = "{\"ResultCode\":\""+statusCode+"\", \"ResultMessage\":\""+responseString+"\"}";
        	processWebServiceError(caller);
        }

    }
}
