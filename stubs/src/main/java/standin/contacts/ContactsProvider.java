package standin.contacts;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;

/**
 * Stand-in for the phone's own contacts provider (authority com.android.contacts) and call log
 * provider (authority call_log), which Robolectric does not have. One class serves both
 * authorities; register it once for each:
 * Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY) and the same
 * with CallLog.AUTHORITY. Each instance keeps its rows in its own in-memory SQLite database.
 *
 * What the app asks of it, with the standard ContactsContract / CallLog column names:
 * - contacts (query; update of starred): _id, display_name, starred, has_phone_number, lookup,
 *   photo_id; contacts/#/photo gives the photo row (data15) that
 *   Contacts.openContactPhotoInputStream reads;
 * - data/phones (query): contact_id, data1 number, data2 type, data3 label, is_primary, ...;
 * - phone_lookup/<number> (query): the contacts having that number, matched as
 *   PhoneNumberUtils.compare matches numbers;
 * - raw_contacts and data (insert), the way an app adds a contact: a raw contact first, then its
 *   name, phone and photo rows. One raw contact is one contact, with the same id;
 * - calls (query, insert): the call log.
 * Every change is announced through ContentResolver.notifyChange on the changed URI, and a change
 * to contacts, raw contacts or data on ContactsContract.Contacts.CONTENT_URI as well. The static
 * helpers below add contacts and calls through a ContentResolver with those same inserts.
 */
