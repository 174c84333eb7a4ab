/*
 * Settings screen for vibration, text size, caption saving and the callback number instructions,
 * backed by the CTSPreferences object from SyteRio. onCreate binds the widgets, fills first-run
 * defaults, then loads the stored values into them. The vibrate box, the seek bar and the
 * save-captions box each write their state back through saveSettings or setSaveCaptions and
 * persist it with setPrefs. An event handler gathers one message per kind of change and is
 * recorded when Back is pressed. onResume and onPause resume and pause the insights session, and
 * onResume chooses between the callback instructions and the button that opens
 * WebViewRecordNumber.
 */
package us.dorvobex.trs.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.cc.R;
import us.dorvobex.cc.ui.AAeventHandler;
import us.dorvobex.core.UserPreferences;
import us.dorvobex.trs.os.CTSPreferences;

/**
 * Of the listener interfaces, only the checked-change and seek-bar progress callbacks do work; the
 * preference-change and click callbacks are empty.
 */
public class Settings extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, View.OnClickListener {
	
	private CTSPreferences prefs;
	
// State variables for collecting the settings	
	private int dialerOptionIndex; //0=dodialer 1=promptdialer 2=nodialer
	/**
	 * These flags let saveSettings append each change message at most once per screen, however
	 * often the value moves.
	 */
	private boolean vibrateChangeLogged = false;
	private boolean textSizeChangeLogged = false;
	
// Widgets that get adjusted	
	private CheckBox saveSettingsCB;
	private CheckBox mBGVib;
	private TextView mOprText;				// TextView for OPRs text: used to target size
	private TextView mMyText;				// TextView for the user's text: used to target size
	private SeekBar mTextSize;				// Selector for the Text Size options

	private Button deleteSavedCaptionsB;
	private TextView atThePromptTV;
	private TextView callbackInstructions2;
	private TextView callbackNumberInstructions1;
	private TextView dialTheSyteRioTV;
	private TextView tellYourCallersTV;
	private Button setCallbackNumber;
	private TextView assistedNumber;
	private TextView ivrNumber;
	private TextView setCallbackNumberHeader;

	AAeventHandler aaEventHandler;	
	/**
	 * Holds this activity so that anonymous listeners, where this means the listener, can build
	 * dialogs and start activities.
	 */
	Activity enclosingActivity;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        aaEventHandler = new AAeventHandler();
        aaEventHandler.createEvent("settings change");

        enclosingActivity = this;
        setContentView(R.layout.bettersettings);
        setTitle(R.string.settings);
        
        saveSettingsCB = (CheckBox)findViewById(R.id.savecaptionsetting);
        deleteSavedCaptionsB = (Button)findViewById(R.id.deleteAllSavedCaptions);

    	mOprText = (TextView) findViewById(R.id.oprtext);
        mMyText = (TextView) findViewById(R.id.mytext);
        
    	mBGVib = (CheckBox) findViewById(R.id.vib);
    	
        mTextSize = (SeekBar) findViewById(R.id.textsize);  
    	mTextSize.setOnSeekBarChangeListener(this);
    	// Progress 0 to 30 is an offset added to UserPreferences.BASE_TEXT_SIZE, so progress 12
    	// shows text at base plus 12.
    	mTextSize.setMax(30);
    	
        SyteRio cc = (SyteRio)getApplicationContext();
        prefs = cc.prefs(this);
    	
        // Defaults come first so that setCurrentValues reads filled preferences; setDefaultValues
        // also registers the change listener that onDestroy removes.
        setDefaultValues();
        setCurrentValues();

