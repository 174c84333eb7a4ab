/*
 * Holds one call-log entry: the linked contact id, caller details, a cached photo with a flag for
 * whether it was looked up, and the call's direction, number, name, date, label, type, two
 * timestamps and duration. Every field is public and also has a getter and setter. Setters assign
 * the value as given, except setmNumber, which keeps digits only. Until set, strings are empty,
 * mType is -1, direction is NA and duration is the text "NA". toString writes out every field, the
 * photo included.
 */
package us.dorvobex.core;

import android.graphics.Bitmap;

import java.io.Serializable;

public class RecentCallLog implements Serializable {
	
	
	// constants for direction...
	public enum Direction {INBOUND, MISSED, OUTBOUND, NA };
	public long mContactID = 0;
	/**
	 * Kept apart from mBitmap, so a null mBitmap alone does not show whether a photo lookup has
	 * run; only its setter changes it.
	 */
	public boolean mBitmapLookedup = false;
	public CallerInfo mCallerInfo;
	public Bitmap mBitmap ; 

	
	
	public long getmContactID() {
		return mContactID;
	}

	public void setmContactID(long _mContactID) {
		this.mContactID = _mContactID;
	}

	public boolean ismBitmapLookedup() {
		return mBitmapLookedup;
	}

	public void setmBitmapLookedup(boolean mBitmapLookedup) {
		this.mBitmapLookedup = mBitmapLookedup;
	}

	public CallerInfo getmCallerInfo() {
		return mCallerInfo;
	}

	
	public void setmCallerInfo(CallerInfo mCallerInfo) {
		this.mCallerInfo = mCallerInfo;
	}

	public Bitmap getmBitmap() {
		return mBitmap;
	}

	public void setmBitmap(Bitmap _mBitmap) {
		this.mBitmap = _mBitmap;
	}

	/**
	 * Stays NA until setDirection is called.
	 */
	public Direction direction = Direction.NA;
	public String mNumber ="", mName="", mDate="", mLabel="", timestamp2="";
	/**
	 * -1 until setmType is called.
	 */
	public int mType = -1 ;
	/**
	 * duration is held as text, and its default is the literal string "NA", not an empty string.
	 */
	public String timestamp = "", duration = "NA";;
	
	public Direction getDirection() {
		return direction;
	}

	public void setDirection(Direction direction) {
		this.direction = direction;
	}

	
	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}


	public String getmNumber() {
		return mNumber;
	}

	/**
	 * A null argument leaves the stored number unchanged instead of clearing it, so the field
	 * keeps its last value or the default "".
	 */
	public void setmNumber(String mNumber) {
		String digitsOnly = null;
		if (mNumber != null) {
			// Strips every non-digit, so "+1 (555) 010-2000" becomes "15550102000"; the leading
			// country digit is kept.
			digitsOnly = mNumber.replaceAll("[\\D]", "");
			this.mNumber = digitsOnly;
		}
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public String getmDate() {
		return mDate;
	}

	public void setmDate(String mDate) {
		this.mDate = mDate;
	}

	public int getmType() {
		return mType;
	}

	public void setmType(int mType) {
		this.mType = mType;
	}

	public String getmLabel() {
		return mLabel;
	}

	public void setmLabel(String mLabel) {
		this.mLabel = mLabel;
	}

	public String getTimestamp2() {
		return timestamp2;
	}

	public void setTimestamp2(String timestamp2) {
		this.timestamp2 = timestamp2;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	
	/**
	 * mCallerInfo and mBitmap are appended through their own toString, and a null one prints as
	 * "null".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RecentCallLog [mContactID=").append(mContactID)
				.append(", mBitmapLookedup=").append(mBitmapLookedup)
				.append(", mCallerInfo=").append(mCallerInfo)
				.append(", mBitmap(NOT SERIALIZED)=").append(mBitmap)
				.append(", direction=").append(direction)
				.append(", mNumber=").append(mNumber).append(", mName=")
				.append(mName).append(", mDate=").append(mDate)
				.append(", mType=").append(mType).append(", mLabel=")
				.append(mLabel).append(", timestamp2=").append(timestamp2)
				.append(", timestamp=").append(timestamp).append(", duration=")
				.append(duration).append("]");
		return builder.toString();
	}
	

	
}
