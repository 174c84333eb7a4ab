package us.dorvobex.core;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * The contact that owns a phone number, looked up through ContactsContract.PhoneLookup: name,
 * contact id, the number's label and the starred (favorite) flag. A null or empty number, or one
 * that no contact has, leaves the name and label empty, the contact id 0 and FoundContact() false.
 * Context and photo are not serialized.
 */
public class CallerInfo implements Serializable {

	private static final String tag = "SyteRio";

	private transient Context mContext;
	private transient Bitmap mPhoto;
	private transient boolean mPhotoLookedUp = false;

	private boolean mFoundContact = false;
	private long mContactID = 0;
	private String mName = "";
	private String mAddressLabel = "";
	private int mFavorite = 0;

	/**
	 * @param number the number to look up, as dialed or as logged
	 * @param lookupPhoto true reads the contact's photo now; otherwise getPhoto reads it on first
	 *            use
	 */
	public CallerInfo(Context context, String number, boolean lookupPhoto) {
		mContext = context;

		if (number != null && number.length() > 0) {
			Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			String[] projection = { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE,
					PhoneLookup.LABEL, PhoneLookup.STARRED };
			Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
			if (c != null) {
				try {
					// Several contacts may share the number; the first one is taken.
					if (c.moveToFirst()) {
						mFoundContact = true;
						mContactID = c.getLong(c.getColumnIndex(PhoneLookup._ID));
						String name = c.getString(c.getColumnIndex(PhoneLookup.DISPLAY_NAME));
						mName = (name != null) ? name : "";
						int type = c.getInt(c.getColumnIndex(PhoneLookup.TYPE));
						String label = c.getString(c.getColumnIndex(PhoneLookup.LABEL));
						mAddressLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(
								context.getResources(), type, label).toString();
						mFavorite = c.getInt(c.getColumnIndex(PhoneLookup.STARRED));
					}
				} finally {
					c.close();
				}
			}
		}
		Log.d(tag, "CallerInfo number=" + number + " FoundContact=" + mFoundContact + " contactID=" + mContactID);

		if (lookupPhoto) {
			mPhoto = readPhoto(context, mContactID, true);
			mPhotoLookedUp = true;
		}
	}

	public boolean FoundContact() {
		return mFoundContact;
	}

	public long GetContactID() {
		return mContactID;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Label of the number in the contact, e.g. "Mobile", "Home" or a custom label; empty when no
	 * contact has the number.
	 */
	public String getAddressLabel() {
		return mAddressLabel;
	}

	/**
	 * 1 when the contact is starred, otherwise 0.
	 */
	public int getFavorite() {
		return mFavorite;
	}

	/**
	 * The contact's photo, or the drawable defaultResId when there is no contact or no photo.
	 */
	public Bitmap getPhoto(int defaultResId, boolean preferHighres) {
		if (!mPhotoLookedUp) {
			mPhoto = readPhoto(mContext, mContactID, preferHighres);
			mPhotoLookedUp = true;
		}
		if (mPhoto != null) {
			return mPhoto;
		}
		return BitmapFactory.decodeResource(mContext.getResources(), defaultResId);
	}

	/**
	 * The photo of contact contactId, or the drawable defaultResId when it has none.
	 */
	public static Bitmap getPhoto(Context context, long contactId, int defaultResId, boolean preferHighres) {
		Bitmap b = readPhoto(context, contactId, preferHighres);
		if (b == null) {
			b = BitmapFactory.decodeResource(context.getResources(), defaultResId);
		}
		return b;
	}

	/**
	 * Copy of bitmap with its corners rounded by the given radius in pixels.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);

		// Draw the rounded shape, then keep only the bitmap's pixels that fall inside it.
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Decoded photo of the contact, or null for contact id 0 or less, or a contact without one.
	 */
	private static Bitmap readPhoto(Context context, long contactId, boolean preferHighres) {
		if (contactId <= 0) {
			return null;
		}
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(
				context.getContentResolver(), contactUri, preferHighres);
		if (in == null) {
			return null;
		}
		Bitmap b = BitmapFactory.decodeStream(in);
		try {
			in.close();
		} catch (IOException e) {
			Log.w(tag, "CallerInfo.readPhoto() close failed contactId=" + contactId);
		}
		return b;
	}

}
