/*
 * Builds an activity's options menu from a bit mask of item flags, acts on the chosen item, and
 * runs logout. create rebuilds the menu from the mask and the call state; itemSelected finishes
 * the activity, opens settings, or shows a help or logout dialog. A confirmed logout records an
 * event, sends an unassign request through one shared response handler, then clears the saved user
 * ID and the dial string. The handler passes each reply to processWebServiceResponse or
 * processWebServiceError, both of which can lead to the login screen. The shared handler keeps the
 * last caller and activity it was given, so each request must set them before it is sent.
 */
package us.dorvobex.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.cc.R;
import us.dorvobex.cc.ui.AAeventHandler;
import us.dorvobex.cc.ui.login;
import us.dorvobex.trs.os.CTSPreferences;
import us.dorvobex.trs.ui.Settings;
import us.dorvobex.trs.ui.WebViewShowHelp;

public class MenuUtils {

	public static String tag = "SyteRio.MenuUtils";

	/**
	 * Each flag is a distinct power of two, so callers can OR flags into one options mask; each
	 * value also serves as the item ID. For example, 1|16|64 = 81 asks for Exit, Logout and
	 * Settings.
	 */
	public static final int MENU_EXIT = 1;
	public static final int MENU_CLOSE = 2;
	public static final int MENU_HANGUP = 4;
	public static final int MENU_STOP = 8;
	public static final int MENU_LOGOUT = 16;
	public static final int MENU_SAVE = 32;
	public static final int MENU_SETTINGS = 64;
	public static final int MENU_HELP = 128;
	