public class ContactsProvider extends ContentProvider {

	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID_PHOTO = 2;
	private static final int RAW_CONTACTS = 3;
	private static final int DATA = 4;
	private static final int PHONES = 5;
	private static final int PHONE_LOOKUP = 6;
	private static final int CALLS = 7;

	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		matcher.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACTS_ID_PHOTO);
		matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
		matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		matcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		matcher.addURI(CallLog.AUTHORITY, "calls", CALLS);
	}

	private static final String[] SCHEMA = {
		// One raw contact is one contact. display_name, has_phone_number and photo_id are kept up to
		// date by insertData as name, phone and photo rows arrive.
		"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
			+ " display_name TEXT, starred INTEGER NOT NULL DEFAULT 0, has_phone_number INTEGER NOT NULL DEFAULT 0,"
			+ " photo_id INTEGER)",
		// min_match holds the last 7 digits of a phone number, the candidates phone_lookup compares.
		"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
			+ " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0,"
			+ " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT,"
			+ " data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB, min_match TEXT)",
		"CREATE VIEW view_contacts AS SELECT _id, display_name, starred, CAST(_id AS TEXT) AS lookup, photo_id,"
			+ " has_phone_number FROM raw_contacts",
		"CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, d.raw_contact_id AS contact_id,"
			+ " d.mimetype AS mimetype, d.is_primary AS is_primary, d.is_super_primary AS is_super_primary,"
			+ " d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4, d.data5 AS data5, d.data6 AS data6,"
			+ " d.data7 AS data7, d.data8 AS data8, d.data9 AS data9, d.data10 AS data10, d.data11 AS data11,"
			+ " d.data12 AS data12, d.data13 AS data13, d.data14 AS data14, d.data15 AS data15,"
			+ " c.display_name AS display_name, c.starred AS starred, c.lookup AS lookup, c.photo_id AS photo_id,"
			+ " c.has_phone_number AS has_phone_number"
			+ " FROM data d JOIN view_contacts c ON c._id = d.raw_contact_id",
		// Keyed by the contact id like PhoneLookup; query it for phone rows only.
		"CREATE VIEW view_phone_lookup AS SELECT c._id AS _id, c._id AS contact_id, d._id AS data_id,"
			+ " d.mimetype AS mimetype, d.data1 AS number, d.data2 AS type, d.data3 AS label, d.data4 AS normalized_number,"
			+ " c.display_name AS display_name, c.starred AS starred, c.lookup AS lookup, c.photo_id AS photo_id,"
			+ " c.has_phone_number AS has_phone_number"
			+ " FROM data d JOIN view_contacts c ON c._id = d.raw_contact_id",
		"CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER,"
			+ " type INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT, new INTEGER NOT NULL DEFAULT 1,"
			+ " is_read INTEGER NOT NULL DEFAULT 0)",
	};

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String sql : SCHEMA) {
			db.execSQL(sql);
		}
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (matcher.match(uri)) {
		case CONTACTS:
			return ContactsContract.Contacts.CONTENT_TYPE;
		case CONTACTS_ID_PHOTO:
			return Photo.CONTENT_ITEM_TYPE;
		case RAW_CONTACTS:
			return RawContacts.CONTENT_TYPE;
		case DATA:
			return Data.CONTENT_TYPE;
		case PHONES:
		case PHONE_LOOKUP:
			return Phone.CONTENT_TYPE;
		case CALLS:
			return CallLog.Calls.CONTENT_TYPE;
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c;
		switch (matcher.match(uri)) {
		case CONTACTS:
			c = db.query("view_contacts", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case CONTACTS_ID_PHOTO:
			c = db.query("view_data", projection,
					where("contact_id = ? AND mimetype = ?", selection),
					args(new String[] { uri.getPathSegments().get(1), Photo.CONTENT_ITEM_TYPE }, selectionArgs),
					null, null, sortOrder);
			break;
		case DATA:
			c = db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		case PHONES:
			c = db.query("view_data", projection, where("mimetype = ?", selection),
					args(new String[] { Phone.CONTENT_ITEM_TYPE }, selectionArgs), null, null, sortOrder);
			break;
		case PHONE_LOOKUP:
			c = phoneLookup(uri.getLastPathSegment(), projection, selection, selectionArgs, sortOrder);
			break;
		case CALLS:
			c = db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/**
	 * Rows of the contacts that have number: those whose numbers end in the same last 7 digits
	 * are the candidates, and PhoneNumberUtils.compare decides among them.
	 */
	private Cursor phoneLookup(String number, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		ArrayList<String> ids = new ArrayList<String>();
		Cursor candidates = db.query("data", new String[] { "_id", "data1" }, "mimetype = ? AND min_match = ?",
				new String[] { Phone.CONTENT_ITEM_TYPE, minMatch(number) }, null, null, null);
		try {
			while (candidates.moveToNext()) {
				if (PhoneNumberUtils.compare(number, candidates.getString(1))) {
					ids.add(candidates.getString(0));
				}
			}
		} finally {
			candidates.close();
		}

		StringBuilder in = new StringBuilder("data_id IN (");
		for (int i = 0; i < ids.size(); i++) {
			in.append(i == 0 ? "?" : ",?");
		}
		in.append(")");
		return db.query("view_phone_lookup", projection, where(in.toString(), selection),
				args(ids.toArray(new String[0]), selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		Uri inserted;
		switch (matcher.match(uri)) {
		case RAW_CONTACTS:
			inserted = ContentUris.withAppendedId(RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", "account_name", v));
			break;
		case DATA:
			inserted = ContentUris.withAppendedId(Data.CONTENT_URI, insertData(v));
			break;
		case CALLS:
			inserted = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, db.insertOrThrow("calls", "number", v));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange(uri);
		return inserted;
	}

	/**
	 * Keeps the raw contact's summary columns up to date: a name row names it (DISPLAY_NAME, or
	 * given and family name joined); a phone row sets has_phone_number, names a contact that has
	 * no name yet by its number (as the phone's provider shows such contacts) and gets its
	 * min_match; a photo row becomes its photo_id.
	 */
	private long insertData(ContentValues v) {
		String mimetype = v.getAsString(Data.MIMETYPE);
		String[] rawContact = new String[] { v.getAsString(Data.RAW_CONTACT_ID) };
		ContentValues r = new ContentValues();
		if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
			String name = v.getAsString(StructuredName.DISPLAY_NAME);
			if (name == null) {
				String given = v.getAsString(StructuredName.GIVEN_NAME);
				String family = v.getAsString(StructuredName.FAMILY_NAME);
				name = ((given != null ? given : "") + " " + (family != null ? family : "")).trim();
				v.put(StructuredName.DISPLAY_NAME, name);
			}
			r.put("display_name", name);
			db.update("raw_contacts", r, "_id = ?", rawContact);
			return db.insertOrThrow("data", null, v);
		} else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
			v.put("min_match", minMatch(v.getAsString(Phone.NUMBER)));
			r.put("has_phone_number", 1);
			db.update("raw_contacts", r, "_id = ?", rawContact);
			r.clear();
			r.put("display_name", v.getAsString(Phone.NUMBER));
			db.update("raw_contacts", r, "_id = ? AND display_name IS NULL", rawContact);
			return db.insertOrThrow("data", null, v);
		} else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype)) {
			long id = db.insertOrThrow("data", null, v);
			r.put("photo_id", id);
			db.update("raw_contacts", r, "_id = ?", rawContact);
			return id;
		}
		return db.insertOrThrow("data", null, v);
	}

	/**
	 * Only the contacts' own columns (starred) change here; a contact's id is its raw contact's.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count;
		switch (matcher.match(uri)) {
		case CONTACTS:
			count = db.update("raw_contacts", values, selection, selectionArgs);
			break;
		case CALLS:
			count = db.update("calls", values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete is not offered by this stand-in: " + uri);
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
		// raw contacts and data rows make up the contacts, which the contacts lists observe
		if (matcher.match(uri) != CALLS && !uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
			getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		}
	}

	/**
	 * The last 7 digits of a number, the part phone_lookup narrows its candidates by.
	 */
	private static String minMatch(String number) {
		String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
		return digits.length() > 7 ? digits.substring(digits.length() - 7) : digits;
	}

	private static String where(String own, String selection) {
		return (selection == null || selection.length() == 0) ? own : own + " AND (" + selection + ")";
	}

	private static String[] args(String[] own, String[] selectionArgs) {
		if (selectionArgs == null) {
			return own;
		}
		String[] all = new String[own.length + selectionArgs.length];
		System.arraycopy(own, 0, all, 0, own.length);
		System.arraycopy(selectionArgs, 0, all, own.length, selectionArgs.length);
		return all;
	}

	// Helpers for the start and the tests: they add rows through the resolver, as an app would.

	/**
	 * Adds a contact with a name and one phone number per entry of numbers (the first mobile, the
	 * others home); returns the contact id.
	 */
	public static long addContact(ContentResolver cr, String name, String... numbers) {
		long id = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, new ContentValues()));

		ContentValues n = new ContentValues();
		n.put(Data.RAW_CONTACT_ID, id);
		n.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		n.put(StructuredName.DISPLAY_NAME, name);
		cr.insert(Data.CONTENT_URI, n);

		for (int i = 0; i < numbers.length; i++) {
			ContentValues p = new ContentValues();
			p.put(Data.RAW_CONTACT_ID, id);
			p.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			p.put(Phone.NUMBER, numbers[i]);
			p.put(Phone.TYPE, i == 0 ? Phone.TYPE_MOBILE : Phone.TYPE_HOME);
			p.put(Data.IS_PRIMARY, i == 0 ? 1 : 0);
			cr.insert(Data.CONTENT_URI, p);
		}
		return id;
	}

	/**
	 * Stars or unstars a contact, as the app's call details screen does.
	 */
	public static void setStarred(ContentResolver cr, long contactId, boolean starred) {
		ContentValues v = new ContentValues();
		v.put(ContactsContract.Contacts.STARRED, starred ? 1 : 0);
		cr.update(ContactsContract.Contacts.CONTENT_URI, v, ContactsContract.Contacts._ID + " = ?",
				new String[] { String.valueOf(contactId) });
	}

	/**
	 * Gives a contact a photo (JPEG or PNG bytes).
	 */
	public static void addPhoto(ContentResolver cr, long contactId, byte[] photo) {
		ContentValues v = new ContentValues();
		v.put(Data.RAW_CONTACT_ID, contactId);
		v.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		v.put(Photo.PHOTO, photo);
		cr.insert(Data.CONTENT_URI, v);
	}

	/**
	 * Adds a call log entry; type is CallLog.Calls.INCOMING_TYPE, OUTGOING_TYPE or MISSED_TYPE,
	 * date in epoch milliseconds, duration in seconds, name the cached contact name or null.
	 */
	public static Uri addCall(ContentResolver cr, String number, int type, long date, long duration, String name) {
		ContentValues v = new ContentValues();
		v.put(CallLog.Calls.NUMBER, number);
		v.put(CallLog.Calls.TYPE, type);
		v.put(CallLog.Calls.DATE, date);
		v.put(CallLog.Calls.DURATION, duration);
		v.put(CallLog.Calls.CACHED_NAME, name);
		return cr.insert(CallLog.Calls.CONTENT_URI, v);
	}
}
