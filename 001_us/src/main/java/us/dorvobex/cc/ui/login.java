/*
 * Drives the sign-in screen. A username and password go to the login web service. A Facebook
 * sign-in fetches the user's Facebook fields and hands them to a web view, whose result code is
 * then used to fetch the profile. Every web call shares the single loginResponseHandler, and its
 * caller field, set just before each call, alone decides which branch of processWebServiceResponse
 * or processWebServiceError handles the reply. A qualified, active profile is stored in
 * preferences, the device is assigned or updated on the server, and dismissing the legal warning
 * dialog then finishes the activity. Unqualified profiles go to a profile update web view and sign
 * up goes to its own web view; all three web views report back through onActivityResult with the
 * request codes declared here.
 */
package us.dorvobex.cc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syterio.transport.CCEnvironment;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.cc.R;
import us.dorvobex.cc.ui.fb.BaseRequestListener;
import us.dorvobex.cc.ui.fb.FBLoginButton;
import us.dorvobex.cc.ui.fb.SessionEvents;
import us.dorvobex.core.Alert;
import us.dorvobex.core.TutorialController;
import us.dorvobex.core.UserProfileBean;
import us.dorvobex.core.WebService;
import us.dorvobex.core.WebServiceUtil;
import us.dorvobex.trs.os.CTSPreferences;
import us.dorvobex.trs.ui.WebViewHandleFacebook;
import us.dorvobex.trs.ui.WebViewHandleSignUp;
import us.dorvobex.trs.ui.WebViewUpdateProfile;

/**
 * Login screen: signs the user in with username and password or through Facebook,
 * offers sign up, and registers this device for captioned incoming calls.
 */
public class login extends Activity implements View.OnClickListener
{
@Override
protected void onSaveInstanceState(Bundle outState)
{
    Log.d("SyteRio.login", "in onSaveInstanceState()");

}
	Button					signup;
	CCViewFlipper 			vf;
	Animation 				inAnimation;
	StringBuilder 			buffer;
	
	/**
	 * Reports the static flag that onCreate sets true and onDestroy sets false, so it tells
	 * whether an instance of this screen has been created and not yet destroyed; being static, the
	 * flag is shared by all instances.
	 */
	public static boolean isActive()				
	{
		return active;
	}

	private static void		setActive(boolean b)	
	{
		Log.d(tag, "login.setActive() setting active="+b);		
		active = b;
	}

	/**
	 * Static so other code can ask through isActive without holding a reference to the activity.
	 */
	static boolean	  active=false;
	
	static final String RESULT_CODE = "ResultCode";
	static final String USER_PROFILES = "UserProfiles";
	
	/**
	 * Request codes for the Facebook validation, sign up and profile update web views;
	 * onActivityResult passes any request code outside these three to facebook.authorizeCallback.
	 */
	static int		PURPLE_FBID_VALIDATION = 31467;
	static int		PURPLE_SIGN_UP         = 31468;
	static int  	PURPLE_PROFILE_UPDATE  = 31469;
	
	/**
	 * Created in onCreate for the event named login, so it is null before onCreate runs; messages
	 * are appended along the way and recordEvent is called when an outcome is reached.
	 */
	public AAeventHandler 	aaEventHandler;
	

/**
 * Receives Facebook session results from SessionEvents; it is added in onCreate and removed in
 * onDestroy, and on success it starts the profile request that leads to SampleRequestListener.
 */
public class SampleAuthListener implements SessionEvents.AuthListener
{
	private AsyncFacebookRunner mAsyncRunner;		
	private 		   login  mLogin;
	
	/*  constructor */
	public SampleAuthListener(login l)
	{
		mLogin = l;
	}
	
@Override
public void onAuthSucceed()
{
	aaEventHandler.appendMessage("facebook authorization succeeded");
		
	Log.d(tag, "SyteRio.SampleAuthListener.onAuthSucceed()");
	
	// A new runner is built on each success around the activity's shared Facebook object; the me
	// path asks the Graph API for the signed-in user's own fields, and the reply arrives in
	// SampleRequestListener.onComplete on a background thread.
	mAsyncRunner = new AsyncFacebookRunner(mLogin.facebook);
	
	mAsyncRunner.request("me", new SampleRequestListener(mLogin));
}

@Override
public void onAuthFail(String error)
{
	// Failure only records a message and logs; no dialog is shown and the user stays on the login
	// screen.
	aaEventHandler.appendMessage("facebook authorization failed on error="+(error==null?"null":error));
		
	Log.d(tag, "SyteRio.SampleAuthListener.onAuthFail() error="+error);
}
}

/**
 * Turns the Facebook profile reply into extras for WebViewHandleFacebook; parsing happens on the
 * thread that delivers the reply, and the activity launch is posted to the UI thread.
 */
public class SampleRequestListener extends BaseRequestListener 
{
	private login mLogin;
	
