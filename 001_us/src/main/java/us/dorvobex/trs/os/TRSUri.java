/*
 * Handles an incoming "cc" URI. The number comes from the scheme-specific part before any "?" and
 * the callback number from the URI query. For the PROMPTDIAL action it asks whether to place a
 * relay call or an ordinary voice call. Otherwise it goes straight to the Conversation screen. If
 * no callback number was given, the one saved in preferences is used. The activity finishes itself
 * once it has launched the next screen.
 */
package us.dorvobex.trs.os;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.cc.R;
import us.dorvobex.trs.ui.Conversation;

public class TRSUri extends Activity {


	private String mNumber;
	/**
	 * May be null (no query) or empty; getCBNumber replaces either with the saved preference
	 * value.
	 */
	private String mCBNumber;
	/**
	 * Base context used to load preferences and to start the voice call from inside the dialog
	 * callback.
	 */
	private Context mContext;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// start with an empty callback number; it may be filled from the URI query below
	    setCBNumber("");

	    String action = getIntent().getAction();
	    Uri data = getIntent().getData();
	    
	    {
	    	// Must be set before any getCBNumber call, because the preference fallback needs a
	    	// context.
	    	mContext = getBaseContext();
	    	if (data.getScheme().equals("cc")) {
	    		// Everything after "?" is dropped, so "cc:5551234?x" gives the number "5551234".
	    		String schemeSpecificPart = data.getSchemeSpecificPart().split("\\?")[0];
	    		setNumber(schemeSpecificPart);
	    		String query = data.getQuery();
	    		setCBNumber(query);
	    	}
	    }
		
	    // Only PROMPTDIAL shows the choice. Any other action with a "cc" URI starts the relay call
	    // directly, parsing the URI again.
	    if (action.equals("us.dorvobex.intent.PROMPTDIAL")) {
	    	final String[] items={getString(R.string.makeCTSCall), getString(R.string.makeVoiceCall)};
	    	ArrayAdapter<String> adapter=
	    			new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
	    	new AlertDialog.Builder(this).setTitle(R.string.app_name).setIcon(R.drawable.icon).setCancelable(true).setAdapter(adapter, new DialogInterface.OnClickListener()
	          {
	              public void onClick(DialogInterface dialog, int item) {
	              	// Item 0 is the first list entry (the relay call) and item 1 is the voice
	              	// call, matching the order of items above.
	              	if (item==0) {
	    				{
	    					startCall(getNumber(), getCBNumber());
	    				}
	              	} else if (item==1) {
	              		Intent intent=new Intent(Intent.ACTION_CALL,
	              															Uri.fromParts("tel", Uri.decode("+"+getNumber()), null));
	              		// NEW_TASK is needed because the call is started from the base context,
	              		// not from this activity.
	              		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	              		mContext.startActivity(intent);
	              		finish();
	              	}
	              	
	              	dialog.dismiss();
	              }
	          }).show();
	    } else if (data.getScheme().equals("cc")) {
	    	String schemeSpecificPart = data.getSchemeSpecificPart().split("\\?")[0];
	    	setNumber(schemeSpecificPart);
    		String query = data.getQuery();
    		setCBNumber(query);
	    	startCall(getNumber(),getCBNumber());
	    }
	}
	



	/**
	 * Builds "cc:<number>#<callback>" and passes it to Conversation; the number "5551234" with
	 * callback "5559876" gives "cc:5551234#5559876". A null callback leaves off the "#" part.
	 * SINGLE_TOP lets a Conversation already at the top receive the intent instead of stacking a
	 * new one.
	 */
	private void startCall(String number, String cbNumberNull) {
        Intent intent = new Intent();
        intent.setClass(this, Conversation.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	{
    		String callURI = "cc:"+number;
    		if (cbNumberNull != null) {
    			callURI += "#" + cbNumberNull;
    		}
    		intent.setData(Uri.parse(callURI));
    	}
    	
    	Log.d(SyteRio.tag, "TRSUri.startCall() calling startActivity(Conversation.class) with Intent.getData()=="+intent.getData());
	    startActivity(intent);
		// Finishing keeps this pass-through activity out of the back stack.
		finish();
	}

	private void setNumber(String v) {
		this.mNumber = v;
	}

	private String getNumber() {
		return this.mNumber;
	}
	
	public void setCBNumber(String v) {
		this.mCBNumber = v;
	}

	// return callback number, falling back to the stored preference when none was given
	public String getCBNumber() {
		// A null or empty value loads a fresh CTSPreferences, which rereads all settings. The
		// result is cached, so later calls reload only if it is still empty.
		if (mCBNumber == null || mCBNumber.length() == 0) {
			// get from the user preferences
			CTSPreferences prefs = new CTSPreferences(mContext);
			mCBNumber = prefs.phoneNumber();
		}

		return this.mCBNumber;
	}
	
	
}