    	// Without caption saving, the delete button stays disabled and gets no listener.
    	if(cc.isCaptionSaveEnabled() == true)
    	{

    		deleteSavedCaptionsB.setOnClickListener(new View.OnClickListener() {


    			public void onClick( View v) {

    				AlertDialog alrtConfirmation;
    				AlertDialog.Builder buildrConfirmation = new AlertDialog.Builder(enclosingActivity);

    				buildrConfirmation.setTitle("Are you sure ...");
    				buildrConfirmation.setMessage("you want to delete all of your saved captions?");

    				buildrConfirmation.setPositiveButton("Yes",
    						new DialogInterface.OnClickListener()
    				{
    					public void onClick( DialogInterface dialog, int which)
    					{
    						// now actually do the work
    						File fileToDelete;
    						File f = getFilesDir();
    						boolean deleteError = false;

    						// Each subdirectory of the app's files directory is emptied of regular
    						// files and then removed; files lying directly in the files directory
    						// are left alone.
    						for( File dirsToDelete : f.listFiles())
    						{
    							if( dirsToDelete.isDirectory())
    							{
    								File[] filesToDelete = dirsToDelete.listFiles();
    								for( File currentFile : filesToDelete)
    								{
    									fileToDelete = currentFile;
    									Log.d("SyteRio", "Settings.onCreate deleteSavedCaptionsB.onClick() fileToDelete="+fileToDelete.getAbsolutePath());
    									if( fileToDelete.isFile())
    									{
    										fileToDelete.delete();
    									}
    								} // for( File currentFile
    								// Only a failed directory removal counts as an error; single
    								// file deletions are not checked, so a directory that still
    								// holds anything fails here.
    								if( false == dirsToDelete.delete())
    								{
    									deleteError = true;
    								}
    							}
    						} // for( File dirsToDelete : f.listFiles())

    						// Success shows a toast; failure closes the confirmation and opens a
    						// separate error dialog with only an OK button.
    						if( false == deleteError)
    						{
    							Toast.makeText(getApplicationContext(), "Saved " +
    									"Captions Deleted!", Toast.LENGTH_LONG).show();
    							dialog.dismiss();
    						}
    						else
    						{
    							dialog.dismiss();
    							AlertDialog alrt2;
    							AlertDialog.Builder buildr2 = new AlertDialog.Builder(enclosingActivity);

    							buildr2.setTitle("Error ...");
    							buildr2.setMessage("Failed to delete saved captions file.");

    							buildr2.setPositiveButton("OK",
    									new DialogInterface.OnClickListener()
    							{
    								public void onClick( DialogInterface dialog, int which) {
    									dialog.dismiss();
    								}

    							});
    							alrt2 = buildr2.create();
    							alrt2.show();
    						}

    					}
    				});

    				buildrConfirmation.setNegativeButton("No",
    						new DialogInterface.OnClickListener()
    				{
    					public void onClick( DialogInterface dialog, int which) {
    						dialog.dismiss();
    					}
    				});

    				alrtConfirmation = buildrConfirmation.create();
    				alrtConfirmation.show();
    			}
    		});
    	} // if(cc.isCaptionSaveEnabled() == true)
    	else
    	{  // Saving Captions is not available on this device
    		deleteSavedCaptionsB.setEnabled(false);
    	}

		saveSettingsCB.setChecked(prefs.getSaveCaptions());