	public SampleRequestListener(login l)
	{
		mLogin = l;

	   	Log.d(tag, "SyteRio.SampleRequestListener.constr() l="+l);
	}
	
/*	
 * Called when the request to get information of a user has been completed
 * asynchronously, and a JSON object will be passed back
 */
@Override
public void onComplete(String response, final Object state)
{
    try
    {
        // process the response here: (executed in background thread)
		
        userProfileBean = new UserProfileBean();
        
       	Log.d(tag, "SyteRio.SampleRequestListener.onComplete() response="+response.toString());

         	// Facebook response sent to us as JSON
         	
        JSONObject json  = Util.parseJson (response);
        String     email =   "";		// may not be set up for every user, so default to empty
        String     first =   "";
        String     last  =   "";
        String     fbID  =   "";

		// Each key is read only when present, so a missing key leaves its empty default instead of
		// throwing JSONException, and the web view always receives all four extras.
		if (json.has("email"     ))	        
			email     = json.getString("email");
		
		if (json.has("first_name"))	        
		    first     = json.getString("first_name");
		
		if (json.has("last_name"))	        
		    last      = json.getString("last_name");

		if (json.has("id"))	        
		    fbID      = json.getString("id");

		
	    String city		     = ""; 
	    String st		     = "";
	    
	    // The location name is split on commas. Springfield, Illinois gives city Springfield and
	    // state " Illinois" with its leading space kept, since nothing is trimmed. A name with no
	    // comma goes wholly into state with city left empty, and parts after the second are
	    // dropped. A location without a name throws JSONException, caught below, and nothing is
	    // launched.
	    if (json.has("location"))
	    {
	    	JSONObject loc  		 = json.getJSONObject("location");
	    	String     locName       = loc.getString(    "name"    );
	    	String [ ] nameItems     = locName.split( ","         );
	    	
	    	if (nameItems.length > 1)
	    	{
	    		city = nameItems[0];
	    		
	    		st   = nameItems[1];
	    	}
	    	else 	// no city?
	    	{	                        
		    	st   = nameItems[0];		// just put whatever went in state!
	    	}
	    }
	    else // no location key
	    {
    	    Log.d(SyteRio.tag, "login.onComplete() no key=location in JSON from Facebook for user="+first+" "+last);
	    }
	    
        // Final copies let the anonymous Runnable below read these values after onComplete has
        // returned.
        final String  fbid          = fbID;
        final String  firstName     = first;
        final String  lastName      =  last;
        final String  emailAddress  = email;
        final String  saveCity      = city;
        final String  saveState     = st;
	    
	    Log.d(tag, "SyteRio.SampleRequestListener.onComplete() right before runOnUiThread");
	    
	    // onComplete runs on a background thread, so the launch is posted to the UI thread with
	    // runOnUiThread.
	    runOnUiThread(new Runnable()
	    {
	       @Override
	       public void run()
	       {
	    	   Log.d(tag, "SyteRio.SampleRequestListener.onComplete() runOnUiThread START");
	    	   
	    	   	// If the activity is already finishing, for example after the warning dialog
	    	   	// called finish, the launch is skipped and this Facebook result is dropped.
	    	   	if (isFinishing())
	    	   	{
	    		   Log.d(tag, "SyteRio.SampleRequestListener.onComplete() runOnUiThread skipping because ui thread is busy");
	    	   	}
	    	   	else
	    	   	{
	    	   	aaEventHandler.appendMessage("getting user info based on fbid="+fbid);
	    	    	
	    		Log.d("SyteRio.SampleRequestListener.onComplete", "opening FB web reg url with fb id = " + fbid);

	    	    page = PAGE_TYPE.SIGNUP;
	            
	            // The profile id stays 0 until onActivityResult receives the web view's result
	            // code and uses it as the user id.
	            userProfileBean.setUserid("0");
		    		
	    		Intent i = new Intent();
	    		
	            i.setClass(mLogin, WebViewHandleFacebook.class);
	            
	            i.putExtra("fbid", fbid);
	            i.putExtra("firstName", firstName);
	            i.putExtra("lastName", lastName);
	            i.putExtra("emailAddress",emailAddress);
		    	i.putExtra("city", saveCity);
		    	i.putExtra("state", saveState);
		    	
	            // The result returns through onActivityResult with PURPLE_FBID_VALIDATION, which
	            // routes it to the profile lookup rather than to facebook.authorizeCallback.
	            mLogin.startActivityForResult(i, PURPLE_FBID_VALIDATION);
	    	   	}
	    	    
	    	    Log.d(tag, "SyteRio.SampleRequestListener.onComplete() unOnUiThread END");	    
	        }
	    });
    }
    catch (JSONException e)
    {
    	// Parse failures and Facebook errors are both logged and passed to
    	// SyteRio.logExceptionToAA; no activity is started, so the user remains on the login
    	// screen.
    	SyteRio.getInstance().logExceptionToAA(e, "JSONException login.onComplete()");
        Log.e("Facebook-Example", "JSON Error in response " + e.getMessage());
    }
    catch (FacebookError e)
    {
    	SyteRio.getInstance().logExceptionToAA(e, "FacebookError login.onComplete()");
    	Log.e("Facebook-Example", "Facebook Error: " + e.getMessage());
    }
  }
}

/**
 * page is set to LOGIN in onCreate and to SIGNUP when the Facebook path opens its web view.
 */
private enum     PAGE_TYPE 			
{
	LOGIN, SIGNUP;
}

/**
 * Shared Facebook session object: passed to the login button, wrapped by the async runner after
 * sign-in, refreshed in onResume and given unrecognized activity results in onActivityResult.
 */
Facebook 				facebook  = new Facebook ("YOUR_FACEBOOK_APP_ID");

private FBLoginButton   mFBLoginButton;
private SampleAuthListener listener;

    private final String    TAG   = login.class.getName();
	
	PAGE_TYPE       		page;
	String      			devicePhoneNumber;
	private CTSPreferences 	mUserPref;
	private ProgressDialog 	waitDialog; 
	static 			  int 	CC_DEV_PHONE_NUM_LEN = 10;
	
	   /**
	    * Permissions handed to the Facebook login button when it is initialized in onCreate.
	    */
	   private static final String[] PERMISSIONS =
	   {
		 "public_profile",
	     "read_stream",
	   };
	   
	/**
	 * Holds the profile being worked on; each login attempt, Facebook reply and profile lookup
	 * replaces it, and processWebServiceResponse replaces it again from the server reply.
	 */
	UserProfileBean			userProfileBean      = new UserProfileBean(); 
						
    static final String     facebookApp="com.facebook.katana";

