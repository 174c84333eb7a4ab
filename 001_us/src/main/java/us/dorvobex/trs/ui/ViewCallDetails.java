/*
 * Shows the details of one call from string extras: contact name, digits of the number, duration,
 * start time and how long ago it was, plus a star that writes the contact's starred flag to the
 * contacts provider. It then finds the one subdirectory of the app's files directory whose name
 * matches the number. When saving captions is on, it reads the transcript file named by the
 * "timestamp" extra into the list; otherwise it shows a hint or an alert. The buttons go back,
 * create or edit the contact, dial the number, or hand it to the application's sendNumber. The
 * caller must supply "favorite", "contactId", "duration" and "callStartTimestamp" as numeric
 * strings, since they are parsed with no fallback.
 */
package us.dorvobex.trs.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.cc.R;
import us.dorvobex.core.Caption;
import us.dorvobex.trs.os.CTSPreferences;

public class ViewCallDetails extends Activity {
	/**
	 * Mirrors the star image so each tap knows which STARRED value to write next; it is set from
	 * the "favorite" extra only for a valid contact.
	 */
	boolean starOn = false;
	/**
	 * Holds the contactId extra for the star listener's update selection; it stays 0 when the
	 * extra is zero or negative, and then no listener is attached.
	 */
	long globalContactId = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewcalldetails);

		Intent intent = getIntent();

		String name = intent.getStringExtra("name"); // name of contact
		TextView contactName = (TextView) findViewById(R.id.contact_name);
		contactName.setText(name);

		String phoneNumberForInsertUpdateOrCall;
		// A value of 1 lights the star; any other number leaves it off.
		int favorite = Integer.parseInt(intent.getStringExtra("favorite"));

		// A value above zero marks a saved contact; this choice drives both the star and which of
		// the create or update buttons gets a listener.
		long contactId = Long.parseLong(intent.getStringExtra("contactId"));
		CTSPreferences mPrefs = SyteRio.getInstance().getPrefs();

		String duration = intent.getStringExtra("duration");
		// The extra counts whole seconds; it is turned into milliseconds only when shown.
		int durationInt = Integer.parseInt(duration);

		String timestamp ;

		ImageView star = (ImageView) findViewById(R.id.star);
		if (contactId > 0) { // valid contact
			globalContactId = contactId;
			if (favorite == 1) {
				star.setImageResource(R.drawable.star_big_on);
				starOn = true;
			} else {
				star.setImageResource(R.drawable.star_big_off);
				starOn = false;
			}

			star.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) { // toggles the starred flag of the contact

					ImageView iv = (ImageView) view;
					// Each tap flips starOn and the image, then writes STARRED 0 or 1 to the
					// Contacts row whose _ID equals globalContactId, so the provider follows the
					// on-screen star.
					if (starOn == true) {
						starOn = false;
						iv.setImageResource(R.drawable.star_big_off);

						ContentValues v = new ContentValues();
						v.put(ContactsContract.Contacts.STARRED, 0);
						getContentResolver()
								.update(ContactsContract.Contacts.CONTENT_URI,
										v,
										ContactsContract.Contacts._ID + "=?",
										new String[] { globalContactId + "" });
					} else {
						starOn = true;
						iv.setImageResource(R.drawable.star_big_on);

						ContentValues v = new ContentValues();
						v.put(ContactsContract.Contacts.STARRED, 1);
						getContentResolver()
								.update(ContactsContract.Contacts.CONTENT_URI,
										v,
										ContactsContract.Contacts._ID + "=?",
										new String[] { globalContactId + "" });
					}

				}
			});

		} else {
			// With no contact there is nothing to star, so the star shows off and has no listener.
			star.setImageResource(R.drawable.star_big_off);
		}

		// put duration information in TextView field
		TextView durationTV = (TextView) findViewById(R.id.call_duration);
		// Example: a "duration" of 3725 becomes 3725000 ms and shows as 01:02:05.
		durationTV.setText(getDurationString(durationInt * 1000));

		String fixedDir = intent.getStringExtra("number");
		// Removes every non-digit, so "(555) 123-4567" becomes "5551234567"; this digit string is
		// what is shown, matched against directory names, dialled and sent.
		fixedDir = fixedDir.replaceAll("[\\D]", "");

		// put number in TextView field
		TextView number = (TextView) findViewById(R.id.contact_phone);
		number.setText(fixedDir);
		
        // Copied into its own variable because the file filter and the button listeners below
        // capture it.
        phoneNumberForInsertUpdateOrCall = fixedDir;
		// show call date and time
		String startCallTimestamp = intent
				.getStringExtra("callStartTimestamp");
		// The start time is epoch milliseconds, used both for the formatted date and for the
		// relative text against the current time.
		long startCallMillis = Long.decode(startCallTimestamp);		
		
		// Month/day/year, then a 12-hour clock with the AM/PM marker straight after the minutes,
		// in the device's default locale.
		SimpleDateFormat formatter2 = new SimpleDateFormat("MM/dd/yyyy hh:mma");
		Date startCallDate = new Date(startCallMillis);
		String startCallString = formatter2.format(startCallDate);
		TextView callDateTV = (TextView) findViewById(R.id.call_date);
		callDateTV.setText(startCallString);
		
		// Abbreviated relative text, for example "5 min. ago", with minutes as the smallest unit.
		String daysAgo = (String) DateUtils.getRelativeTimeSpanString(
				startCallMillis, System.currentTimeMillis(),
				android.text.format.DateUtils.MINUTE_IN_MILLIS,
				android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE);
		
		TextView descOfHowLongAgoTV = (TextView) findViewById(R.id.text_desc_of_how_long_ago);
		descOfHowLongAgoTV.setText(daysAgo);
		
		
		// read from file
		timestamp = intent.getStringExtra("timestamp");
		Log.d("SyteRio","ViewCallDetails fixedDir="+fixedDir+" timestamp=["+timestamp+"]");

		File saveDir;
		File saveFile;

		if (fixedDir != null) {

			// Keeps entries directly under the app's private files directory whose names
			// isPhoneNumberMatch pairs with the digits; a matching directory holds saved
			// transcripts for that number.
			File[] sdDirList = getFilesDir().listFiles(new FileFilter() {
		        
				@Override
		        public boolean accept(File pathname) {
		            return SyteRio.getInstance().isPhoneNumberMatch(pathname.getName(),phoneNumberForInsertUpdateOrCall);
		        }

		    });
			
			// Only exactly one match is used; no match, or several, shows the no-transcript alert.
			if (sdDirList.length != 1) {
				displayNoTranscriptAlert("No transcript available...","I'm sorry, but no saved captions are available for this call.");
			} else {
			
				saveDir = sdDirList[0];
				// The "timestamp" extra is joined onto the directory as given; isInsideDir checks
				// below that the result still lies inside it before anything is read.
				saveFile = new File(saveDir, timestamp);

				// A directory with no entries goes to the else branch, which shows the alert or
				// the Settings hint depending on the save-captions preference.
				if (saveDir != null && saveDir.list() != null
						&& saveDir.list().length > 0) {
					// With saving on, the transcript is read only if the file's canonical path
					// lies under the directory; otherwise the alert is shown.
					if (mPrefs.getSaveCaptions()) {
						if (isInsideDir(saveDir, saveFile))
							dumpSession(saveFile); // view call details
						else
							displayNoTranscriptAlert("No transcript available...","I'm sorry, but no saved captions are available for this call.");
					} else {
	
						// With saving off, the list shows a blank row and a hint to turn on Save
						// Captions in Settings instead of any captions; the rows are added to the
						// list the adapter holds.
						ArrayList<String> values = new ArrayList<String>();
						ListView listView = (ListView) this
								.findViewById(R.id.viewcalllistview);
						
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
								android.R.layout.simple_list_item_1,
								android.R.id.text1, values);
	
						listView.setAdapter(adapter);
	
						values.add(" ");
						values.add("To enable Save Captions, go to Settings.");
						listView.setSelection(0);
	
					}
				} else {
					if(mPrefs.getSaveCaptions()) {
						displayNoTranscriptAlert("No transcript available...","I'm sorry, but no saved captions are available for this call.");
				Log.d("SyteRio","ViewCallDetails fixedDir="+fixedDir +" contains no files");
					} else {
						ArrayList<String> values = new ArrayList<String>();
						ListView listView = (ListView) this
								.findViewById(R.id.viewcalllistview);
						
						ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
								android.R.layout.simple_list_item_1,
								android.R.id.text1, values);
		
						listView.setAdapter(adapter);
		
						values.add(" ");
						values.add("To enable Save Captions, go to Settings.");
						listView.setSelection(0);
					}
				}
			}
		} else {
			if(mPrefs.getSaveCaptions()) {
				displayNoTranscriptAlert("No transcript available...","I'm sorry, but no saved captions are available for this call.");
			} else {
				ArrayList<String> values = new ArrayList<String>();
				ListView listView = (ListView) this
						.findViewById(R.id.viewcalllistview);
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
						android.R.layout.simple_list_item_1,
						android.R.id.text1, values);

				listView.setAdapter(adapter);

				values.add(" ");
				values.add("To enable Save Captions, go to Settings.");
				listView.setSelection(0);
			}
			
		}
		

		// All six buttons come from the viewcalldetails layout; all but the create and update
		// buttons always get a listener.
		Button goBackButton = (Button) this.findViewById(R.id.go_back);
		Button goRecentHistoryButton = (Button) this.findViewById(R.id.go_to_recent_history);
		Button createContactButton = (Button) this.findViewById(R.id.Button_Create_Contact);
		Button updateExistingButton = (Button) this.findViewById(R.id.Button_Update_Existing);
		Button phoneCallButton = (Button) this.findViewById(R.id.phone_call);
		Button syteRioCallButton = (Button) this.findViewById(R.id.clear_captions_call);

		goBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// Like go-back, this only finishes, returning to whichever screen started this one.
		goRecentHistoryButton.setOnClickListener(new View.OnClickListener() {
				@Override
			public void onClick(View view) {
				finish(); // terminate to get back to recent history
			}
		});

		// The update button gets only a disabled-looking background and no listener, so tapping it
		// does nothing.
		if (contactId <= 0) { // no contact, so use button that will set one up
			createContactButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
	
								Intent addContactIntent = new Intent(
										Intent.ACTION_INSERT,
										ContactsContract.Contacts.CONTENT_URI);
							 
								addContactIntent.putExtra(
										ContactsContract.Intents.Insert.PHONE,
										phoneNumberForInsertUpdateOrCall);
								startActivity(addContactIntent);
		
						}
					});
			updateExistingButton
					.setBackgroundResource(R.drawable.blackbutton_btn_default_disabled_holo_light);
		} else { // contact exists; go to edit page
			// The create button likewise only looks disabled and gets no listener.
			createContactButton
					.setBackgroundResource(R.drawable.blackbutton_btn_default_disabled_holo_light);

			updateExistingButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Get the content URI for the selected item
							Uri uri = Uri
									.withAppendedPath(
											ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
											Uri.encode(phoneNumberForInsertUpdateOrCall));

							// The contact is looked up again by number rather than taken from the
							// contactId extra, so the editor opens for whichever contact owns the
							// number now.
							String contactId = "";
							String lookupKey = "";

							ContentResolver contentResolver = getContentResolver();
							Cursor contactLookup = contentResolver.query(
									uri,
									new String[] { ContactsContract.Contacts._ID,
											ContactsContract.PhoneLookup.LOOKUP_KEY },
									null, null, null);

							try {
								if (contactLookup != null
										&& contactLookup.getCount() > 0) {
									// When several contacts share the number, only the first row
									// is used.
									contactLookup.moveToNext();
									contactId = contactLookup.getString(contactLookup
											.getColumnIndex(ContactsContract.Contacts._ID));
									lookupKey = contactLookup
											.getString(contactLookup
													.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
								}
							} finally {
								if (contactLookup != null) {
									contactLookup.close();
								}
							}
							// the number no longer belongs to a contact: there is none to edit
							if (contactId.length() == 0)
								return;

							// The lookup URI is built from both _ID and lookup key and typed as
							// one contact item for ACTION_EDIT; the extra asks the editor to close
							// after saving, which returns the user here.
							Uri mSelectedContactUri = ContactsContract.Contacts
									.getLookupUri(Long.parseLong(contactId), lookupKey);
							Intent editIntent = new Intent(Intent.ACTION_EDIT);
							editIntent.setDataAndType(mSelectedContactUri,
									ContactsContract.Contacts.CONTENT_ITEM_TYPE);
							editIntent.putExtra("finishActivityOnSaveCompleted",
									true);
							startActivity(editIntent);

						}
					});
		}

		phoneCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_CALL);

				// ACTION_CALL places the call at once rather than opening the dialer; Android
				// requires the CALL_PHONE permission for it.
				intent.setData(Uri.parse("tel:" + phoneNumberForInsertUpdateOrCall));
				startActivity(intent);

			}
		});

		syteRioCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The application context is cast to SyteRio; after sendNumber gets the digits,
				// this screen closes.
				SyteRio application = (SyteRio) getApplicationContext();
				application.sendNumber(phoneNumberForInsertUpdateOrCall);

				finish(); // terminate to get back to recent history

			}
		});

	}

	/**
	 * Builds a modal alert with the given title and message and one OK button that only dismisses
	 * it; the activity stays open behind it.
	 */
	private void displayNoTranscriptAlert(String title, String mssg) {
		AlertDialog.Builder buildr = new AlertDialog.Builder(this);
	    buildr.setTitle(title);
	    buildr.setMessage(mssg);
	    buildr.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				    dialog.dismiss();
			}
	    });

	    AlertDialog alrt = buildr.create();
	    alrt.show();		
	}

	/**
	 * Adding the separator to the canonical directory path means "/a/b" does not accept "/a/bc/x";
	 * canonicalising the file resolves ".." and symbolic links first, so "../x" falls outside. An
	 * IOException from either path counts as outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	// Converts milliseconds to displayable String
	private String getDurationString(int milliseconds) {
		// Example: 3725000 ms is 3725 s, giving seconds 3725 % 60 = 5, minutes 62 % 60 = 2 and
		// hours 1.
		int seconds = (milliseconds / 1000) % 60;
		int minutes = (milliseconds / (1000 * 60)) % 60;
		int hours = (milliseconds / (1000 * 60 * 60)) % 24;

		return (twoDigitString(hours) + ":" + twoDigitString(minutes) + ":" + twoDigitString(seconds));
	}

	/**
	 * Pads to two digits: 0 gives "00", 7 gives "07", 45 gives "45".
	 */
	private String twoDigitString(int number) {

		if (number == 0) {
			return "00";
		}

		if (number / 10 == 0) {
			return "0" + number;
		}

		return String.valueOf(number);
	}

	/**
	 * The transcript is a Java serialized stream: ten session objects in a fixed order, then an
	 * ArrayList of Caption. The reads must keep exactly that order and those types; otherwise a
	 * ClassCastException or stream error leads to the read-failed alert.
	 */
	public void dumpSession(File transcriptFile) {
		String str,cmd;
		String info;
		Boolean remoteVideoVisibility;
		Boolean isBigVideoLocal;
		Boolean chatVisibility;
		Long videoHeight;
		Long videoWidth;
		Boolean activitiesContainerVisibility;
		Boolean echoVisibility;

		ObjectInputStream ois;
		// Records whether the stream was created, so close is tried only on a stream that was
		// opened.
		boolean fileOpened = true;

		ois = null;
		
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.viewcalldetaillayout);

		if (transcriptFile.exists()) {
			try {
				// If opening fails, the failure is sent to logExceptionToAA and logged, the
				// "unable to find" alert is shown, and no read is tried.
				ois = new ObjectInputStream(new FileInputStream(transcriptFile));
			} catch (Exception e) {
				SyteRio.getInstance().logExceptionToAA(e, "Exception ViewCallDetails.dumpSession()");
				Log.e("SyteRio.ViewCallDetails.dumpSession()",transcriptFile.getAbsolutePath()+" open failed, CANNOT restore, Exception message="+e.getMessage()+" stack trace="+SyteRio.getInstance().dumpStackTraceToString(e));
				displayNoTranscriptAlert("No transcript available ...","I'm sorry, but I was unable to find this transcript file.");				
				fileOpened = false;
			}
			if(fileOpened) {
				try {
					// the saved session fields come first; they are read and skipped
					str = (String) ois.readObject();
					videoHeight = (Long) ois.readObject();
					videoWidth = (Long) ois.readObject();
					info = (String) ois.readObject();
					remoteVideoVisibility = (Boolean) ois.readObject();
					isBigVideoLocal = (Boolean) ois.readObject();
					chatVisibility = (Boolean) ois.readObject();
					cmd = (String) ois.readObject();
					activitiesContainerVisibility = (Boolean) ois.readObject();
					echoVisibility = (Boolean) ois.readObject();

					// The adapter wraps this list, and the caption rows are added to it once it is
					// attached to the ListView.
					ArrayList<String> values = new ArrayList<String>();

					ListView listView = (ListView) this.findViewById(R.id.viewcalllistview);

					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
							android.R.id.text1, values);

					listView.setAdapter(adapter);

					// Each Caption's text becomes one row, in saved order; its type is only
					// logged.
					ArrayList<Caption> savedWordArray = (ArrayList<Caption>) ois.readObject();
					// insert all saved captions into the list, one per line
					for (Caption c : savedWordArray) {
						values.add(c.text());
						Log.d("SyteRio.ViewCallDetails.dumpSession()","Caption.text="+c.text()+" Caption.type="+c.type());

					}
					listView.setSelection(0);

				} catch (Exception e) {
					// A failed read leaves fileOpened true, so the stream is still closed below.
					SyteRio.getInstance().logExceptionToAA(e, "Exception Conversation.restoreSession() read failed, CANNOT restore");
					Log.e("SyteRio.ViewCallDetails.dumpSession()",transcriptFile.getAbsolutePath()+" read failed, CANNOT dump call data, Exception message="+e.getMessage()+" stack trace="+SyteRio.getInstance().dumpStackTraceToString(e));
					displayNoTranscriptAlert("No transcript available ...","I'm sorry, but I was unable to read this transcript file.");				
				}
			}
			
			// A close failure is only logged as a warning; the captions already read stay on
			// screen.
			if(fileOpened) {
				try {
					ois.close();
				} catch (IOException e) {
					Log.w("SyteRio.ViewCallDetails.dumpSession()",transcriptFile.getAbsolutePath()+" close failed BUT read succeeded so will try to restore"+e.getMessage()+" stack trace="+SyteRio.getInstance().dumpStackTraceToString(e));
				}
			} else {
				Log.d("SyteRio.ViewCallDetails.dumpSession()",transcriptFile.getAbsolutePath()+" open failed, skipping close");
			}
			
			
		} else {
			// If the transcript file does not exist, no stream is opened and the "no transcript
			// file" alert is shown.
			Log.d("SyteRio.Conversation.ViewCallDetails.dumpSession()", transcriptFile.getAbsolutePath()+" does not exist so CANNOT restore");					
			displayNoTranscriptAlert("No transcript available ...","I'm sorry, but no transcript file for this call was available.");				
				
		}
	}
}
