/*
 * Holds one contact's name parts, postal address, photo bitmap and list of ContactNumber entries,
 * and starts as LOCAL with no bitmap looked up. The nested comparator orders contacts by name,
 * ignoring case. The lookup flag is kept apart from the bitmap, so a null bitmap can mean either
 * that no lookup ran or that one ran and found nothing.
 */
package us.dorvobex.core;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Comparator;

public class ContactInfo extends ContactBase {
	
	/**
	 * Casts both arguments to ContactInfo, so sorting a list that holds other types throws
	 * ClassCastException, and a null name throws as well. "Bob" and "alice" are compared as "bob"
	 * and "alice", which puts alice first.
	 */
	public static class byName implements Comparator<Object> {
		public int compare(Object boy, Object girl) {
			String s1 = ((ContactInfo) boy).getMName().toLowerCase();
			String s2 = ((ContactInfo) girl).getMName().toLowerCase();
			return s1.compareTo(s2);
		}
	}
	
	private int speedDialListPosition;
	public int getSpeedDialListPosition() { return this.speedDialListPosition; }
	public void setSpeedDialListPosition(int speedDialListPosition) { this.speedDialListPosition = speedDialListPosition; }
	
	ArrayList<ContactNumber> mNumbers;
	public int mnum; 
	public String mNumber; 

	private long mContactID;
	private boolean mBitmapLookedup;
	private Bitmap mBitmap;
	private String mName;
	private String mFirst;
	private String mLast;
	
	private String address;
	private String address2;
	private String city;
	private String state;
	private String zip;
	
	public String getAddress() {return address; }
	public void setAddress(String address) { this.address=address; }
	
	public String getAddress2() {return this.address2; }
	public void setAddress2(String address2) { this.address2=address2; }

	public String getCity() {return this.city; }
	public void setCity(String city) { this.city=city; }

	public String getState() {return this.state; }
	public void setState(String state) { this.state=state; }

	public String getZip() {return this.zip; }
	public void setZip(String zip) { this.zip=zip; }
	
	/**
	 * Starts with an empty, mutable number list; GetNumbers returns that same list rather than a
	 * copy, so a caller's changes to it show up in this contact.
	 */
	public ContactInfo() {
		super();
		mNumbers = new ArrayList<ContactNumber>();
		setLocation(LOCAL);
		mBitmapLookedup = false;
		mBitmap = null;
	}

	public ArrayList<ContactNumber> GetNumbers() {
		return mNumbers;
	}
	
	public void AddNumber(ContactNumber cn) {
		mNumbers.add(cn);
	}

	/**
	 * Always reports false; no deletion state is kept.
	 */
	public boolean isDeleted() {
		return false;
	}

	public void setMBitmapLookedup(boolean bl) {
		mBitmapLookedup = bl;
	}
	public boolean isMBitmapLookedup() {
		return mBitmapLookedup;
	}

	public void setMContactID(long mContactID) {
		this.mContactID = mContactID;
	}
	public long getMContactID() {
		return mContactID;
	}

	public void setMBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}
	public Bitmap getMBitmap() {
		return mBitmap;
	}

	public void setMName(String s) {
		mName = s;
	}
	public String getMName() {
		return mName;
	}

	public String getMFirst() {
		return mFirst;
	}
	public void setMFirst(String mFirst) {
		this.mFirst = mFirst;
	}

	public String getMLast() {
		return mLast;
	} 
	public void setMLast(String mLast) {
		this.mLast = mLast;
	}

}