    /**
     * Walks the installed applications until one has the Facebook app's package name. On releases
     * before Froyo the scan is skipped and false is returned, which makes onCreate hide the
     * Facebook button. The cost grows with the number of installed apps.
     */
    public boolean hasFacebook()
    {
	    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
	    {

	        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

	        for (ApplicationInfo packageInfo : packages)
	        {

	            if (packageInfo.packageName.equals(facebookApp))
	            {
	                return true;
	            }
	        }
	    }

	    return false;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		Log.d(tag, "login.onDestroy()");
		
		// Removing the listener pairs with addAuthListener in onCreate, so a destroyed screen no
		// longer receives session events; clearing active lets isActive report that this screen is
		// gone.
		SessionEvents.removeAuthListener(listener);
		setActive(false);
	}
	
  /**
   * One handler serves every request sent from this screen; its caller field, set just before each
   * call, is the only thing that tells the callbacks which request a reply belongs to.
   */
  public LoginJsonHttpResponseHandler loginResponseHandler = new LoginJsonHttpResponseHandler(); 

  class LoginJsonHttpResponseHandler extends JsonHttpResponseHandler
  {
	  private String caller;
	  /**
	   * Starts empty and is set only in onActivityResult, so later replies keep the last id set;
	   * processWebServiceResponse uses it only in event messages of the profile branch.
	   */
	  private String userId="";
	  
	  public LoginJsonHttpResponseHandler()
	  {}
	  
	  	public void setCaller(String callerName)
	  	{
		  	caller = callerName;
	  	}
		  	
	  	public String getCaller()
	  	{
		  	return caller;
	  	}
	  	
		public void setUserId(String uid)
	  	{
		  	userId = uid;
	  	}
		
	/**
	 * A plain string body on success is not the expected JSON object, so it is treated as an error
	 * for the current caller.
	 */
	@Override
	public void onSuccess(int	 statusCode, Header[] headers, String responseString)
	{
		Log.e(tag, "LoginJsonHttpResponseHandler.onSuccess() PWS returned an undocumented response statusCode="+statusCode+" response is String="+responseString);
	   	processWebServiceError(caller);
	}
	
	/* all success scenarios come here */
@Override
public void onSuccess(int	statusCode, Header[] headers, JSONObject response)
{
	Log.d(tag, "LoginJsonHttpResponseHandler.onSuccess() processing following response statusCode="+statusCode+" response is JSONObject="+response);
	
	processWebServiceResponse(caller, response, userId);
}

	/**
	 * A JSON array body is also unexpected and goes to the error dialog for the current caller.
	 */
	@Override
	public void onSuccess(int statusCode, Header[] headers, JSONArray response)
	{
		Log.e(tag, "LoginJsonHttpResponseHandler.onSuccess() PWS returned an undocumented response statusCode="+statusCode+" response is JSONArray="+response);
	   	processWebServiceError(caller);
	}

/**
 * Every failure overload ends in processWebServiceError with the same caller. For device assign or
 * update, that method's OK button still completes sign-in; for login or profile lookup, it only
 * closes the dialog.
 */
@Override
public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
{
	Log.e(tag, "LoginJsonHttpResponseHandler.onFailure() PWS had a failure, will display generic message, error details: statusCode="+statusCode+" throwable="+SyteRio.getInstance().dumpStackTraceToString(throwable)+" errorResponse is JSONObject="+errorResponse);
    processWebServiceError(caller);
}

@Override
public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray   errorResponse)
{
	Log.e(tag, "LoginJsonHttpResponseHandler.onFailure() PWS had a failure, will display generic message, error details: statusCode="+statusCode+" throwable="+SyteRio.getInstance().dumpStackTraceToString(throwable)+" errorResponse is JSONArray="+errorResponse);
    processWebServiceError(caller);
}

@Override
public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
{
	Log.e(tag, "LoginJsonHttpResponseHandler.onFailure() PWS had a failure, will display generic message, error details: statusCode="+statusCode+" throwable="+SyteRio.getInstance().dumpStackTraceToString(throwable)+" response is String="+responseString);
	// this response will need to be embedded in JSON
    String simulatedJsonResponse	= "{\"ResultCode\":\""+statusCode+"\", \"ResultMessage\":\""+responseString+"\"}";
    processWebServiceError(caller);
}
  }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		Log.d(tag, "login.onResume()");
		
		// Lets the SDK renew the stored Facebook token when needed; no listener is passed, so the
		// outcome is not reported here.
		facebook.extendAccessTokenIfNeeded(this, null);

		// Resumes the analytics session that onPause paused.
		Log.d(tag, "login.onResume() AmazonInsights resumeSession()"); SyteRio.getInstance().getInsightsInstance().getSessionClient().resumeSession();
	}
	
@Override
public void onPause()
{
	super.onPause();
	
	Log.d(tag, "login.onPause() START");
		
	// Pausing the analytics session and then submitting queued events sends what this screen
	// recorded each time it leaves the foreground.
	Log.d(tag, "login.onPause() AmazonInsights pauseSession()"); SyteRio.getInstance().getInsightsInstance().getSessionClient().pauseSession();
	
	Log.d(tag, "login.onPause() SyteRio.submitEvents()"); SyteRio.getInstance().submitAAEvents();
	
	Log.d(tag, "login.onPause() END");
}

  @Override
public void onConfigurationChanged(Configuration newConfig)
  {
	  super.onConfigurationChanged(newConfig);
	  
	  Log.d(tag, "login.onConfigurationChanged()");
  }

  @Override
