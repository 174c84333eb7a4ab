/*
 * Full-screen dialog for finding a contact and sending one of its numbers. Each edit of the search
 * field passes the text to ContactsListAdapter as the filter pattern and sizes the list for a full
 * or an empty result. A tap collects the contact's numbers, from the phone's contacts provider for
 * local contacts or from the contact's own number list otherwise. It then sends one through
 * SyteRio, directly when there is a single number and through a picker when there are several.
 */
package us.dorvobex.trs.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.cc.R;
import us.dorvobex.core.ContactBase;
import us.dorvobex.core.ContactInfo;
import us.dorvobex.core.ContactNumber;

/**
 * Full-screen contact search whose list filters as the user types, and which sends a chosen number
 * through SyteRio.
 */
public class SearchDialog extends Dialog implements TextWatcher, AdapterView.OnItemClickListener {
	
	private EditText				mSearch;			// Search field
	private ListView				mContactsList; 		// Contact list
	private ContactsListAdapter		mListAdapter = null;
	private Context 				mContext = null;	

	public SearchDialog( Context context, ArrayList<ContactInfo> contactsData) {
		// The translucent, title-less theme lets the search layout fill the screen without a title
		// bar.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		mContext = context;
		
        setContentView(R.layout.search);

        mSearch = (EditText) findViewById(R.id.searchtext);   
        mSearch.addTextChangedListener(this);
        
        mContactsList = (ListView) findViewById(R.id.contacts);
		mContactsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mContactsList.setOnItemClickListener(this);

		mListAdapter = new ContactsListAdapter(context, contactsData);
		mContactsList.setAdapter(mListAdapter);
	    
		// Show the full list initially (i.e. empty pattern)
	    mListAdapter.setSearchPattern("");
	}

    @Override
    public void afterTextChanged(Editable s) {
	    String searchPattern = s.toString();
	    mListAdapter.setSearchPattern(searchPattern);
	    
	    if (mListAdapter.getCount() > 0) {
	    	// Set listview height to full size so the scroll view scrolls the list
	    	ViewGroup.LayoutParams layoutParams = mContactsList.getLayoutParams();
	    	layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
	    	mContactsList.setLayoutParams(layoutParams);
	    } else {
	    	// Set listview height to wrap contents so the scroll view scrolls the empty list
	    	ViewGroup.LayoutParams layoutParams = mContactsList.getLayoutParams();
	    	layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	    	mContactsList.setLayoutParams(layoutParams);
	    }
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Filtering happens once per edit in afterTextChanged, so the other two TextWatcher
		// callbacks are left empty.
		;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the adapter's filtered list, so the contact is the one shown in the
		// tapped row.
		ContactInfo contact = mListAdapter.GetContactInfo(position);
		
		Cursor phones=null;
		
		final ArrayList<String> numberList = new ArrayList<String>();
		final ArrayList<String> labelList = new ArrayList<String>();

		// A LOCAL contact is stored in the phone's address book
		if (contact.getLocation() == ContactBase.LOCAL) {
			try {
				// The selection matches phone rows by this contact's ID; a failing query is logged
				// and leaves phones null, which gives no numbers.
				phones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, 
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID +" = "+contact.getMContactID(), null, null);
			} catch (Exception ex) {
				SyteRio.getInstance().logExceptionToAA(ex, "Exception SearchDialog.onItemClick()"); 
			}

			if (phones != null) {
				if (phones.moveToFirst()) {
					do {
						String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						numberList.add(phoneNumber);
						
						int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						// The number's type code becomes the platform's label for that type, so a
						// mobile entry 5551234 is listed as "Mobile: 5551234".
						String s = mContext.getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
						s += ": "+phoneNumber;
						labelList.add(s);
					} while (phones.moveToNext());			
				}
				phones.close();
			}
		} else if (contact.GetNumbers() != null) {
			ArrayList<ContactNumber> numbers = contact.GetNumbers();
	        for (int i = 0; i < numbers.size(); i++) {
	            numberList.add(numbers.get(i).getDestination());
	            String s = numbers.get(i).getType()+": " + numbers.get(i).getDestination();
	            labelList.add(s);
	        }            
		}
		
		// numberList and labelList grow in the same steps, so a picker index points to the number
		// behind that label.
		if (numberList.size() > 1) {
			final CharSequence[] items = new CharSequence[numberList.size()];
			for(int i=0;i<numberList.size();i++) {
				items[i] = labelList.get(i);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.chooseanumber);
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        SyteRio.getInstance().sendNumber(numberList.get(item));
			        // dismiss here closes the search dialog itself, since the click listener has
			        // no dismiss of its own.
			        dismiss();
			    }
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else if (numberList.size() == 1) {
			SyteRio.getInstance().sendNumber(numberList.get(0));
		    dismiss();			
		}
	}
}
