/*
 * Turns the contact list into rows, with a letter heading before each group. buildViewList sorts
 * the shared list by name, applies the search filter and inserts ContactLabel rows between
 * contacts. getView draws contact rows with name, number and photo, and heading rows as plain
 * text. Each contact's photo and displayed number are looked up on its first display. That result
 * and the row view are cached on the ContactInfo itself. Heading rows are disabled, so only
 * contacts respond to clicks.
 */
package us.dorvobex.trs.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import us.dorvobex.cc.R;
import us.dorvobex.core.CallerInfo;
import us.dorvobex.core.ContactBase;
import us.dorvobex.core.ContactInfo;
import us.dorvobex.core.ContactLabel;

public class ContactsListAdapter extends BaseAdapter 

{
    
    private Context mContext;
    
    private LayoutInflater mInflater;
  
    class ViewHolder {
        TextView text;
        TextView text2;
        ImageView icon;
        public ImageView edit;
        public ImageView morenumbers;
    }
    
    class LabelHolder {
    	TextView text;
    }
    
    /**
     * Positions passed by the ListView index this list, not the plain contact list.
     */
    private ArrayList<ContactBase> mContactsViewData; // contact list + alphabetic sections
    /**
     * The same list object the activity fills; sorting here reorders it in place.
     */
    private ArrayList<ContactInfo> mContactsData; // contact list
    
    /**
     * Null means no filter. An empty string shows nothing, because buildViewList skips the loop
     * when the pattern has length 0.
     */
    private String searchPattern;
    
    public ContactsListAdapter(  Context context, ArrayList<ContactInfo> b )
    {
    	mContactsViewData = new ArrayList<ContactBase>( );
    	mContactsData = null;
    	searchPattern = null;
        // Cache the LayoutInflate to avoid asking for a new one each time.
        mInflater =  LayoutInflater.from( context );
        mContext = context;
        mContactsData = b;
    }

    public void setSearchPattern( String pattern ) 
    {
        searchPattern = pattern;
        // Every call re-sorts, rebuilds the rows and notifies the list, even when the pattern is
        // unchanged.
        buildViewList( mContactsData );
    }

    public boolean areAllItemsEnabled() {
        // False tells the ListView that some rows, the headings, are not clickable, so it consults
        // isEnabled.
        return false;
    }

    public boolean isEnabled(int position) {
    	ContactBase sb =mContactsViewData.get( position );
    	boolean rc = false;
    	if( sb instanceof ContactInfo )
    		rc = true;
        return rc;
    }
    
    public ContactInfo GetContactInfo( int pos )
    {
    	// Only valid for contact positions; a heading position fails the cast with
    	// ClassCastException.
    	return (ContactInfo)mContactsViewData.get( pos );
    }
    
    /**                                                                                                                                                                                         
     * The number of items in the list is the number of contact entries                                                                                                                   
     * and section labels in the view list.                                                                                                                                                                            
     *                                                                                                                                                                                          
     * @see android.widget.ListAdapter#getCount()                                                                                                                                               
     */
    public int getCount() 
    {
    	return mContactsViewData.size();
    }

    /**                                                                                                                                                                                         
     * Since the data comes from an array, just returning the index is                                                                                                                           
     * sufficent to get at the data.                                                                                                                                                                                    
     *                                                                                                                                                                                          
     * @see android.widget.ListAdapter#getItem(int)                                                                                                                                             
     */
    public Object getItem(int position) 
    {
    	// Returns the position itself rather than the contact.
    	return position;
    }

    /**                                                                                                                                                                                         
     * Use the array index as a unique id.                                                                                                                                                      
     *                                                                                                                                                                                          
     * @see android.widget.ListAdapter#getItemId(int)                                                                                                                                           
     */
    public long getItemId(int position) 
    {
    	return position;
    }