public boolean onKeyDown(int keyCode, KeyEvent event)
  {
        // Before Eclair the framework does not call onBackPressed, so a first, non-repeated back
        // key press is routed there by hand; later releases reach onBackPressed through
        // super.onKeyDown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
        {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
            {
                onBackPressed();
                return true;
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The back key moves the whole task to the background instead of finishing, so this screen
     * stays alive and the user returns to it as it was.
     */
    @Override
	public void onBackPressed()
    {
        // send the task to the background instead of finishing the activity
        moveTaskToBack(true);
    }
    
    /**
     * setContentView must run before any findViewById here, and the auth listener is added before
     * the Facebook button is set up, so session events from the button have a receiver.
     */
    @Override
	public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        // Marked active first, so isActive is true for the whole life of this instance until
        // onDestroy.
        setActive(true);
        
        Log.d(tag, "login.onCreate()");
        
        aaEventHandler = new AAeventHandler();
        
        aaEventHandler.createEvent("login");
        
        // Stores the requested orientation in a static field shared by all instances.
        screenOrientation = this.getRequestedOrientation();
 
   		page              = PAGE_TYPE.LOGIN;
   		
   		// The application object is cast to SyteRio to reach its preferences; mUserPref then
   		// supplies the server address, device id and stored user fields for every later step.
   		SyteRio syteRio = (SyteRio)getApplicationContext();
   		
   	    mUserPref = syteRio.prefs(getBaseContext());
   	       
        setContentView  (R.layout.login);
        
	    // Both password fields are given Typeface.DEFAULT explicitly so they use the default face.
	    EditText passwordET1 = (EditText) findViewById(R.id.password  );
	    
	    passwordET1.setTypeface(Typeface.DEFAULT);
	 	     
	    EditText passwordET2 = (EditText) findViewById(R.id.password2 );
	    
	    passwordET2.setTypeface(Typeface.DEFAULT);
               
        TextView versionTV = (TextView) findViewById(R.id.version_text);
        
        // Shows the version label, a space, then the version name and code joined by a dot, so
        // name 2.1 with code 37 reads as the label followed by 2.1.37.
        versionTV.setText(String.format("%s %s", getString(R.string.version), SyteRio.getInstance().getVersionName() + "." + SyteRio.getInstance().getVersionCode()));
        
        Button     launch = (Button) findViewById(R.id.login_button);
                   launch.setOnClickListener(new View.OnClickListener()
                   				{
									
									@Override
									public void onClick(View v)
									{
    
										   doLogin();
									}
                   				});
        
        // The sign up button uses this activity's own onClick, which opens the sign up web view.
        signup = (Button) findViewById(R.id.signup_button);
                   
        signup.setOnClickListener(this);
        
        
	   	TextView   signUpTextView = (TextView) findViewById(R.id.signUpTextView);
	   	
        listener = new SampleAuthListener(this);
        
        SessionEvents.addAuthListener(listener);
 
    	mFBLoginButton        = (FBLoginButton) findViewById(R.id.fb_login);
    	
    	mFBLoginButton.init(this, facebook, PERMISSIONS);
    	
        // With the Facebook app installed, the prompt mentions Facebook. Otherwise the button is
        // made INVISIBLE, which keeps its space in the layout, and only sign up is offered.
        if (hasFacebook())
        {
        	// point the user to the facebook login screen
        	
        	signUpTextView.setText("Sign up for free, or sign in with your Facebook account.");
    		
        	mFBLoginButton.init(this, facebook, PERMISSIONS);
        }
        else
        {
        	// no Facebook app, hide the Facebook login button
        	
        	signUpTextView.		setText("Sign up for free.");
     	   	
        	mFBLoginButton.setVisibility( View.INVISIBLE);
        }
        
		vf = (CCViewFlipper) findViewById(R.id.signup);
		
		// Fade-in for the view flipper; its listener sleeps 2000 ms on the thread that delivers
		// the end event, then calls finish.
		inAnimation = AnimationUtils.loadAnimation 
		(
				this,
				android.R.anim.fade_in
		);
		
	    /* once the fade-in has finished, wait and close the activity */
	    inAnimation.setAnimationListener
		(
				new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

						try {
							Thread.sleep(2000L);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						Log.d(tag,"login.onAnimationEnd calling finish()"); finish();
					}
				}
		);
	 }
  
	    /**
	     * Reads and trims both fields, so input of only spaces counts as empty; it then either
	     * switches the server environment or sends the login request.
	     */
	    private void doLogin()
	    {
	    	
				  EditText usernameEditText = (EditText) findViewById(R.id.txt_username);
				  EditText passwordEditText = (EditText) findViewById(R.id.txt_password);
		      
				  String   userName 		= usernameEditText.getText().toString().trim();
				  String 	passWord 		= passwordEditText.getText().toString().trim();	
				  

				  //============================== DO SOME VALIDATION ON THE USERID AND PASSWORD ========================//
				  {
				      if(userName.length() == 0 || passWord.length() == 0)	// at least one field is emtpy, let user know
					  {
					      Alert.displayPopup(this, "Error", "Please enter both a username and password");
					  }
				      else
				      {
				    	  // Username 0000 with one of four fixed passwords selects the LIVE,
				    	  // STAGING, TEST or DEV environment instead of signing in; the choice is
				    	  // persisted with setPrefs, and later WebService URLs are built from
				    	  // mUserPref, so they follow it.
				    	  if (userName.equals("0000") && passWord.equals("0000000000"))
				    	  {
				    		  mUserPref.environment(CCEnvironment.LIVE);
				    		  
				    		  mUserPref.setPrefs(getBaseContext());
				    		  
				    		  Alert.displayPopup(this, "SyteRio", "Server settings have been updated");
				    	  }
				    	  else 
					      if (userName.equals("0000") && passWord.equals("0000000001"))
					      {
				    		  mUserPref.environment(CCEnvironment.STAGING);
				    		  
				    		  mUserPref.setPrefs(getBaseContext());
				    		  
				    		  Alert.displayPopup(this, "SyteRio", "Server settings have been updated");
					      }
				    	  else 
						      if (userName.equals("0000") && passWord.equals("0000000002"))
						      {
					    		  mUserPref.environment(CCEnvironment.TEST);
					    		  
					    		  mUserPref.setPrefs(getBaseContext());
					    		  
					    		  Alert.displayPopup(this, "SyteRio", "Server settings have been updated");
						      }
					    	  else 
							      if (userName.equals("0000") && passWord.equals("0000000003"))
							      {
						    		  mUserPref.environment(CCEnvironment.DEV);
						    		  
						    		  mUserPref.setPrefs(getBaseContext());
						    		  
						    		  Alert.displayPopup(this, "SyteRio", "Server settings have been updated");
							      }
				    	  else
				    	  {
		    		  
				    		userProfileBean = new UserProfileBean();
				    		
							WebService webService = new WebService(mUserPref.protocol() + "://" + mUserPref.webServer() + "/");
							
							Hashtable<String, String> params = new Hashtable<String, String>();
							
							params.put("user", userName);
							params.put("pass", passWord);
							params.put("from", "ANDROID" );

							Log.d(tag, "login.doLogin() calling "+SyteRio.LOGIN+" user="+userName);
												 
														   // setCaller must come before webGet2 so the reply is
														   // handled as a login reply in
														   // processWebServiceResponse.
														   loginResponseHandler.setCaller(SyteRio.LOGIN); webService.webGet2(SyteRio.LOGIN, params, loginResponseHandler);
							}
				      }
				  }
	        }
	    
		/**
		 * Activities started with this screen's three request codes return a user id as their
		 * result code; any other request code is handed to the Facebook SDK to complete its
		 * sign-in.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			Hashtable parms;
			
			parms = new Hashtable();
			
			super.onActivityResult(requestCode, resultCode, data);
			
			Log.d(tag,"login.onActivityResult()");
			
			if (requestCode != PURPLE_FBID_VALIDATION && 
				requestCode != PURPLE_SIGN_UP         &&
				requestCode != PURPLE_PROFILE_UPDATE  )
			{
				facebook.authorizeCallback             (requestCode, resultCode, data);
			}
			else    // back from the Facebook validation, sign up or profile update activity
			{
				// A result code of 0, which is RESULT_CANCELED, is ignored. Any other value, for
				// example 4521, is sent as UserId "4521" to the profile service.
				if (resultCode != 0)
				{
					aaEventHandler.appendMessage("onActivityResult requestCode="+requestCode+" web service return code="+resultCode);
					
					userProfileBean = new UserProfileBean();
					
					WebService webService = new WebService(mUserPref.protocol() + "://" + mUserPref.webServer() + "/");
					
					parms.put("UserId", Integer.toString(resultCode));
					
					Log.d(tag,"login.onActivityResult() calling "+SyteRio.GET_USER_PROFILE+" parms="+parms);
					
					// Caller and user id are set on the shared handler before the request, so the
					// reply runs the GET_USER_PROFILE branch and its event messages carry this id.
					loginResponseHandler.setCaller(SyteRio.GET_USER_PROFILE); loginResponseHandler.setUserId(Integer.toString(resultCode)); webService.webGet2(SyteRio.GET_USER_PROFILE  , parms, loginResponseHandler);
				}
			}
		}

    /**
     * Shows the legal warning about captions; its only button finishes the activity, so the
     * sign-in paths that reach this method leave the screen once it is dismissed.
     */
    public void showAlert()
    {
    	new AlertDialog.Builder(this).
    	setTitle(  "Warning").
    	setMessage("Federal law prohibits anyone but registered users with hearing loss from using this service with the captions on." ).
    	setNeutralButton        ("OK", new DialogInterface.OnClickListener()							        	
    			                         {
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												Log.d(tag,"login.showAlert().onClick() calling finish()"); finish();
											}
    			                         }
    	                        ).show();
    }

    public void displayAlertDialog(String mssg1, String mssg2)
    {
    	
    	Alert.displayPopup(this, mssg1, mssg2);
    }

 /**
  * Handles only the sign up button, the one view registered with this listener; the web view's
  * result returns with PURPLE_SIGN_UP, and any nonzero result code is looked up as a user id.
  */
 @Override
