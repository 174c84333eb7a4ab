/*
 * Lists the device contacts that have a phone number; ContactsListAdapter adds the letter
 * headings. Tapping a contact collects its numbers and asks which one to use if there are several.
 * The chosen number goes to the application through sendNumber and an analytics event is recorded.
 * A ContentObserver marks the list stale when the contacts provider changes, and onResume rebuilds
 * it only then. A long press opens a local contact in the system viewer, and the search key opens
 * a SearchDialog over the same list.
 */
package us.dorvobex.trs.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.cc.R;
import us.dorvobex.cc.ui.AAeventHandler;
import us.dorvobex.core.ContactBase;
import us.dorvobex.core.ContactInfo;
import us.dorvobex.core.ContactNumber;
import us.dorvobex.core.MenuUtils;

public class Contacts extends Activity implements AdapterView.OnItemClickListener,
	 AdapterView.OnItemLongClickListener
{
	/**
	 * The same list object is handed to the adapter. buildList clears and refills it in place, and
	 * the adapter sorts it in place.
	 */
	private ArrayList<ContactInfo> mContactsData;  // list of all contacts
	private ContactsListAdapter mListAdapter;
	private ListView mContactsList;
	
	private ContactListObserver mContentObserver;
	private boolean m_favorites;
	/**
	 * Volatile because the observer has no Handler and sets the flag off the main thread, while
	 * onResume reads it on the main thread.
	 */
	private volatile boolean mChanged=false;
	
	public AAeventHandler aaEventHandler;
	
	public boolean onSearchRequested() 
	{
		{
			SearchDialog mSearchDialog=new SearchDialog(this, mContactsData);
		    mSearchDialog.show();
		}
				
		
		return false;
	}
    
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
										long arg3) {
		// A LOCAL contact comes from the device provider; other entries have no system
		// contact to open.
		if( mListAdapter.GetContactInfo(arg2).getLocation() == ContactBase.LOCAL )
		{
			// Builds the contact's own URI from its ID, for example contact 42 gives the Contacts
			// CONTENT_URI followed by "/42".
			Intent addContactIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(ContactsContract.Contacts.CONTENT_URI + "/" +
							Long.toString(mListAdapter.GetContactInfo(arg2).getMContactID())));
			startActivity(addContactIntent);
		}
		return true;
	}



	/**
	 * Serves both as a fragment-style inflater path and as the activity setup. onCreate passes a
	 * null inflater, which takes the setContentView branch and returns null.
	 */
	public View onCreateView(
        final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState
    ) 
    {      
		View v=null;
        if (inflater != null) {
            v = inflater.inflate(R.layout.iprelaycontacts, container, false);
            mContactsList = (ListView)v.findViewById(R.id.contacts);
        } else {
        	setContentView(R.layout.iprelaycontacts);
        	mContactsList = (ListView)findViewById(R.id.contacts);
        }
        mContactsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mContactsList.setCacheColorHint(Color.TRANSPARENT);
        mContactsData=new ArrayList<ContactInfo>();
        mListAdapter=new ContactsListAdapter(this, mContactsData);
        mContactsList.setAdapter(mListAdapter);
        
        mContentObserver = new ContactListObserver();
        Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
        // notifyForDescendants is true, so a change to any individual contact under this URI also
        // triggers the observer.
        getContentResolver().registerContentObserver(CONTENT_URI, true, mContentObserver);
        
        // The list is filled before the click listeners are attached.
        buildList( );
        
        mContactsList.setOnItemClickListener(this);
        mContactsList.setOnItemLongClickListener(this);
        
        return v;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 onCreateView(null, null, savedInstanceState);
		 aaEventHandler = new AAeventHandler();
		 aaEventHandler.createEvent("Contacts");
	}

	
	@Override
	public void onResume() {
		super.onResume();
	    
	    // Rebuilding only after a change keeps a return to this screen from re-querying every
	    // contact. The flag is cleared first, so a change made during the rebuild is kept.
	    boolean changed = mChanged;
	    mChanged = false;
	    if( changed )
	    	buildList( );
	    // Each resume scrolls the list back to the top.
	    mContactsList.setSelectionFromTop(0, 0);
	    Log.d("SyteRio","Contacts.onResume() AmazonInsights resumeSession()");
		SyteRio.getInstance().getInsightsInstance().getSessionClient().resumeSession();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d("SyteRio","Contacts.onPause() AmazonInsights pauseSession()");
		SyteRio.getInstance().getInsightsInstance().getSessionClient().pauseSession();
		Log.d("SyteRio","Contacts.onPause() SyteRio.submitEvents()");
		SyteRio.getInstance().submitAAEvents();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreateView; without it the provider would keep calling
		// an observer whose activity is gone.
		getContentResolver().unregisterContentObserver(mContentObserver);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return MenuUtils.create(menu,208L,false,false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuUtils.itemSelected(this, item);
	}

	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The position indexes the adapter's view list, which mixes headings and contacts; only
		// contact rows are enabled and clickable.
		ContactInfo rcl = mListAdapter.GetContactInfo(position);
		Cursor cur = null;
		final ArrayList<String> numberList = new ArrayList<String>();
		ArrayList<String> labelList = new ArrayList<String>();
		if( rcl.getLocation() == ContactBase.LOCAL )
		{
			//look up number
			try {
				// The selection is built by string concatenation and returns every phone row
				// belonging to this contact ID.
				cur = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID
						+ " = " + rcl.getMContactID(), null, null);
			} catch (Exception ex){
        		// On failure the cursor stays null, no numbers are collected and nothing is sent.
        		SyteRio.getInstance().logExceptionToAA(ex, "Exception Contacts.onItemClick()");
        	}
			
			if( cur != null )
			{
				if( cur.moveToFirst() )
				{
					do
					{
						
						String phoneNumber = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						numberList.add( phoneNumber );
						int type = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						// The type becomes a localized label, giving entries like "Mobile:
						// 5551234".
						String s = getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
						s = s+": "+phoneNumber;
						labelList.add(s);
					}while( cur.moveToNext() );
				}
				cur.close();
			}
		}else
		{
			// Non-local contacts use their stored numbers. The label is the numeric type followed
			// by the destination.
			if( rcl.GetNumbers() != null )
			{
				ArrayList<ContactNumber> numbers = rcl.GetNumbers();
				for( int i =0; i < numbers.size(); i++ )
				{
					numberList.add(numbers.get(i).getDestination());
					String s = String.valueOf(numbers.get(i).getType())+": "+numbers.get(i).getDestination();
					labelList.add(s);
				}
			}
			
		}
		
		// With several numbers the user picks one; with exactly one it is sent at once; with none,
		// nothing happens.
		if( numberList.size() > 1 )// select which number to call
		{
			final CharSequence[] items = new CharSequence[numberList.size()];
			for(int i=0; i < numberList.size(); i++)
				items[i] = labelList.get(i);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.chooseanumber);
			builder.setItems(items, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int item) {
			    	aaEventHandler.appendMessage("sending [" + numberList.get(item) + "] to Call screen");
			    	aaEventHandler.recordEvent();
			    	((SyteRio)getApplicationContext()).sendNumber(numberList.get(item));
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
		}else
		if( numberList.size() == 1 )
		{
			aaEventHandler.appendMessage("sending [" + numberList.get(0) + "] to Call screen");
	    	aaEventHandler.recordEvent();
	    	
		    ((SyteRio)getApplicationContext()).sendNumber(numberList.get(0));
		}
		
	}
	
	/**
	 * Always false, so buildList queries every contact rather than only starred ones.
	 */
	public boolean useFavorites() { return false; }
	
	private void buildList( )
	{
	    Cursor c;
		// Cleared first so a rebuild replaces the list instead of appending to it.
		mContactsData.clear( );
		if( useFavorites() )
			c = getBaseContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, "starred=?", new String[] {"1"},null);
		else
			c = getBaseContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null,null);
		
		if(c.moveToFirst()) 
		{
			do 
			{
				// Keeps contacts that have a phone number; when m_favorites is set, they must also
				// be starred.
				if( (c.getInt(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))> 0 && !m_favorites) || 
						(c.getInt(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0  && m_favorites
								&& c.getInt(c.getColumnIndex(ContactsContract.Contacts.STARRED)) > 0))
				{
					
					ContactInfo rcl = new ContactInfo( );
				
					// If the column is absent the name is left unset.
					int n = c.getColumnIndex("display_name");
					if( n >= 0 )
						rcl.setMName(c.getString(n) );
					// Resetting these makes the adapter load the photo and number lazily the first
					// time the row is shown.
					rcl.setMBitmapLookedup( false );
					rcl.setMBitmap( null );
					rcl.mnum = 0;
					n = c.getColumnIndex("_id");
					if( n >= 0 )
						rcl.setMContactID( c.getLong(n) );
					mContactsData.add(rcl);
				}
			}while (c.moveToNext());
		}
		c.close();
	    // A null pattern makes the adapter re-sort, rebuild every heading and contact row, and
	    // refresh the list.
	    mListAdapter.setSearchPattern( null );
	}
	
	
	private class ContactListObserver extends ContentObserver {

		public ContactListObserver()
		{

			// With a null Handler, onChange is called directly on the thread that delivers the
			// notification.
			super(null);
			
		}

		@Override
		public void onChange(boolean selfChange) {

			super.onChange(selfChange);
			// Only marks the list stale; the rebuild is deferred to onResume so changes made while
			// the screen is hidden cost one query.
			mChanged = true;

		}
	}
}
