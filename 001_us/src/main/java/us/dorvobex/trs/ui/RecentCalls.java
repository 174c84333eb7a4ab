/*
 * Shows the device's recent calls in a list and lets the user call back, open call details, add or
 * edit contacts and delete saved caption files for a call. On a phone the rows come from the
 * platform call log; otherwise they come from a list of RecentCallLog objects serialized to a
 * private file. Both paths fill mRecentCallData, the list that the adapter, click handlers and
 * dialogs all index by row position. Two content observers only raise the volatile mChanged flag,
 * and onResume reads that flag to decide whether the phone list must be rebuilt. Per-row contact
 * data and photos are looked up lazily in getView and cached on each RecentCallLog.
 */
package us.dorvobex.trs.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.cc.R;
import us.dorvobex.cc.ui.AAeventHandler;
import us.dorvobex.core.CallerInfo;
import us.dorvobex.core.MenuUtils;
import us.dorvobex.core.RecentCallLog;

/**
 * Serves as the list's click and long-click listener itself, so both handlers get the row position
 * and read the entry at that index in mRecentCallData.
 */
public class RecentCalls extends Activity  implements  AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener 
{

	/**
	 * Name of the private file (resolved with getFileStreamPath and opened with openFileInput)
	 * that holds the serialized list read on non-phone devices.
	 */
	public static String RECENT_CALL_SER_FILE = "rc.ser";
	
	/**
	 * Built in onCreateView, which onCreate calls by hand, so every later method assumes these
	 * view, adapter and observer fields are already set.
	 */
	private ListView mRecentCallList;
	private RecentListAdapter mListAdapter;
	private CallLogContentObserver mContentObserver;
	private ContactContentObserver mContactObserver;
	private Activity mActivity;
	private Context mContext;
	private AAeventHandler aaEventHandler;
	
	/**
	 * Rows shown by the adapter, newest first on the phone path. buildListOnTablet may replace
	 * this reference with recentCallList, and then both fields point to the same list.
	 */
	private ArrayList<RecentCallLog> mRecentCallData;
	/**
	 * Last list read from RECENT_CALL_SER_FILE. It is still reused when the file is later missing,
	 * so a list read earlier can be shown again.
	 */
	private ArrayList<RecentCallLog> recentCallList;
	private HashMap<String, Integer> mFrequent = new HashMap<String, Integer>();
	
	/**
	 * Set by the observers, which may run off the main thread, and read and cleared on the main
	 * thread in onResume; volatile makes their write visible there.
	 */
	private volatile boolean mChanged = false;
	
    /**
     * Rebuilds the phone list only when an observer reported a change since the last resume, but
     * always re-reads the file on other devices. It then scrolls to the top and resumes the
     * insights session that onPause pauses.
     */
    @Override
    public void onResume() {
    	
        super.onResume();
        
		// Reset before any rebuild, so a change that the observers report while it runs triggers
		// one more rebuild on a later resume.
		boolean changed = mChanged;
		mChanged = false;
		// When we resume this activity we have to check to see if the user has modified the call-log
		// with the dialer then we need to rebuild
		if (SyteRio.getInstance().isRunningOnPhone()) {
		    // query for the heavy lifting for call log cursor data
		    if (changed)
		        buildList();		
		}
		else {
			buildListOnTablet();
		} 

		mRecentCallList.setSelectionFromTop(0,0);
		
	    SyteRio.getInstance().getInsightsInstance().getSessionClient().resumeSession();
	}
	
	/**
	 * Passes null for the inflater and the container, so onCreateView inflates the layout itself
	 * and installs it with setContentView; the event handler is created first because the click
	 * handlers record events on it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    
	    mActivity = this;
	    
	    aaEventHandler = new AAeventHandler();
	    aaEventHandler.createEvent("recent calls");
		
	    onCreateView(null,null,savedInstanceState);
	}
	
	/**
	 * Pauses the session that onResume resumes and submits the queued analytics events each time
	 * the screen leaves the foreground.
	 */
	public void onPause() {
		super.onPause();	
		SyteRio.getInstance().getInsightsInstance().getSessionClient().pauseSession();
		SyteRio.getInstance().submitAAEvents();
	}