	/**
	 * First removes all eight IDs, so calling this again never leaves duplicate or stale items; it
	 * then adds one item for each set flag, with the order argument 0 to 5 fixing the position.
	 * Always returns true.
	 */
	public static boolean create(Menu menu, long options, boolean inCall, boolean captions) {
        
		menu.removeItem(MENU_EXIT);
		menu.removeItem(MENU_CLOSE);
		menu.removeItem(MENU_HANGUP);
		menu.removeItem(MENU_STOP);
		menu.removeItem(MENU_LOGOUT);
		menu.removeItem(MENU_SAVE);
		menu.removeItem(MENU_SETTINGS);
		menu.removeItem(MENU_HELP);
		
		Log.d(tag, "MenuUtils.create() inCall=" + inCall + " captions=" + captions);
		
		// The CLOSE flag yields exactly one of three items: STOP during a captioned call, HANGUP
		// during a call without captions, and CLOSE outside a call. For example, options 2 with
		// inCall true and captions false adds HANGUP (ID 4), even though the HANGUP flag itself is
		// never tested.
		if ((MENU_CLOSE & options) == MENU_CLOSE) {
			if (inCall) {
				if (captions) {
					Log.d(tag, "MenuUtils.create() adding MENU_STOP");
					menu.add(0, MENU_STOP, 0, R.string.stop)
	                .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
				}
				else {
					Log.d(tag, "MenuUtils.create() adding MENU_HANGUP");
					menu.add(0, MENU_HANGUP, 0, R.string.hangup)
	                .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
				}
			}
			else {
				Log.d(tag, "MenuUtils.create() adding MENU_CLOSE");
				menu.add(0, MENU_CLOSE, 0, R.string.close)
                .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
			}
		}
		// With options 81, 81 & 1 = 1, so Exit is added.
		if ((MENU_EXIT & options) == MENU_EXIT) {
			Log.d(tag, "MenuUtils.create() adding MENU_EXIT");
			menu.add(0, MENU_EXIT, 1, R.string.exit)
            .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		if ((MENU_LOGOUT & options) == MENU_LOGOUT) {
			Log.d(tag, "MenuUtils.create() adding MENU_LOGOUT");
			menu.add(0, MENU_LOGOUT, 2, R.string.logout)
			.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		// Save is offered only outside a call, even when its flag is set.
		if ((MENU_SAVE & options) == MENU_SAVE) {
			if (!inCall) {
				Log.d(tag, "MenuUtils.create() adding MENU_SAVE");
				menu.add(0, MENU_SAVE, 3, R.string.save)
				.setIcon(android.R.drawable.ic_menu_send);
			}
		}
		if ((MENU_SETTINGS & options) == MENU_SETTINGS) {
			Log.d(tag, "MenuUtils.create() adding MENU_SETTINGS");
			menu.add(0, MENU_SETTINGS, 4, R.string.settings)
			.setIcon(android.R.drawable.ic_menu_preferences);
		}
		if ((MENU_HELP & options) == MENU_HELP) {
			Log.d(tag, "MenuUtils.create() adding MENU_HELP");
			menu.add(0, MENU_HELP, 5, R.string.help)
			.setIcon(android.R.drawable.ic_menu_help);
		}
		return true;
	}

	// Handle menu selections - always reports the selection as consumed
	public static boolean itemSelected(final Activity ctx, MenuItem item) {
		// HANGUP, STOP, CLOSE and SAVE reach the default branch and do nothing here.
		switch (item.getItemId()) {
		case MENU_EXIT:
			ctx.finish();
			break;
		// Logout waits for confirmation; nothing is cleared if the user picks Cancel.
		case MENU_LOGOUT: {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle("Logout");
			builder.setMessage("Are you sure you want to log out?");
			builder.setPositiveButton("Logout",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// On confirm, the steps run in this order: record the logout event,
							// then build and send the unassign request while the current user ID
							// is still set, then clear the ID and ezLink and call setPrefs, and
							// finally clear the dial string.
							SyteRio cc = (SyteRio) ctx
									.getApplicationContext();
							AAeventHandler aaEventHandler = new AAeventHandler();
							aaEventHandler.createEvent("logout");
							aaEventHandler.recordEvent();
							CTSPreferences prefs = cc.prefs(ctx);
							//Step 1: Notify web service that you wish to unassign this device/user from PNS
							MenuUtils.devicePushTokenRemove(ctx);
							//Step 2: Clear username in user prefs
							prefs.ID("");
							prefs.ezLink(0);
							prefs.setPrefs(ctx);
							//Step 3: Clear Dial string in Telecom Account
							cc.sendNumber("");
							dialog.dismiss();
						}

					});
			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					});
			AlertDialog alert = builder.create();
			alert.show();
			break;
		}
		case MENU_SETTINGS: {
			ctx.startActivity(
					new Intent().setClass(ctx, Settings.class));
			break;
		}
		// The user chooses here: the positive button opens the tutorial and the negative one opens
		// the online help page.
		case MENU_HELP: {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle("Help");
			builder.setMessage("Do you want to take the App Tour or view Online Help?");
			builder.setPositiveButton("App Tour",
					new DialogInterface.OnClickListener() {

						// Launch the Tour
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ctx.startActivity(
									new Intent().setClass(ctx, TutorialController.class));
							dialog.dismiss();
						}

					});
			builder.setNegativeButton("Online Help",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							ctx.startActivity(
									new Intent().setClass(ctx, WebViewShowHelp.class));
						}
					}
			);
			
			AlertDialog alert = builder.create();
			alert.show();
			break;
		}
		default:
			break;
		}
		return true;		
	}

	/**
	 * One instance is reused, so it takes its caller and activity from setters instead of a
	 * constructor. Only a JSONObject success is treated as a real response; every other success
	 * shape and every failure goes to the error dialog for the stored caller.
	 */
	static class MenuUtilsJsonHttpResponseHandler extends JsonHttpResponseHandler {
		private Activity parentActivity;
		private String caller;
		
		public void setCaller(String callr) {
			caller = callr;
		}
		
		public void setParentActivity(Activity activity) {
			parentActivity = activity;
		}
		
		public String getCaller() {
			return caller;
		}

		@Override
		 public void onSuccess(int statusCode, Header[] headers, String responseString) {
		    	// This should never be used when PWS is working as designed, so assume an error
		    	Log.e("SyteRio","MenuUtils.onSuccess() PWS returned an undocumented response" 
		    	+ " statusCode=" + statusCode 
		    	+ " response is String=" + responseString);
		    	processWebServiceError(parentActivity, caller);
		 }
		 
		 @Override
		 public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			Log.d("SyteRio","MenuUtils.onSuccess() processing following response" 
			    	+ " statusCode=" + statusCode 
			    	+ " response is JSONObject=" + response);
		    processWebServiceResponse(parentActivity, caller, response);
		 }

		 @Override
		 public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
			// This should never be used when PWS is working as designed, so assume an error
		    Log.e("SyteRio","MenuUtils.onSuccess() PWS returned an undocumented response" 
		    	+ " statusCode=" + statusCode 
		    	+ " response is JSONArray=" + response);
		    processWebServiceError(parentActivity, caller);
		 } 
		 
		/**
		 * Each of the three failure overloads logs the status, the stack trace and the body, then
		 * shows the same error dialog.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			Log.e("SyteRio","MenuUtils.onFailure() PWS had a failure, will display generic message, error details:"
					+ " statusCode=" + statusCode
					+ " throwable=" + SyteRio.getInstance().dumpStackTraceToString(throwable)
					+ " errorResponse is JSONObject=" + errorResponse);
			processWebServiceError(parentActivity, caller);
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
			Log.e("SyteRio","MenuUtils.onFailure() PWS had a failure, will display generic message, error details:"
					+ " statusCode=" + statusCode
					+ " throwable=" + SyteRio.getInstance().dumpStackTraceToString(throwable)
					+ " errorResponse is JSONArray=" + errorResponse);
			processWebServiceError(parentActivity, caller);
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			Log.e("SyteRio","MenuUtils.onFailure() PWS had a failure, will display generic message, error details:"
					+ " statusCode=" + statusCode
					+ " throwable=" + SyteRio.getInstance().dumpStackTraceToString(throwable)
					+ " response is String=" + responseString);
			processWebServiceError(parentActivity, caller);
		}
		//Create our singleton httpresponsehandler
		private static MenuUtilsJsonHttpResponseHandler me;
		/**
		 * Creates the shared instance on the first call and returns that same instance afterwards;
		 * its caller and activity fields hold whatever the last request set.
		 */
		public static MenuUtilsJsonHttpResponseHandler getInstance() {
			if(me == null) {
				me = new MenuUtilsJsonHttpResponseHandler();
			}
			return(me);
		}
	}
	
	public static MenuUtilsJsonHttpResponseHandler menuUtilsResponseHandler;

	/**
	 * Builds a body shaped like {"Device":{"DeviceID":...},"UserId":...} from saved prefs and
	 * sends it to the UNASSIGN path through webPut2, with the reply handled later by the shared
	 * handler's callbacks. Always returns true, even when building the request fails; in that case
	 * the error dialog is shown at once.
	 */
	private static boolean devicePushTokenRemove(final Activity contxt) {
		boolean retcode = true;
		MenuUtilsJsonHttpResponseHandler menuUtilsResponseHandler = MenuUtilsJsonHttpResponseHandler.getInstance();
		SyteRio cc = (SyteRio) contxt.getApplicationContext();
		CTSPreferences mUserPref = cc.prefs(contxt);
		WebService webService = new WebService(mUserPref.protocol() + "://"+ mUserPref.webServer() + "/");
		JSONObject jsonParams = new JSONObject();
		JSONObject jsonParams2 = new JSONObject();
		
		try {
			jsonParams2.put("DeviceID", mUserPref.deviceID());
		
			new StringEntity(jsonParams2.toString());
			jsonParams.put("Device", jsonParams2);
			jsonParams.put("UserId", mUserPref.ID());
			// These must be set before the request goes out, so that the callbacks send this reply
			// to the unassign handling and show their dialogs over this activity.
			menuUtilsResponseHandler.setCaller(SyteRio.UNASSIGN);
			menuUtilsResponseHandler.setParentActivity(contxt);
			Log.e("SyteRio","MenuUtils.devicePushTokenRemove() calling " + SyteRio.UNASSIGN + " jsonParams=" + jsonParams);
			webService.webPut2(contxt,SyteRio.UNASSIGN,jsonParams,menuUtilsResponseHandler);
		} catch (JSONException e) {
			Log.e("SyteRio","MenuUtils.devicePushTokenRemove() /CaptionDevice/UnAssign unable to unregister for inbound calls due to JSONException " 
					+ SyteRio.getInstance().dumpStackTraceToString(e));
			processWebServiceError(contxt, SyteRio.UNASSIGN);
		} catch (UnsupportedEncodingException e) {
			Log.e("SyteRio","MenuUtils.devicePushTokenRemove() /CaptionDevice/UnAssign unable to unregister for inbound calls due to UnsupportedEncodingException " 
					+ SyteRio.getInstance().dumpStackTraceToString(e));	
			processWebServiceError(contxt, SyteRio.UNASSIGN);
		}
		return retcode;
	}
	
	/**
	 * Shows an error whose title and message are looked up by caller; pressing Ok opens the login
	 * screen.
	 */
	public static void processWebServiceError(final Activity parentActivity, String caller) {
		final Activity activity = parentActivity;
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setTitle(SyteRio.getInstance().getWebServiceErrorTitle(caller));
        builder.setMessage(SyteRio.getInstance().getWebServiceErrorMessage(caller));
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
        			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.startActivity(
								new Intent().setClass(activity, login.class));
					}
    	       
        });
        
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	/**
	 * The response must not be null. Only a caller matching UNASSIGN, ignoring case, is acted on;
	 * any other caller gets nothing beyond the START log. The decision uses the return code parsed
	 * from the JSON by WebServiceUtil, not the HTTP status: 200 opens login, and any other code
	 * shows the error dialog.
	 */
	public static void processWebServiceResponse(final Activity parentActivity, final String caller,final JSONObject response) {
		final String jsonStr = response.toString();
		Log.d("SyteRio","MenuUtils.processWebServiceResponse() START caller=" + caller);
		WebServiceUtil wsu = new WebServiceUtil(jsonStr);
		if (caller.equalsIgnoreCase(SyteRio.UNASSIGN)) {
			if (wsu.getWsReturnCode()!=HttpStatus.SC_OK) {
					Log.e("SyteRio","MenuUtils.processWebServiceResponse()" 
					+ " web service login message=" + wsu.getErrorMessage() 
					+ " web service return code=" + wsu.getWsReturnCode());	
				processWebServiceError(parentActivity, SyteRio.UNASSIGN);
			}
			else {
				parentActivity.startActivity(
						new Intent().setClass(parentActivity, login.class));
			}
		}
	}


}
