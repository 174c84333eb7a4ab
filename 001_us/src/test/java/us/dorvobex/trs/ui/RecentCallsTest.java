/*
 * Robolectric tests of the Recent tab, driven through its list adapter, long-click listener, row
 * menus and dialogs, checking what each row shows and which activity or dialog it opens. On a
 * phone the rows come from call-log entries inserted through ContactsProvider. Under the Tablet
 * shadow the tab instead reads a serialized ArrayList of RecentCallLog from
 * RecentCalls.RECENT_CALL_SER_FILE, which the last test produces by running a Conversation against
 * the gateway helper. Small helpers read row views by id, and until polls a condition while idling
 * the main looper; ConversationTest.forgetCall runs before and after every test.
 */
package us.dorvobex.trs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syterio.transport.transport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import standin.contacts.ContactsProvider;
import us.dorvobex.StandIns;
import us.dorvobex.cc.R;
import us.dorvobex.cc.SyteRio;
import us.dorvobex.cc.ui.CCCallPage;
import us.dorvobex.core.Caption;
import us.dorvobex.core.RecentCallLog;

/** The Recent tab on a phone (the call log) and on a tablet (rc.ser), with call details and transcripts. */
@RunWith(RobolectricTestRunner.class)
public class RecentCallsTest {

	/** A device without telephony, as a tablet: the phone type is NONE before SyteRio.onCreate. */
	@Implements(TelephonyManager.class)
	public static class Tablet extends ShadowTelephonyManager {
		@Implementation
		@Override
		protected int getPhoneType() {
			// With PHONE_TYPE_NONE, SyteRio reports that it is not running on a phone, which is
			// the first thing the tablet tests assert.
			return TelephonyManager.PHONE_TYPE_NONE;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	@After
	public void forgetCall() {
		ConversationTest.forgetCall();
	}

	/**
	 * Checks done first and returns at once if it already holds; otherwise sleeps 20 ms and idles
	 * the main looper per round, failing with "never " + what (for example "never online") once
	 * 15000 ms have passed.
	 */
	private static void until(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("never " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Work posted to the main looper from other threads runs only when the test idles it,
			// so without this the UI condition could never turn true.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static ListView list(RecentCalls recent) {
		return (ListView) recent.findViewById(R.id.recentcalls);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int icon(View row) {
		// getCreatedFromResId gives the drawable resource the icon was loaded from, so rows are
		// compared by resource id rather than by pixels.
		return shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	private static int photoWidth(View row) {
		// The photo must be a BitmapDrawable; its width tells a contact's own 7-pixel picture from
		// the 48-pixel default.
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.photo)).getDrawable()).getBitmap().getWidth();
	}

	/** Opens a row's menu, as its "More" icon does, and returns the menu's view. */
	static View rowMenu(ListView list, int position) {
		// A fresh row is built with no view to recycle, so its More icon belongs to this position.
		View row = list.getAdapter().getView(position, null, list);
		ArrayList<View> more = new ArrayList<View>();
		// The More icon is found by its content description, matched against the recent_row_menu
		// string.
		row.findViewsWithText(more, row.getContext().getString(R.string.recent_row_menu), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		more.get(0).performClick();
		// Assumes the click showed an alert dialog; its content view holds the menu buttons.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	@Test
	public void onAPhoneTheCallLogIsListedNewestFirstEachRowWithItsOwnDirection() {
		StandIns.contacts();
		ContentResolver cr = app.getContentResolver();
		long ann = ContactsProvider.addContact(cr, "Ann Archer", "5550101234");
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		// A 7 by 5 PNG, so a row showing this photo reports width 7.
		Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		ContactsProvider.addPhoto(cr, ann, photo.toByteArray());
		long now = System.currentTimeMillis();
		ContactsProvider.addCall(cr, "5550101234", CallLog.Calls.INCOMING_TYPE, now - 3600000L * 3, 90, "Ann Archer");
		ContactsProvider.addCall(cr, "5550109999", CallLog.Calls.OUTGOING_TYPE, now - 3600000L * 2, 30, null);
		ContactsProvider.addCall(cr, "5550107777", CallLog.Calls.MISSED_TYPE, now - 3600000L, 0, "Zed");
		Robolectric.buildActivity(MainTabs.class).setup();
		// The call page is built before the tab; the row click at the end is checked through this
		// number field.
		EditText callNumber = (EditText) Robolectric.buildActivity(CCCallPage.class).setup().get().findViewById(R.id.callpage_number);
		RecentCalls recent = Robolectric.buildActivity(RecentCalls.class).setup().get();
		ListView list = list(recent);
		ListAdapter adapter = list.getAdapter();
		assertEquals(3, adapter.getCount());

		// one row view recycled through all three rows
		View row = adapter.getView(0, null, list);
		// Zed is only the name stored with the call; no contact has 5550107777, so the second line
		// says the name is unavailable and the default picture shows.
		assertEquals("Zed", text(row, R.id.text1));
		assertEquals("Name Unavailable", text(row, R.id.text2));
		assertEquals(R.drawable.receivedmissed, icon(row));
		assertEquals(48, photoWidth(row)); // the default picture
		// Passing the row back as convertView must return the same object, so the checks below
		// also prove that recycling resets every field.
		assertEquals(row, adapter.getView(1, row, list));
		assertEquals("5550109999", text(row, R.id.text1));
		// A call without a name hides the second line; the recycled view must drop Zed's text.
		assertEquals(View.GONE, row.findViewById(R.id.text2).getVisibility());
		assertEquals(R.drawable.dialedconnected, icon(row));
		adapter.getView(2, row, list);
		assertEquals("Ann Archer", text(row, R.id.text1));
		assertEquals("M: 5550101234", text(row, R.id.text2));
		assertEquals(R.drawable.receivedconnected, icon(row));
		assertEquals(7, photoWidth(row));

		// Clicking position 2 puts Ann's number into the call page once posted work runs.
		list.performItemClick(row, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5550101234", callNumber.getText().toString());
	}

	@Test
	public void aLongPressOpensTheContactOrOffersToAddTheNumber() {
		StandIns.contacts();
		ContentResolver cr = app.getContentResolver();
		long ann = ContactsProvider.addContact(cr, "Ann Archer", "5550101234");
		// The outgoing call at 2000000 is newer, so position 0 is the unmatched 5550109999 and
		// position 1 is Ann.
		ContactsProvider.addCall(cr, "5550101234", CallLog.Calls.INCOMING_TYPE, 1000000L, 90, "Ann Archer");
		ContactsProvider.addCall(cr, "5550109999", CallLog.Calls.OUTGOING_TYPE, 2000000L, 30, null);
		RecentCalls recent = Robolectric.buildActivity(RecentCalls.class).setup().get();
		ListView list = list(recent);
		for (int i = 0; i < 2; i++) {
			list.getAdapter().getView(i, null, list); // drawing a row looks up its contact
		}

		// Position 1 is matched to Ann, so the long press opens her contact by its id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		Intent open = shadowOf(recent).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI + "/" + ann, open.getDataString());

		// Position 0 has no contact, so a dialog offers to add the number.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you like to add \"5550109999\" to your contacts?", shadowOf(ask).getMessage().toString());
		// Accepting starts an insert intent carrying the number as its PHONE extra.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent add = shadowOf(recent).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, add.getAction());
		assertEquals("5550109999", add.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void leavingTheTabStopsWatchingTheCallLogAndTheContacts() {
		StandIns.contacts();
		ActivityController<RecentCalls> tab = Robolectric.buildActivity(RecentCalls.class).setup();
		ShadowContentResolver resolver = shadowOf(tab.get().getContentResolver());
		// Counts are taken after setup and compared relatively, so exactly one observer must go
		// from each URI when the tab is destroyed.
		int calls = resolver.getContentObservers(CallLog.Calls.CONTENT_URI).size();
		int contacts = resolver.getContentObservers(ContactsContract.Contacts.CONTENT_URI).size();
		tab.pause().stop().destroy();
		assertEquals(calls - 1, resolver.getContentObservers(CallLog.Calls.CONTENT_URI).size());
		assertEquals(contacts - 1, resolver.getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
	}

	@Test
	public void updateOnTheDetailsOfAContactThatNoLongerHasTheNumberOpensNoEditor() {
		StandIns.contacts();
		// Ann's stored number differs from the call's 5550109999.
		long ann = ContactsProvider.addContact(app.getContentResolver(), "Ann Archer", "5550101234");
		// the call was with Ann at a number that she has since changed
		Intent call = new Intent(app, ViewCallDetails.class).putExtra("name", "Ann Archer").putExtra("number", "5550109999")
				.putExtra("duration", "30").putExtra("timestamp", "none").putExtra("callStartTimestamp", "1000000")
				.putExtra("favorite", "0").putExtra("contactId", Long.toString(ann));
		ViewCallDetails details = Robolectric.buildActivity(ViewCallDetails.class, call).setup().get();
		details.findViewById(R.id.Button_Update_Existing).performClick();
		// No intent was started, so no editor opened.
		assertNull(shadowOf(details).getNextStartedActivity());
	}

	@Test
	@Config(shadows = Tablet.class)
	public void onATabletAnEmptyListSaysSo() {
		// Checked first so the rest of the test runs the tablet path.
		assertFalse(SyteRio.getInstance().isRunningOnPhone());
		StandIns.contacts();
		ListView list = list(Robolectric.buildActivity(RecentCalls.class).setup().get());
		// An empty tablet list still holds one row, the message, so the count is 1.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("You have no recent calls", text(list.getAdapter().getView(0, null, list), R.id.text1).trim());
	}

	@Test
	@Config(shadows = Tablet.class)
	public void onATabletAFinishedCallIsListedWithItsDurationAndTranscript() throws Exception {
		StandIns.contacts();
		StandIns.gateway();
		// The ID is stored so the gateway line awaited below reads "for user 1001".
		SyteRio.getInstance().prefs(app).ID("1001");
		SyteRio.getInstance().prefs(app).setPrefs(app);
		ActivityController<Conversation> call = Robolectric.buildActivity(Conversation.class,
				new Intent().setClass(app, Conversation.class).setData(Uri.parse("cc:5550101234"))).setup();
		StandIns.awaitGateway("CALL to 5550101234 for user 1001");
		View endCall = call.get().findViewById(R.id.Button_HANGUP);
		// The hang-up button becoming visible marks the call as online.
		until("online", () -> endCall.getVisibility() == View.VISIBLE);
		StandIns.gateway().println("hello from the far side");
		// Waits until the line sent by the gateway appears among the call's captions.
		until("the caption", () -> transcript(Conversation.mConversationData).contains("hello from the far side"));

		// the far side hangs up; before the app (its main looper paused) takes the end, the start moves back 90 s
		StandIns.gateway().println("/hangup");
		StandIns.awaitGateway("hung up by the other party");
		// The saved list is rewritten with its first entry started 90000 ms earlier, so the
		// duration worked out at the end is 90 s.
		ArrayList<RecentCallLog> calls = readRecentCalls();
		calls.get(0).mDate = Long.toString(System.currentTimeMillis() - 90000L);
		try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput(RecentCalls.RECENT_CALL_SER_FILE, Context.MODE_PRIVATE))) {
			out.writeObject(calls);
		}
		// Only after the file is rewritten is the call allowed to reach on hook.
		until("on hook", () -> Conversation.lastReceivedState == transport.STATE.STATE_ONHOOK);
		// leaving the finished call keeps its transcript
		call.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		call.pause().stop().destroy();
		// The transcript is kept under a folder named for the number with a leading 1, in a file
		// named by the entry's timestamp2.
		File saved = new File(new File(app.getFilesDir(), "15550101234"), calls.get(0).timestamp2);
		assertTrue(saved.exists());

		RecentCalls recent = Robolectric.buildActivity(RecentCalls.class).setup().get();
		ListView list = list(recent);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("15550101234", text(list.getAdapter().getView(0, null, list), R.id.text1));

		rowMenu(list, 0).findViewById(R.id.viewcallbutton).performClick();
		// The intent the row menu started is used to build the details page.
		ViewCallDetails details = Robolectric.buildActivity(ViewCallDetails.class, shadowOf(recent).getNextStartedActivity()).setup().get();
		// 90 s shows as 00:01:30.
		assertEquals("00:01:30", text(details.getWindow().getDecorView(), R.id.call_duration));
		ListAdapter lines = ((ListView) details.findViewById(R.id.viewcalllistview)).getAdapter();
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < lines.getCount(); i++) {
			shown.append(lines.getItem(i));
		}
		assertTrue(shown.toString(), shown.toString().contains("hello from the far side"));

		rowMenu(list, 0).findViewById(R.id.deletebutton).performClick();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure ...", shadowOf(sure).getTitle().toString());
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Confirming the delete removes the saved transcript file.
		assertFalse(saved.exists());
	}

	private static String transcript(ArrayList<Caption> captions) {
		StringBuilder sb = new StringBuilder();
		// A copy is iterated, so captions added while the text is gathered do not disturb the
		// loop.
		for (Caption c : new ArrayList<Caption>(captions)) {
			sb.append(c.text());
		}
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	private ArrayList<RecentCallLog> readRecentCalls() throws Exception {
		// The file holds one serialized ArrayList of RecentCallLog, hence the unchecked cast.
		try (ObjectInputStream in = new ObjectInputStream(app.openFileInput(RecentCalls.RECENT_CALL_SER_FILE))) {
			return (ArrayList<RecentCallLog>) in.readObject();
		}
	}
}