    /**                                                                                                                                                                                         
     * Make a view to hold each row.                                                                                                                                                            
     *                                                                                                                                                                                          
     * @see android.widget.ListAdapter#getView(int, android.view.View,                                                                                                                          
     *android.view.ViewGroup)                                                                                                                                                                 
     */
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        // A ViewHolder keeps references to children views to avoid unneccessary calls                                                                                                           
        // to findViewById() on each row.                                                                                                                                                        
        ViewHolder holder = null;
        LabelHolder lholder = null;
        View v=null;
        ContactBase cb = mContactsViewData.get( position );
        if( cb instanceof ContactInfo )
        {
        	ContactInfo ci = (ContactInfo)cb;
            // Each contact caches its own row view; reuse it when present,
            // otherwise inflate a new one.
            if (ci.getView( ) != null && ci.getView( ).getTag() instanceof ViewHolder)
            	v = ci.getView( );
            else
            {
            
                // Inflate a new view                                                                                                                                                                
                v = mInflater.inflate(R.layout.contacts, null);
            
                // When the view is created a ViewHolder object is created to hold the references                                                                                                   
                // to the child views.                                                                                                                                                               
                holder = new ViewHolder( );
                holder.text = (TextView) v.findViewById(R.id.text1);
                holder.text2 = (TextView) v.findViewById(R.id.text2);
                holder.icon = (ImageView) v.findViewById(R.id.icon);
                holder.morenumbers = (ImageView) v.findViewById(R.id.morenumbers);
                v.setTag(holder);

                ci.setView( v );
            }
            // The holder is read from the tag for both reused and freshly inflated views.
            holder = (ViewHolder) v.getTag();

            // On first display the photo is loaded and the contact's phone rows are scanned once;
            // the flag then stops the query from running again for this contact.
            if( ci.isMBitmapLookedup( ) == false )
            {
        		String stuff[]={ 
        				ContactsContract.CommonDataKinds.Phone.NUMBER,
        					ContactsContract.CommonDataKinds.Phone.IS_PRIMARY};
        		Bitmap b = CallerInfo.getPhoto(mContext, ci.getMContactID(), R.drawable.nocontact, true);
        		ci.setMBitmap( b );
        		
        		
        		Cursor cur = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, stuff,
        				ContactsContract.CommonDataKinds.Phone.CONTACT_ID
        				+ " = " + ci.getMContactID(),null,null);
        		if( cur.moveToFirst() )
        		do
        		{
        			// Once a number is set, later rows are skipped. So the first row with a
        			// non-empty number is kept, and IS_PRIMARY matters only while no number has
        			// been set yet.
        			if( ( ci.mNumber == null ) || ci.mNumber.length() == 0 )
        			{
        				String no = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		        		int prim = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY));
		        		if( prim != 0 || ci.mnum == 0 )
		        			ci.mNumber = no;
        			}
        			// Counts every phone row; more than one shows the more-numbers icon. buildList
        			// resets this to 0 on each rebuild.
        			ci.mnum++;
        		}while( cur.moveToNext() );
        		cur.close();
        		ci.setMBitmapLookedup( true );
            }
            holder.text.setText( ci.getMName( ));
            holder.text2.setText( ci.mNumber );
            if( ci.mnum > 1 )
            	holder.morenumbers.setVisibility(View.VISIBLE);
            
            
            holder.icon.setImageBitmap( ci.getMBitmap( ) );
        }else
        {
        	ContactLabel ci = (ContactLabel)cb;
            // Heading views are inflated once per ContactLabel. Because buildViewList creates new
            // labels on every rebuild, headings are inflated again after each rebuild.
            if( cb.getView() == null )
            {
                v = mInflater.inflate( R.layout.contactlabel, null );

                lholder = new LabelHolder( );
                lholder.text = (TextView) v.findViewById(R.id.text1);
                v.setTag( holder );

                lholder.text.setText( ci.getLabel( ) );
                cb.setView( v );
            }else
            	v = cb.getView( );
            
            
        }
        
        return v;
    }
	
	private void buildViewList( ArrayList<ContactInfo> cd )
	{
		String str = null;
		// A starting value that no ordinary first letter matches, so the first contact gets a
		// heading.
		char last = (char)0xFFFF;
		Collections.sort( cd, new ContactInfo.byName( ) );
		if( searchPattern != null )
			str =searchPattern.toLowerCase( );
		mContactsViewData.clear( );
		if( searchPattern == null || searchPattern.length( ) > 0 )
		{
			for( int i = 0; i < cd.size( ); i++ )
			{
				ContactInfo cb = cd.get(i);
				
				if( searchPattern == null || matchName( cb.getMName( ), str ) )
				{
					// A heading is added when the upper-cased first letter changes, but
					// consecutive names starting with digits share one heading. For "Adam",
					// "alice", "Bob", "1st", "2nd": "A" goes before Adam, none before alice ('A'
					// equals last), "B" before Bob, and "0-9" before 1st. None goes before 2nd,
					// because both '2' and the last character '1' are digits.
					if((cb.getMName( ).length( ) == 0 || Character.toUpperCase( cb.getMName( ).charAt(0)) != last) &&
							(cb.getMName( ).length( ) == 0 || Character.isDigit( cb.getMName( ).charAt(0)) == false
							||  !Character.isDigit( last)))
					{
						ContactLabel cl = new ContactLabel( );
						if( cb.getMName( ).length( ) != 0 && !Character.isDigit( cb.getMName( ).charAt(0) ) )
							cl.setLabel( String.valueOf( cb.getMName( ).charAt(0)).toUpperCase( ));
						else
							cl.setLabel( "0-9" );
						mContactsViewData.add( cl );
						if( cb.getMName( ).length( ) != 0  )
							last = Character.toUpperCase( cb.getMName( ).charAt(0) );
						else
							last = 0;
					}
				// Each matching contact is added, whether or not a heading was just inserted.
				mContactsViewData.add( cb );
				}
			}
		}
		this.notifyDataSetChanged( );
		
	}
	
	/**
	 * Matches when the lower-cased name, or the part after its first space, starts with the
	 * pattern. For "Mary Jones", "ma" and "jo" match but "ones" does not. The caller has already
	 * lower-cased the pattern.
	 */
	private boolean matchName(String name, String searchPattern) {
        if (name.toLowerCase().startsWith(searchPattern)) {
            return true;
        }

        int i = name.indexOf(' ');
        if (i != -1 && name.substring(i + 1).toLowerCase().startsWith(searchPattern)) {
            return true;
        }

        return false;
    }
}