	/**
	 * Unregisters the two observers that onCreateView registered, so they stop writing mChanged
	 * after the activity is gone.
	 */
	public void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mContentObserver);
		getContentResolver().unregisterContentObserver(mContactObserver);
	}
	
	/**
	 * Menu creation and selection both go through MenuUtils; the activity adds no items of its
	 * own.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return MenuUtils.create(menu, 208L, false, false);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuUtils.itemSelected(this, item);
	}

	/**
	 * Rebuilds mRecentCallData from the system call log and then tells the adapter to redraw.
	 * Because entries are cleared and recreated, each row's cached CallerInfo and photo are looked
	 * up again in getView.
	 */
	private void buildList() {
		Uri allCalls = CallLog.Calls.CONTENT_URI;
		mRecentCallData.clear(); 
		mFrequent.clear(); 
		// managedQuery ties the cursor to the activity's lifecycle, so it is never closed here.
		Cursor c = managedQuery(allCalls,null,  
	                            null,null, 
	                            null /* default uri sort */);
        if (c.moveToFirst()) {
             do{
            	 	RecentCallLog rcl = new RecentCallLog();
                 	// TYPE is read as a string and parsed. Only incoming, outgoing and missed are
                 	// mapped; any other type leaves direction as RecentCallLog sets it, and
                 	// getView then shows the missed icon for it, since that icon is its fallback.
                 	switch(Integer.parseInt(c.getString(c.getColumnIndex(CallLog.Calls.TYPE)))) {
                 		case CallLog.Calls.INCOMING_TYPE:
                     		rcl.direction = RecentCallLog.Direction.INBOUND;
                     		break;
                 		case CallLog.Calls.OUTGOING_TYPE:
                     		rcl.direction = RecentCallLog.Direction.OUTBOUND;
                     		break;
                 		case CallLog.Calls.MISSED_TYPE:
                     		rcl.direction = RecentCallLog.Direction.MISSED;
                     		break;
                 	}
                 	
                 	// The mLabel and mType values are copied from the log's cached fields, but
                 	// getView shows the label that CallerInfo finds instead.
                 	rcl.mNumber = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                 	rcl.mName = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME));
                 	rcl.mDate = c.getString(c.getColumnIndex(CallLog.Calls.DATE));
                 	rcl.mType = c.getInt(c.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE));
                 	rcl.mLabel = c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL));
                    rcl.duration = c.getString(c.getColumnIndex(CallLog.Calls.DURATION));
                    rcl.mCallerInfo = null;
                    rcl.mBitmapLookedup = false;
                    
             		// The log number "-1" is shown as "Private". Later taps still send this text,
             		// because onItemClick passes mNumber on as it is.
             		if (rcl.mNumber.equals("-1")) {
             			rcl.mNumber = "Private";
             		}
             		
             		// Empty or missing cached names become "(Unknown)". getView looks for that
             		// exact text and then shows the number in place of a name.
             		if (rcl.mName == null || (rcl.mName != null && rcl.mName.equals(""))) {
             			rcl.mName = "(Unknown)";
             		}
             		
             		// DATE holds milliseconds since the epoch. It is shown with the pattern
             		// "hh:mma MM-dd", that is 12-hour time with an AM/PM marker followed by
             		// month-day. The same string is later used as the name of the caption file to
             		// delete.
             		long date = Long.decode(rcl.mDate);
             		SimpleDateFormat df = new SimpleDateFormat("hh:mma MM-dd");
             		Date cal = new Date(date);
             		String newDate = df.format(cal);
             		rcl.timestamp2 = newDate;
             		// Inserting at index 0 reverses the cursor order, so with the default sort of
             		// oldest first, rows A, B, C become C, B, A and the newest call is at the top.
             		mRecentCallData.add(0, rcl); // we keep adding with new messages on top
            } while(c.moveToNext());
        }
        mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Fills the list from the serialized file. A successful read with a null list shows a single
	 * placeholder row, a non-empty list is shown directly, and an empty list shows no rows at all.
	 * A failed read also leaves the list empty.
	 */
	private void buildListOnTablet() {
		Log.d("SyteRio","RecentCalls.buildListOnTable START");
		mRecentCallData.clear(); 
		mFrequent.clear();
		
		// When the file is missing, the else branch falls back on whatever recentCallList holds
		// from an earlier read. It is null if no read has ever succeeded, and then the placeholder
		// is shown.
		if (recentCallListExists()) {
			if (readRecentCallList()) {
				Log.d("SyteRio","RecentCalls.buildListOnTablet readRecentCallList() "+"succeeded");
				if (recentCallList == null) {
					Log.d("SyteRio","RecentCalls.buildListOnTablet tmp is NULL");
					// The placeholder is recognised in getView only by this exact mName text, so
					// the two strings must stay identical.
					RecentCallLog rc = new RecentCallLog();
					rc.mName = "You have no recent calls";
					mRecentCallData.add(rc);
				} 
				else {
					if (!(recentCallList.isEmpty())) {
						for (RecentCallLog c : recentCallList) {
							Log.e("SyteRio","RecentCalls.buildListOnTablet "+"restoring RecentCallLog="+c.toString());
						}
						// Assigns the list reference instead of copying it, so the clear calls at
						// the next rebuild also empty recentCallList.
						mRecentCallData = recentCallList;           
					}
					else {
						Log.d("SyteRio","RecentCalls.buildListOnTablet tmp is EMPTY");
					}
				}

			} else {
				Log.e("SyteRio","RecentCalls.buildListOnTablet readRecentCallList() "+"FAILED");
			}
		} 
		else {
				if (recentCallList == null) {
					Log.d("SyteRio","RecentCalls.buildListOnTablet tmp is NULL");
					RecentCallLog rc = new RecentCallLog();
					rc.mName = "You have no recent calls";
					mRecentCallData.add(rc);
				} 
				else {
					if (!(recentCallList.isEmpty())) {
						for (RecentCallLog c : recentCallList) {
							Log.e("SyteRio","RecentCalls.buildListOnTablet "+"restoring RecentCallLog="+c.toString());
						}
						mRecentCallData = recentCallList;           
					}
					else {
						Log.d("SyteRio","RecentCalls.buildListOnTablet tmp is EMPTY");
					}
				}
		}
		// Needed after the list is cleared or replaced, otherwise the ListView keeps its old row
		// count and positions.
		mListAdapter.notifyDataSetChanged();  			
	}

	/**
	 * Tests for the file in the app's private files directory, the same place readRecentCallList
	 * opens it from.
	 */
	public boolean recentCallListExists() {
		File f = this.getFileStreamPath(RECENT_CALL_SER_FILE);
		return f.exists();
	}
	
	
	/**
	 * Returns true only when the stream opened and readObject returned a list, and only then is
	 * recentCallList set. A failed close is logged but does not change the result.
	 */
	public boolean readRecentCallList() {
		boolean restoreSuccessful = false;
		// Tracks whether ois was created, so the read and the close are skipped after a failed
		// open instead of calling them on a null stream.
		boolean fileOpened = true;
		ObjectInputStream ois = null;
		
	    File f = this.getFileStreamPath(RECENT_CALL_SER_FILE);
	    

		if (f.exists()) {
		    	
			try {	
	        		//  throws FileNotFoundException
	        		ois = new ObjectInputStream(openFileInput(RECENT_CALL_SER_FILE));
			} catch(Exception e) {
					// We are here because file open for input FAILED. Do not close since open failed.
					Log.e("SyteRio","RecentCalls.readRecentCallList() "+RECENT_CALL_SER_FILE+" open failed, CANNOT restore, Exception message="+e.getMessage()+" stack trace="+dumpStackTraceToString(e));			
					fileOpened = false;
			}

			if (fileOpened) {
					try {
						// throws IOException whenever the input has been read is at EOF.
						recentCallList = (ArrayList<RecentCallLog>)ois.readObject(); 
						for (RecentCallLog c : recentCallList) {
							Log.d("SyteRio","RecentCalls.readRecentCallList() "+"restoring RecentCallLog="+c.toString());
				
						}
						// Setting the flag only after the logging loop means a null deserialized
						// object, which makes that loop throw, is reported as a failed read.
						restoreSuccessful = true;
        		
					} catch (Exception e) {
						Log.e("SyteRio","RecentCalls.readRecentCallList() "+RECENT_CALL_SER_FILE+" read failed, CANNOT restore, Exception message="+e.getMessage()+" stack trace="+dumpStackTraceToString(e));
						restoreSuccessful = false;
					}
			}
	        
			// Closing runs whether the read succeeded or not, because the stream was opened in
			// both cases.
			if (fileOpened) {
	        	
					try {
						ois.close();
					} catch (IOException e) {
						if (restoreSuccessful)
							Log.w("SyteRio","RecentCalls.readRecentCallList() "+RECENT_CALL_SER_FILE+" close failed BUT read succeeded Exception message="+e.getMessage()+" stack trace="+dumpStackTraceToString(e));				
						else
							Log.w("SyteRio","RecentCalls.readRecentCallList() "+RECENT_CALL_SER_FILE+" close failed AND read failed so CANNOT restore"+e.getMessage()+" stack trace="+dumpStackTraceToString(e));
							}
			} else {
						Log.d("SyteRio","RecentCalls.readRecentCallList() "+RECENT_CALL_SER_FILE+ " open failed, skipping close restoreSuccessful="+restoreSuccessful);
					
			}
	        
	   } else {
	        	Log.d("SyteRio","RecentCalls.readRecentCallList() "+RECENT_CALL_SER_FILE+ " does not exist so CANNOT restore");
	        	restoreSuccessful = false;

	   }
	    return restoreSuccessful;	
	}
	

	/**
	 * Gives the full stack trace as text so the log lines above can include it in a single
	 * message.
	 */
	public String dumpStackTraceToString(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}
	/**
	 * Also called from onCreate with a null inflater and container. The inflater is then taken
	 * from the system service, and the view becomes the activity's content because there is no
	 * container to attach it to.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
	   
	    // Base context used by getView to build CallerInfo lookups.
	    mContext = getBaseContext();
	    mContentObserver = new CallLogContentObserver();
 		if (inflater == null)
 		   inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    View view = inflater.inflate(R.layout.iprelayrecent, container, false);
	    if(container == null) {
	    	setContentView(view);
	    }
	    
	    // Single choice mode keeps one row highlighted. A transparent cache colour hint keeps a
	    // custom background from showing a solid colour while the list scrolls.
	    mRecentCallList = (ListView)view.findViewById(R.id.recentcalls);
	    mRecentCallList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	    
	    mRecentCallList.setCacheColorHint(Color.TRANSPARENT);
	    mListAdapter = new RecentListAdapter(this);
	    // Must exist before the adapter is attached and before the first build, because getCount
	    // reads its size.
	    mRecentCallData = new ArrayList<RecentCallLog>();
	    
	    mRecentCallList.setOnItemClickListener(this);
	    mRecentCallList.setOnItemLongClickListener(this);
	    
	    
	    mRecentCallList.setAdapter(mListAdapter);
	    Uri allCalls = CallLog.Calls.CONTENT_URI;
	    // Registered with notifyForDescendants set to true, so changes to any single call or
	    // contact entry also set mChanged.
	    getContentResolver().registerContentObserver(allCalls, true, mContentObserver);
	    mContactObserver = new ContactContentObserver();
	    getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, mContactObserver);
	    
	    // The first list is built here, and onResume rebuilds it later.
	    if (SyteRio.getInstance().isRunningOnPhone())
	    	buildList();
	    else
	    	buildListOnTablet();
	    
	    return view;
	}

	/**
	 * Records the tap as an event and passes the row's number, which can be "Private", to the
	 * application object to place the call.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	    {
			RecentCallLog rcl = mRecentCallData.get(position);
			aaEventHandler.appendMessage("sending ["+rcl.mNumber + "] to Call screen");
			aaEventHandler.recordEvent();
			((SyteRio)getApplicationContext()).sendNumber(rcl.mNumber);
	}
	
	
    /**
     * Holds the number between the long-click and the dialog's Yes callback, which reads it
     * through getAddingNumber once the user answers.
     */
    String AddingNumber = "";
    
    private String getAddingNumber() {
    	return AddingNumber;
    }
    
    private void setAddingNumber(String addingNumber) {
    	AddingNumber = addingNumber;
    }
    
	/**
	 * Returns true to consume the long-press, so it does not also count as a normal click.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id)
	{
		 // A contact ID of zero or less means getView found no matching contact. A row never bound
		 // by getView still has the ID that RecentCallLog sets, since the lookup runs only there.
		 if (mRecentCallData.get(position).mContactID <= 0) {  
	        setAddingNumber(mRecentCallData.get(position).mNumber);
	 		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage("Would you like to add \"" + getAddingNumber() + "\" to your contacts?")
	                .setTitle(getString(R.string.app_name))
	                .setIcon(R.drawable.icon)
	                .setCancelable(true)
	                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	        				Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI); 
	        				addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, getAddingNumber()); 
	        				startActivity(addContactIntent);    
	        				dialog.dismiss();
	                    }
	                })
	                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
	                	public void onClick (DialogInterface dialog, int which) {
	                		dialog.cancel();
	                	}
	                });
	        AlertDialog alert = builder.create();
	        alert.show();
		 }
		 else {
			 // Builds a contact URI of the form contacts URI + "/" + id, for example
			 // ".../contacts/42" for ID 42, and opens it with ACTION_VIEW.
			 Intent addContactIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" + Long.toString(mRecentCallData.get(position).mContactID)));
			 startActivity(addContactIntent);
		 }
				
		return true;
	
	}
	

	/**
	 * Only raises the dirty flag; the rebuild itself waits for the next onResume.
	 */
	private class CallLogContentObserver extends ContentObserver 
	{
		/**
		 * Passing a null Handler means onChange is not posted to a given thread, which is why
		 * mChanged is volatile.
		 */
		public CallLogContentObserver() {
 			super(null);
		}
			
		public void onChange(boolean selfChange) 
		{ 
			super.onChange(selfChange);
			mChanged = true;
		}
	}

	/**
	 * Contact edits can change the names and photos shown in rows, so they mark the list as
	 * changed just as call-log edits do.
	 */
	private class ContactContentObserver extends ContentObserver 
	{
		public ContactContentObserver() {
			super(null);
		}
			
		public void onChange(boolean selfChange) 
		{
			super.onChange(selfChange);
			mChanged = true;
		}
	}
	
	/**
	 * Reads mRecentCallData of the outer activity directly, so any change to that list must be
	 * followed by notifyDataSetChanged.
	 */
	private class RecentListAdapter extends BaseAdapter
	{	
		private LayoutInflater mInflater;
		/**
		 * Rounded default photo decoded once per adapter and shared by every row that has no
		 * contact.
		 */
		private Bitmap mDefaultBitmap;
		
		public RecentListAdapter(Context context)
		{
			
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount() 
		{
			return mRecentCallData.size();
		}
		
		/**
		 * Returns the position rather than the entry, so callers map it back through
		 * mRecentCallData themselves.
		 */
		public Object getItem(int position)
		{
			return position;
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		/**
		 * Reuses row views through ViewHolder and resets each view's visibility on every bind,
		 * because a recycled view may come from the placeholder row or from a contact row. It also
		 * fills each entry's cached CallerInfo, contact ID and photo the first time the row is
		 * bound.
		 */
		public View getView(final int position, View convertView, ViewGroup parent)
		{		
			Log.d("SyteRio","RecentCalls.getView() position="+position+" mRecentCallData.get(position)="+mRecentCallData.get(position));
			ViewHolder holder;
			// The layout is inflated without a parent, and the child views are looked up once and
			// cached in the tag.
			if (convertView == null) 
			{
				convertView = mInflater.inflate(R.layout.recentcalls, null);
				
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text1);
				holder.text2 = (TextView) convertView.findViewById(R.id.text2);
				holder.timestamp = (ImageView)convertView.findViewById(R.id.timestamp);
				holder.timestamp2 = (TextView)convertView.findViewById(R.id.date2);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.icon2 = (ImageView)convertView.findViewById(R.id.icon2);

				holder.photo = (ImageView)convertView.findViewById(R.id.photo);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}
			// The direction icon is set on every bind, so a recycled view shows its own row's.
			if (mRecentCallData.get(position).direction == RecentCallLog.Direction.INBOUND) {
				holder.icon.setImageResource(R.drawable.receivedconnected); 
			}
			else if (mRecentCallData.get(position).direction == RecentCallLog.Direction.OUTBOUND) {
				holder.icon.setImageResource(R.drawable.dialedconnected);
			}
			else {
				holder.icon.setImageResource(R.drawable.receivedmissed);	
			}
			
			// The contact lookup runs once per entry. It sets mContactID, which the long-click
			// handler, the add-contact icon and the dialog buttons use later.
			if (mRecentCallData.get(position).mCallerInfo == null) {
				mRecentCallData.get(position).mCallerInfo = new CallerInfo(mContext, mRecentCallData.get(position).mNumber, false);
				mRecentCallData.get(position).mContactID = mRecentCallData.get(position).mCallerInfo.GetContactID();
			}
			
			// Placeholder row: every other view is hidden, and the text spans the whole row as
			// centered multi-line text.
			if (mRecentCallData.get(position).mName.equals("You have no recent calls")) {
				holder.text2.setVisibility(View.GONE);
				holder.timestamp.setVisibility(View.GONE);
				holder.photo.setVisibility(View.GONE);
				holder.icon.setVisibility(View.GONE);
				holder.timestamp.setVisibility(View.GONE);
				holder.timestamp2.setVisibility(View.GONE);
				holder.icon2.setVisibility(View.GONE);
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
				holder.text.setSingleLine(false);
				holder.text.setText("\n\nYou have no recent calls          ");
				holder.text.setGravity(Gravity.CENTER_HORIZONTAL);
				holder.text.setLayoutParams(params);
				
			}
			else {
				// The normal row restores single-line text, wrap-content size and visible child
				// views, undoing anything the placeholder layout left on a recycled view.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				holder.text.setSingleLine(true);
				holder.text.setGravity(Gravity.LEFT);
				holder.text.setLayoutParams(params);
				holder.text2.setVisibility(View.VISIBLE);
				holder.timestamp.setVisibility(View.VISIBLE);
				holder.photo.setVisibility(View.VISIBLE);
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon2.setVisibility(View.VISIBLE);
				holder.timestamp.setVisibility(View.VISIBLE);
				holder.timestamp2.setVisibility(View.VISIBLE);
				
				if (mRecentCallData.get(position).mName.equals("(Unknown)")) {
					holder.text.setText(mRecentCallData.get(position).mNumber);
					holder.text2.setVisibility(View.GONE);
				}
				else {
					holder.text.setText(mRecentCallData.get(position).mName);
					// Shows the first character of the contact's address label before the number,
					// so label "Mobile" and number 5551234 give "M: 5551234". Otherwise it shows
					// "Name Unavailable".
					if (mRecentCallData.get(position).mCallerInfo.FoundContact() && mRecentCallData.get(position).mCallerInfo.getAddressLabel().length() > 0)
							holder.text2.setText(mRecentCallData.get(position).mCallerInfo.getAddressLabel().subSequence(0,1) + ": " + mRecentCallData.get(position).mNumber);
					else 
							holder.text2.setText("Name Unavailable");
					holder.text2.setVisibility(View.VISIBLE);
				}
				holder.timestamp2.setText(mRecentCallData.get(position).timestamp2);
			
				// The row position is stored as the view's ID so the shared click listener can
				// find its entry through v.getId().
				holder.timestamp.setId(position);
			
				// Rows with a known contact hide the add-contact icon; the others show it as a
				// button that opens the insert-contact screen with the number filled in.
				if (mRecentCallData.get(position).mContactID>0) {
					holder.timestamp.setVisibility(View.INVISIBLE);
				} else {
					holder.timestamp.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v) {
							// Checks the contact ID again when the click happens, since it may
							// have been set after the listener was attached.
							if (mRecentCallData.get(v.getId()).mContactID <= 0) {  
								Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI); 
								addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, mRecentCallData.get(v.getId()).mNumber); 
								startActivity(addContactIntent);
							}
						}
					});
					holder.timestamp.setVisibility(View.VISIBLE);
					holder.timestamp.setImageResource(R.drawable.ic_dialer_fork_add_call);
					
				}
			
				// The photo is cached on the entry, so the contact photo or the default bitmap is
				// chosen only once per entry.
				if (mRecentCallData.get(position).mBitmapLookedup == false) {
					if (mRecentCallData.get(position).mContactID > 0) {
						Bitmap bitmap = mRecentCallData.get(position).mCallerInfo.getPhoto(R.drawable.nocontact, true);
						mRecentCallData.get(position).mBitmap = bitmap;
					} else {   // Set up default bitmap
						if (mDefaultBitmap == null)
							mDefaultBitmap = CallerInfo.getRoundedCornerBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.nocontact), 3);  
						mRecentCallData.get(position).mBitmap = mDefaultBitmap;
					}
    			
					mRecentCallData.get(position).mBitmapLookedup = true;
				}
    		
				holder.photo.setImageBitmap(mRecentCallData.get(position).mBitmap);
			}	// end else
			// The options icon is kept visible on the placeholder row as well, and its position ID
			// tells the dialog which entry to act on.
			holder.icon2.setId(position);
			holder.icon2.setOnClickListener(new View.OnClickListener() {
					@Override
    			public void onClick(View v) {
     				// Each dialog is built when the click happens from the current entry at pos,
     				// so it shows the latest number and contact ID.
     				final int pos = v.getId();
	    			LayoutInflater factory = LayoutInflater.from(mActivity);
	    			
	    			// The dialog's buttons share this inflated view. Each action dismisses the
	    			// dialog once it has started the next screen or task.
	    			final View deleteDialogView = factory.inflate(R.layout.recentcallsdialog,null);	    				    				    			
    			
    			
    				final AlertDialog deleteDialog = new AlertDialog.Builder(mActivity).create();
    				deleteDialog.setView(deleteDialogView);
    	    			
    				TextView tv =  (TextView) deleteDialogView.findViewById(R.id.phone_number);
    				tv.setText(mRecentCallData.get(pos).mNumber);
    				deleteDialogView.findViewById(R.id.callbutton).setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						((SyteRio)getApplicationContext()).sendNumber(mRecentCallData.get(pos).mNumber);
    						deleteDialog.dismiss();
    					}				
    				});
    			
    				// Passes the row's fields to ViewCallDetails as strings. The favorite flag
    				// comes from the cached CallerInfo, which getView filled for this position.
    				deleteDialogView.findViewById(R.id.viewcallbutton).setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						
    						Intent viewDetailsIntent = new Intent(mActivity, ViewCallDetails.class);
    						viewDetailsIntent.putExtra("name", mRecentCallData.get(pos).mName);
    						viewDetailsIntent.putExtra("number", mRecentCallData.get(pos).mNumber);
    						viewDetailsIntent.putExtra("duration", mRecentCallData.get(pos).duration);
    						viewDetailsIntent.putExtra("timestamp", mRecentCallData.get(pos).timestamp2);
    						viewDetailsIntent.putExtra("callStartTimestamp", mRecentCallData.get(pos).mDate);
    						viewDetailsIntent.putExtra("favorite", Integer.toString(mRecentCallData.get(pos).mCallerInfo.getFavorite()));
    						viewDetailsIntent.putExtra("contactId", Long.toString(mRecentCallData.get(pos).mContactID));

    						startActivity(viewDetailsIntent);
    						deleteDialog.dismiss();
    					}
    				});
    			
    				// Looks for a caption file for this call inside the one folder whose name
    				// matches the number's digits, and asks the user to confirm before deleting
    				// it.
    				deleteDialogView.findViewById(R.id.deletebutton).setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {  
    						// replaceAll("[\\D]","") keeps only digits, so "(555) 123-4567" is
    						// compared as "5551234567" against each file name in the app's files
    						// directory.
    						File[] f = getFilesDir().listFiles(new FileFilter() {
    							public boolean accept(File pathname) {
    								return SyteRio.getInstance().isPhoneNumberMatch(pathname.getName(),mRecentCallData.get(pos).mNumber.replaceAll("[\\D]",""));
    							}
    						});

    						// Zero matches and several matches lead to the same message that there
    						// is nothing to delete, so a file is only looked up when exactly one
    						// folder matches.
    						if (f.length!=1){
    							//Bad state - should only return one directory with filename of provided phone number
    						    AlertDialog.Builder buildr = new AlertDialog.Builder(mActivity);
    					        buildr.setTitle("This phone number ...");
    					        buildr.setMessage("has no saved caption files to delete.");
    					        buildr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    					            public void onClick(DialogInterface dialog, int which) {
    					        		dialog.dismiss();
    					        	}
    					        });
    					        final AlertDialog alrt = buildr.create();
    					        alrt.show();
    						}
    						else{
    							final File saveDir = f[0];
    							// The caption file is named after the row's formatted timestamp,
    							// so it is found only if timestamp2 is built the same way it was
    							// when the file was saved.
    							final File saveFile = new File(saveDir, mRecentCallData.get(pos).timestamp2);
    							if (saveFile.exists()) {
    								AlertDialog.Builder buildrConfirmation = new AlertDialog.Builder(mActivity);
    								buildrConfirmation.setTitle("Are you sure ...");
    								buildrConfirmation.setMessage("you want to delete the saved captions from this call record?");
    								buildrConfirmation.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    									public void onClick(DialogInterface dialog, int which) {
    										// A successful delete also closes the options dialog.
    										// A failed one leaves it open and shows an error, and
    										// the confirmation dialog closes in both cases.
    										if(saveFile.delete()){
    											deleteDialog.dismiss();
    										} 
    										else {
    											AlertDialog.Builder buildr = new AlertDialog.Builder(mActivity);
    											buildr.setTitle("Error ...");
    											buildr.setMessage("Failed to delete saved captions file.");
    											buildr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    												public void onClick(DialogInterface dialog, int which) {
    													dialog.dismiss();
    												}
    											});
    											final AlertDialog alrt = buildr.create();
    											alrt.show(); 
    										}
    										dialog.dismiss();
    									}
    								});
    								buildrConfirmation.setNegativeButton("No", new DialogInterface.OnClickListener() {
    			                		public void onClick (DialogInterface dialog, int which) {
    			                			dialog.dismiss();
    			                		}
    								});
    								final AlertDialog alrtConfirmation = buildrConfirmation.create();
    								alrtConfirmation.show();	
    							}
    							else {
    								AlertDialog.Builder buildr = new AlertDialog.Builder(mActivity);
    						        buildr.setTitle("Delete ...");
    						        buildr.setMessage("No saved captions file to delete.");
    						        buildr.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    						            public void onClick(DialogInterface dialog, int which) {
    						        		dialog.dismiss();
    						        	}
    						        });
    						        final AlertDialog alrt = buildr.create();
    						        alrt.show();
    							}
    						}  
    					}
    				});
    			
    				// Opens the insert-contact screen with the number filled in; only rows without
    				// a contact show this button.
    				deleteDialogView.findViewById(R.id.createnewbutton).setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						Intent addContactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI); 
    						addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, mRecentCallData.get(pos).mNumber); 
    						startActivity(addContactIntent);
    						deleteDialog.dismiss();
    					}				
    				});
    				
    				deleteDialogView.findViewById(R.id.addexistingbutton).setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    				          // Looks up the number through PhoneLookup and reads the first
    				          // match's ID and lookup key to open that contact's edit screen.
    				          Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mRecentCallData.get(pos).mNumber) );
    				          String contactId = "";
    				          String lookupKey = "";
    				          ContentResolver contentResolver = getContentResolver();
    				          Cursor contactLookup = contentResolver.query(uri, new String[] {BaseColumns._ID,
    				                      ContactsContract.PhoneLookup.LOOKUP_KEY }, null, null, null);
    				          
    				          try {
    				             if (contactLookup != null && contactLookup.getCount() > 0) {
    				                contactLookup.moveToNext();
    				                contactId = contactLookup.getString(contactLookup.getColumnIndex(
    				                          BaseColumns._ID));
    				                lookupKey = contactLookup.getString(contactLookup.getColumnIndex(
    				                        ContactsContract.Contacts.LOOKUP_KEY));
    				             }
    				          } finally {
    				             if (contactLookup != null) {
    				                contactLookup.close();
    				             }
    				          }
    				          
    				          // If the lookup found no contact, contactId stays "" and
    				          // Long.parseLong("") throws NumberFormatException.
    				          Uri mSelectedContactUri1 = ContactsContract.Contacts.getLookupUri(Long.parseLong(contactId), lookupKey);
    				          
    				          // The edit screen is opened with the contact's lookup URI and item
    				          // MIME type. The extra asks the contacts app to finish once the save
    				          // is done, so the user comes back here.
    				          Intent editIntent = new Intent(Intent.ACTION_EDIT);
    				          editIntent.setDataAndType(mSelectedContactUri1, android.provider.ContactsContract.Contacts.CONTENT_ITEM_TYPE);
    				          editIntent.putExtra("finishActivityOnSaveCompleted", true);
    				          startActivity(editIntent);
    				          
    						deleteDialog.dismiss();
    					}				
    				});
    			
    				// Only one contact action is kept: rows with a contact lose "create new" and
    				// rows without one lose "add to existing".
    				if (mRecentCallData.get(pos).mContactID>0){
    					Button b = (Button)deleteDialogView.findViewById(R.id.createnewbutton);
    					ViewGroup layout = (ViewGroup)b.getParent();
    					if (null!=layout)
    					    layout.removeView(b);
    				}
    				else {
    					Button b = (Button)deleteDialogView.findViewById(R.id.addexistingbutton);
    					ViewGroup layout = (ViewGroup)b.getParent();
    					if (null!=layout)
    					    layout.removeView(b);
    				}
    			
    				deleteDialog.show();
    				
     			}
			});
			
			return convertView;
		}
		
		
		/**
		 * Caches the row's child views so recycled rows skip findViewById. Here timestamp is the
		 * add-contact icon and timestamp2 is the text showing the call time.
		 */
		class ViewHolder 
		{
			TextView text;
			TextView text2;
			ImageView icon;
			ImageView icon2;
			ImageView photo;
			ImageView timestamp;
			TextView timestamp2;		
		}
		
	}
  
}