		saveSettingsCB.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				
				// Availability is checked again at click time; when it is off, the box is
				// unchecked and the stored preference stays as it was.
				if (SyteRio.getInstance().isCaptionSaveEnabled() == true) {
					
					if(((CheckBox) v).isChecked()) {
						prefs.setSaveCaptions(true);
					}
					else {
						prefs.setSaveCaptions(false);
					}

					// saveSettings writes the vibrate and text size state as well as the caption
					// flag.
					saveSettings();
				}
				else {  // Saving Captions is not available on this device
					saveSettingsCB.setChecked(false);

					Toast.makeText(getApplicationContext(), "Saving " +
							"Captions is not available on this device", Toast.LENGTH_LONG).show();
				}
			}
		});
		// This listener is attached after setCurrentValues has set the box, so loading the stored
		// value does not start a save.
		mBGVib.setOnCheckedChangeListener(this);
    }

	@Override
	public void onPause() {
		super.onPause();
		
		Log.d("SyteRio", "Settings.onPause() START");

		Log.d("SyteRio", "Settings.onPause() AmazonInsights pauseSession()");
        SyteRio.getInstance().getInsightsInstance().getSessionClient().pauseSession();

		Log.d("SyteRio", "Settings.onPause() SyteRio.submitEvents()");	    
		// The events gathered so far are submitted on every pause.
		SyteRio.getInstance().submitAAEvents();  // The SyteRio event we record
		
		Log.d("SyteRio", "Settings.onPause() END");
	}	

	@Override
	public void onResume() 
	{
		super.onResume();

		Log.d("SyteRio", "Settings.onResume() AmazonInsights resumeSession()");
        SyteRio.getInstance().getInsightsInstance().getSessionClient().resumeSession();

		SyteRio cc = (SyteRio)getApplicationContext();
		CTSPreferences lprefs = cc.prefs(this);
		
		dialTheSyteRioTV = (TextView)findViewById(R.id.dialTheSyteRio);
		tellYourCallersTV = (TextView)findViewById(R.id.tellYourCallers);
	    atThePromptTV = (TextView)findViewById(R.id.atThePrompt);

	    // The prompt text is built even when the number is empty; the line is then hidden below.
	    atThePromptTV.setText("-At the prompt, key in " +
				PhoneNumberUtils.formatNumber(lprefs.getIncomingCallNumber()) + " and press #");

		
		// An empty incoming call number hides all three instruction lines and wires the button to
		// open WebViewRecordNumber; otherwise the lines show and the button is hidden. Because
		// this runs on every resume, coming back from that page checks the number again.
		if (lprefs.getIncomingCallNumber().equals("")) {
			dialTheSyteRioTV.setVisibility(View.GONE);
			tellYourCallersTV.setVisibility(View.GONE);
		    atThePromptTV.setVisibility(View.GONE);
			
			setCallbackNumber = (Button)findViewById(R.id.setCallbackNumber);
			setCallbackNumber.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick( View v) 
				{
			        aaEventHandler.appendMessage("accessing inbound calling number website");

					Intent intent = new Intent();
					intent.setClass(enclosingActivity, us.dorvobex.trs.ui.WebViewRecordNumber.class);
	                startActivity(intent);
				}
			});
		} else {
			dialTheSyteRioTV.setVisibility(View.VISIBLE);
			tellYourCallersTV.setVisibility(View.VISIBLE);
		    atThePromptTV.setVisibility(View.VISIBLE);
			
			setCallbackNumber = (Button)findViewById(R.id.setCallbackNumber);
			setCallbackNumber.setVisibility(View.GONE);
		}
		
	}
	
    @Override
    public void onDestroy() 
    {
    	super.onDestroy();
    	// Matches the registration made in setDefaultValues during onCreate.
    	prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

	@Override
	public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) 
	{

	}
	
	@Override
	public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) 
	{
		saveSettings();
	}  

	@Override
	public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) 
	{
		// Only user drags count; the programmatic setProgress in setCurrentValues leaves fromUser
		// false, so it neither changes the preview nor saves.
		if (fromUser) 
		{
			// For example, progress 8 gives BASE_TEXT_SIZE plus 8 for both preview texts.
			float sz = UserPreferences.BASE_TEXT_SIZE + progress;
			
			// Since we just want to change the textSize of the view, its sufficient to just set the new size.
			mOprText.setTextSize(sz);
			mMyText.setTextSize(sz);
			
			saveSettings();
		}
	}

	@Override
	public void onBackPressed() {
		// The gathered change messages are recorded before the screen closes.
		aaEventHandler.recordEvent();
	    finish();
	}

	@Override
	public void onStartTrackingTouch( SeekBar seekBar ) {
	}

	@Override
	public void onStopTrackingTouch( SeekBar seekBar ) {
	}

	@Override
	public void onClick( View v ) 
	{

	}
	
	private void chooseCallHandling() 
	{
		// Item order fixes the mapping below: 0 is dodialer, 1 is promptdialer, 2 is nodialer, the
		// same index kept in dialerOptionIndex.
		final CharSequence[] items = { getString(R.string.handlecalls), getString(R.string.promptforcalls), getString(R.string.nocalls) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.handlecalltitle);
		builder.setCancelable( true );
		builder.setSingleChoiceItems(items, dialerOptionIndex, new DialogInterface.OnClickListener() 
		{
		    public void onClick( DialogInterface dialog, int item ) 
		    {
		    	dialerOptionIndex = item;
		    	if( item == 0) 
		    	{
		    		prefs.dialerOption("dodialer");
		        } else if( item == 1) {
		    		prefs.dialerOption("promptdialer");
		        } else if( item == 2) {
		    		prefs.dialerOption("nodialer");
		        }
		    	
		    	saveSettings();
		    	// Saving and then reloading keeps the widgets in step with the stored values.
		    	setCurrentValues();
		        dialog.dismiss();
		    }
		} );
		AlertDialog alert = builder.create();
		alert.show();
	}
    
    /**
     * Saves the state of the selections made by the user to the persistent store.
     */
    private void saveSettings() 
    {
		// The comparison runs before the new value is written, so it sees a real change from the
		// stored state.
		if( prefs.vibrate() != mBGVib.isChecked() && !vibrateChangeLogged) {
			aaEventHandler.appendMessage("changing vibrate");
			vibrateChangeLogged = true;
		}
		prefs.vibrate(mBGVib.isChecked());

		// The stored text size is the seek bar offset, not the final size, so both the comparison
		// and the write use the raw progress.
		if( (int)prefs.textSize() != mTextSize.getProgress() && !textSizeChangeLogged) {
			aaEventHandler.appendMessage("changing text size");
			textSizeChangeLogged = true;
		}
		prefs.textSize(mTextSize.getProgress());

    	prefs.setPrefs(this);
	};
	
	/**
	 * Sets the selections in the UI to the selections previously made by the user (if any).
	 */
	private void setCurrentValues()
	{
		mBGVib.setChecked(prefs.vibrate());
		
        // A stored 10 sets the bar to 10 and both previews to BASE_TEXT_SIZE plus 10.
        float sz = prefs.textSize();
        mTextSize.setProgress((int)sz);
        sz += UserPreferences.BASE_TEXT_SIZE;
		mOprText.setTextSize(sz);
		mMyText.setTextSize(sz);
	}

	/**
	 * Sets default values for the settings if no values already exist 
	 */
	private void setDefaultValues() {
		// An empty host marks first use, and then a fixed host, the default port, vibration on,
		// the default colour and text size and an empty ID are stored and written together.
		if( prefs.host().equals("")) {
			prefs.host("css.prod.relay.example");
			prefs.port(UserPreferences.DEFAULT_PORT);
			prefs.vibrate(true);
			prefs.bgColor(UserPreferences.DEFAULT_BG_COLOR);
			prefs.textSize(UserPreferences.DEFAULT_TEXT_SIZE);
			prefs.ID("");
			prefs.setPrefs(this);
		}
		// Registration happens on every call, whether or not defaults were written.
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
}