public void onClick(View v)
    {
    		// point the user to the web page for sign up
    	
    		aaEventHandler.appendMessage("starting sign up process");
       
        	userProfileBean.setUserid("0");
		
    		Intent i = new Intent();
    		
    		i.setClass(this, WebViewHandleSignUp.class);

        	startActivityForResult(i, PURPLE_SIGN_UP);
	}
	    
		/**
		 * Assigns this device to the user when the profile does not list the stored device id, and
		 * updates it when the profile already lists it; both send the same device fields and
		 * differ only in endpoint and in the UserId that ASSIGN adds.
		 */
		private void deviceUpdate(UserProfileBean upb)
		{
			WebService webService = new WebService(mUserPref.protocol() + "://" + mUserPref.webServer() + "/");
		    
			if (!upb.containsDevice(mUserPref.deviceID()))
			{
				JSONObject   jsonParams = new JSONObject();
			    JSONObject   deviceInfo = new JSONObject();
			    
			    try
			    {
			    	deviceInfo.put("DeviceID",    mUserPref.deviceID         ());
		  	        deviceInfo.put("Type",      "ANDROID");
		  	        deviceInfo.put("PushToken",   mUserPref.pushToken        ());
		  	      	// DeviceState carries the app version inside appVersion tags, so name 2.1 and
		  	      	// code 37 give <appVersion>2.1.37</appVersion>.
		  	      	deviceInfo.put("DeviceState", "<appVersion>"+SyteRio.getInstance().getVersionName()+"."+SyteRio.getInstance().getVersionCode()+"</appVersion>");

	       	        // This constructor is the statement that can throw
	       	        // UnsupportedEncodingException, which the second catch handles.
	       	        new StringEntity(deviceInfo.toString  ());
				    jsonParams.put("UserId",   upb.getUserid());
				    jsonParams.put("Device",   deviceInfo    );
		            Log.d(tag, "login.deviceUpdate() calling "+SyteRio.ASSIGN+" jsonParams="+jsonParams);      	
		            // The caller is set before webPut2 so the reply lands in the ASSIGN branch; on
		            // either exception no request is sent and the user sees only the registration
		            // popup, with no warning dialog.
		            loginResponseHandler.setCaller(SyteRio.ASSIGN);
		            webService.webPut2(this, SyteRio.ASSIGN, jsonParams, loginResponseHandler);
			    }
			    catch (JSONException e)         // extremely unlikely we'll get this - preparing post parameters in JSON
			    {
			    	Log.e(tag, "login.deviceUpdate() /CaptionDevice/Assign unable to register for inbound calls due to JSONException "+SyteRio.getInstance().dumpStackTraceToString(e));
			    	Alert.displayPopup(this, "Problem Registering ...", "For Captioned Incoming Calls.  Please wait or contact Customer Care");
			    }
			    catch (UnsupportedEncodingException e)    // extremely unlikely we'll get this - preparing post parameters in String
			    {
			    	Log.e(tag, "login.deviceUpdate() /CaptionDevice/Assign unable to register for inbound calls due to UnsupportedEncodingException "+SyteRio.getInstance().dumpStackTraceToString(e));
			    	Alert.displayPopup(this, "Problem Registering ...", "For Captioned Incoming Calls.  Please wait or contact Customer Care");
			    }
			}
			else  // device already belongs to this user, update it
			{
				JSONObject   jsonParams = new JSONObject();
			    JSONObject   deviceInfo = new JSONObject();
			    
			    try
			    {
			    	deviceInfo.put("DeviceID",      mUserPref.deviceID         ());
		  	        deviceInfo.put("Type",      "ANDROID");
		  	        deviceInfo.put("PushToken",   mUserPref.pushToken        ());
		  	      	deviceInfo.put("DeviceState", "<appVersion>"+SyteRio.getInstance().getVersionName()+"."+SyteRio.getInstance().getVersionCode()+"</appVersion>");

	       	        new StringEntity(deviceInfo.toString  ());
				    // Same payload without UserId; the reply is routed to the UPDATE branch.
				    jsonParams.put("Device",        deviceInfo      );
		            Log.d(tag, "login.deviceUpdate() calling "+SyteRio.UPDATE+" jsonParams="+jsonParams);      	
		            loginResponseHandler.setCaller(SyteRio.UPDATE);
		            webService.webPut2(this, SyteRio.UPDATE, jsonParams, loginResponseHandler);
			    }
			    catch (JSONException e)         // extremely unlikely we'll get this - preparing post parameters in JSON
			    {
			    	Log.e(tag, "login.deviceUpdate() /CaptionDevice/Update unable to register for inbound calls due to JSONException "+SyteRio.getInstance().dumpStackTraceToString(e));
			    	Alert.displayPopup(this, "Problem Registering ...", "For Captioned Incoming Calls.  Please wait or contact Customer Care");
			    }
			    catch (UnsupportedEncodingException e)    // extremely unlikely we'll get this - preparing post parameters in String
			    {
			    	Log.e(tag, "login.deviceUpdate() /CaptionDevice/Update unable to register for inbound calls due to UnsupportedEncodingException "+SyteRio.getInstance().dumpStackTraceToString(e));
			    	Alert.displayPopup(this, "Problem Registering ...", "For Captioned Incoming Calls.  Please wait or contact Customer Care");
			    }			}
		}
		
		/**
		 * Copies four profile fields into preferences, storing the ezLink flag as 1 for true and 0
		 * for false; setPrefs runs last so all four values are written together.
		 */
		private void setLocalUserParms(UserProfileBean upb)
		{
		    mUserPref.ezLink         (             upb.isEzlink       ()             ? 1:0    );
            mUserPref.ID             (             upb.getUserid    ()                         );
            mUserPref.setIvrNumber      (          upb.getIvrNumber ()                       );
            mUserPref.setIncomingCallNumber (      upb.getAssistednumber ()                  );
            mUserPref.setPrefs            (getBaseContext())                                 ;       
		}
   
    /**
     * Shows the error title and message that SyteRio provides for the caller. Device assign and
     * update are only called after a qualified profile was accepted, so for them OK still
     * completes sign-in by clearing the refresh flag and showing the warning. For any other
     * caller, OK only closes the dialog and the user stays here.
     */
    public void processWebServiceError(String caller)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder (this);
		
		builder.setTitle    (SyteRio.getInstance().getWebServiceErrorTitle  (caller));
		builder.setMessage  (SyteRio.getInstance().getWebServiceErrorMessage(caller));
		
		if (caller.equalsIgnoreCase(SyteRio.ASSIGN) || caller.equalsIgnoreCase(SyteRio.UPDATE))
		{
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();		
		
					mUserPref.setRefreshOnServer (false);

						// When Build.PRODUCT is google_sdk, Java networking is told not to prefer
						// IPv6 addresses before moving on.
						if ("google_sdk".equals(android.os.Build.PRODUCT))
						{
							System.setProperty("java.net.preferIPv6Addresses","false");
						}
					showAlert(); aaEventHandler.appendMessage("login success, showing FCC warning"); aaEventHandler.recordEvent();
				}
             });
		}
		else
		{
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();		
				}
            });
		}
		
	    AlertDialog alert = builder.create();
	    
	    alert.show();
    }
     
    /**
     * The title is the profile's user message unless that is the empty string, in which case a
     * generic title is used; OK opens the profile update web view for this user id, whose result
     * returns with PURPLE_PROFILE_UPDATE and is looked up again as a profile.
     */
    public void handleUnqualifiedAccount(final UserProfileBean userProfileBean)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder (this);

        // Final reference to the activity for use inside the click listener, where this would mean
        // the listener.
        final login loginActivity=this;
		
        builder.setTitle  ("".equals(userProfileBean.getUserMessage())?"Problem With Account" : userProfileBean.getUserMessage());
        builder.setMessage("Please update your account or contact Customer Care");
        builder.setPositiveButton(
                "Ok",
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        
                        aaEventHandler.appendMessage("sending user to update account");
                        
                        Intent i = new  Intent();
                        i.setClass  ( loginActivity, WebViewUpdateProfile.class);
            
                        i.putExtra("userid", userProfileBean.getUserid());
                      
                        loginActivity.startActivityForResult(i, PURPLE_PROFILE_UPDATE);
                    }
                });
    	
        AlertDialog alert = builder.create();
 
        alert.show(  );
    }
    
    /**
     * Stores the profile locally first, then registers the device or explains why it cannot, and
     * finally decides on the tutorial; the tutorial check runs in both branches, so a first-time
     * user sees it whether or not the device can take incoming calls.
     */
    public void handleQualifiedAccount(UserProfileBean userProfileBean)
    {
        setLocalUserParms(userProfileBean);				           // unconditionally set up preferences in local store
    	
        // A null or whitespace-only device id means the device cannot be registered, so no ASSIGN
        // or UPDATE call is made and this dialog's OK clears the refresh flag instead.
        if (mUserPref.deviceID() == null || mUserPref.deviceID().trim().equals(""))
        {
        	Log.d(tag, "login.handleQualifiedAccount deviceID null or blank, displaying message, FCC warning and tutorial");
        	
            showAlert();	// FCC warning
        	
    		AlertDialog.Builder builder = new AlertDialog.Builder (this);
    		
    		builder.setTitle    ("This device ...");
    		builder.setMessage  ("Cannot Accept Captioned Incoming Calls.  Inbound calling is unavailable");
    		
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();		
		
					mUserPref.setRefreshOnServer (false);

						if ("google_sdk".equals(android.os.Build.PRODUCT))
						{
							System.setProperty("java.net.preferIPv6Addresses","false");
						}
						showAlert(); aaEventHandler.appendMessage("login success, no device id so cannot take inbound calls, showing FCC warning"); aaEventHandler.recordEvent();
				
				}
             });
            
    	    AlertDialog alert = builder.create();
    	    
    	    alert.show();

        }
        else
        {
            deviceUpdate(userProfileBean);					    // this will decide if assign or update is needed and call appropriate web service
        }
        
        
        // appendToPreviousUsers records the id right after the tutorial starts, so the next
        // sign-in by the same user on this device takes the returning-user branch.
        if (mUserPref.hasUserSignedInBefore(userProfileBean.getUserid()))	// user has already run the tutorial
        {
        	Log.d(tag, "login.handleQualifiedAccount() userid="+userProfileBean.getUserid()+" is returning user");
        }
        else	// user hasn't signed in using this device before, launch into the tutorial
        {
        	// Started without a request code, so nothing returns from the tutorial to
        	// onActivityResult.
        	startActivity      (new Intent().setClass(this, TutorialController.class  )  );
        	
        	mUserPref.appendToPreviousUsers(userProfileBean.getUserid());
        }
    }
    
    /**
     * Routes a JSON reply by caller, compared without regard to case. The service's own return
     * code, read by WebServiceUtil rather than taken from the HTTP status, decides success, and
     * only 200 counts. A caller that matches no branch is only logged.
     */
    public void processWebServiceResponse(String caller, JSONObject response, String userId)
    {
      	Log.d(tag, "login.processWebServiceResponse START caller="+caller);
      	
    	String jsonStr = response.toString();
    	
        WebServiceUtil wsu = new WebServiceUtil(jsonStr);
        
        if (caller.equalsIgnoreCase(SyteRio.LOGIN))
        {
        	 // A login reply with any return code other than 200 shows the error dialog and
        	 // records the code as an event.
        	 if (wsu.getWsReturnCode() != HttpStatus.SC_OK)
             {
               	Log.e("SyteRio.login.updateUser", "web service login message="+wsu.getErrorMessage()+" web service return code="+wsu.getWsReturnCode());
                processWebServiceError(caller);
                aaEventHandler.appendMessage("error ws ret code="+wsu.getWsReturnCode()); aaEventHandler.recordEvent();
            }
             else
             {
                 userProfileBean = new UserProfileBean(wsu.getUserProfileString());
        		 
        		 // Inactive is checked before qualified, so an inactive account is stopped even if
        		 // it is qualified; both fields are compared as text ignoring case, and any
        		 // qualified value other than true counts as unqualified.
        		 if (userProfileBean != null && !userProfileBean.isNull())
        		 {
                     if (userProfileBean.getActive().equalsIgnoreCase("false"))
                     {	
                    	 Alert.displayPopup(this, "Your Account Has Been Marked Inactive", "Please contact Customer Care");
                          aaEventHandler.appendMessage("inactive account"); aaEventHandler.recordEvent();
                     }
                     else
                     {
                         if (userProfileBean.getQualified().equalsIgnoreCase("true"))
                         {
	                         handleQualifiedAccount(userProfileBean);
                         }
                         else
                         {
                             handleUnqualifiedAccount(userProfileBean);
                         }
                    }
                }
        		 else
        		 {
              	    Alert.displayPopup(this, "Problem signing in", "No user information.  Do you need to Sign Up?");
        		    aaEventHandler.appendMessage("no user information"); aaEventHandler.recordEvent();
        		 }
             }
        }
        else if (caller.equalsIgnoreCase(SyteRio.ASSIGN))
        {
        	// ASSIGN and UPDATE end the same way: on a non-200 code the error dialog is built here
        	// and its OK finishes sign-in, and on 200 sign-in finishes at once by clearing the
        	// refresh flag and showing the warning.
        	if (wsu.getWsReturnCode() != HttpStatus.SC_OK)
	        {
	  		     Log.e(tag, "login.processWebServiceResponse() CaptionDevice/Assign or Update failed with code="+wsu.getWsReturnCode()+" message="+wsu.getErrorMessage());
	
	  		     AlertDialog.Builder builder = new AlertDialog.Builder (this);
	  		
	  		builder.setTitle    (SyteRio.getInstance().getWebServiceErrorTitle  (caller));
	  		builder.setMessage  (SyteRio.getInstance().getWebServiceErrorMessage(caller));
	  		
	            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
	            {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();		
			
						mUserPref.setRefreshOnServer (false);
	        
						if ("google_sdk".equals(android.os.Build.PRODUCT))
						{
							System.setProperty("java.net.preferIPv6Addresses","false");
						}
						showAlert(); aaEventHandler.appendMessage("login success, showing FCC warning"); aaEventHandler.recordEvent();
					
					}
	            });               	
	        	
	    	    AlertDialog alert = builder.create();
	    	    
	    	    alert.show();
	        }
        	else
        	{
				mUserPref.setRefreshOnServer (false);

	    		if ("google_sdk".equals(android.os.Build.PRODUCT))
	    		{
	    			System.setProperty("java.net.preferIPv6Addresses","false");
	    		}
	    		showAlert(); aaEventHandler.appendMessage("login success, showing FCC warning"); aaEventHandler.recordEvent();
        	}
	        
        }
        else if (caller.equalsIgnoreCase(SyteRio.UPDATE))
        {
        	// Same handling as the ASSIGN branch, except that SyteRio supplies the error title and
        	// message for UPDATE.
        	if (wsu.getWsReturnCode() != HttpStatus.SC_OK)
	        {
	  		     Log.e(tag, "login.processWebServiceResponse() CaptionDevice/Assign or Update failed with code="+wsu.getWsReturnCode()+" message="+wsu.getErrorMessage());
	
	  		     AlertDialog.Builder builder = new AlertDialog.Builder (this);
	  		
	  		builder.setTitle    (SyteRio.getInstance().getWebServiceErrorTitle  (caller));
	  		builder.setMessage  (SyteRio.getInstance().getWebServiceErrorMessage(caller));
	  		
	            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
	            {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();		
			
						mUserPref.setRefreshOnServer (false);
	        
						if ("google_sdk".equals(android.os.Build.PRODUCT))
						{
							System.setProperty("java.net.preferIPv6Addresses","false");
						}
						showAlert(); aaEventHandler.appendMessage("login success, showing FCC warning"); aaEventHandler.recordEvent();
					
					}
	            });               	
	        	
	    	    AlertDialog alert = builder.create();
	    	    
	    	    alert.show();
	        }
        	else
        	{
				mUserPref.setRefreshOnServer (false);

	    		if ("google_sdk".equals(android.os.Build.PRODUCT))
	    		{
	    			System.setProperty("java.net.preferIPv6Addresses","false");
	    		}
	    		showAlert(); aaEventHandler.appendMessage("login success, showing FCC warning"); aaEventHandler.recordEvent();
	    	}
        }
        else if (caller.equalsIgnoreCase(SyteRio.GET_USER_PROFILE))
        {
        	 // A failed profile lookup goes to processWebServiceError, whose OK for this caller
        	 // only closes the dialog, so the user stays on the login screen.
        	 if (wsu.getWsReturnCode() != HttpStatus.SC_OK)
             {
        		 Log.e(tag, "login.processWebServiceResponse() CaptionDevice/Assign or Update failed with code="
            		                            +wsu.getWsReturnCode()
            		                            +" message="
            		                            +wsu.getErrorMessage());
        		 
        		 processWebServiceError(caller);
             }
        	 else
             {
                 // The rest follows the login branch, except that the event messages name the user
                 // id passed in from onActivityResult.
                 userProfileBean = new UserProfileBean(wsu.getUserProfileString());
        		 
        		 if (userProfileBean != null && !userProfileBean.isNull())
        		 {
                     if (userProfileBean.getActive().equalsIgnoreCase("false"))
                     {	
                    	 Alert.displayPopup(this, "Your Account Has Been Marked Inactive", "Please contact Customer Care");
                          aaEventHandler.appendMessage("onActivityResult found inactive user account for userid="+userId); aaEventHandler.recordEvent();
                     }
                     else
                     {
                         if (userProfileBean.getQualified().equalsIgnoreCase("true"))
                         {
                        	 handleQualifiedAccount(userProfileBean);
                         }
                         else
                         {
                           handleUnqualifiedAccount(userProfileBean);
                         }
                    }
                }
        		 else
        		 {
        			 aaEventHandler.appendMessage("onActivityResult found no user account for userid="+userId); aaEventHandler.recordEvent();
        			 Alert.displayPopup(this, "Problem signing in", "No user information.  Do you need to Sign Up?");
        		 }
             }
        }
       	Log.d(tag, "login.processWebServiceResponse END caller="+caller);
    }
	
	/**
	 * Log tag used by most messages in this class.
	 */
	private static final String tag = "SyteRio";

	/**
	 * Written in onCreate from getRequestedOrientation; being static, it keeps the value from the
	 * most recently created instance.
	 */
	static int 	            screenOrientation;    
	
}
