/*
 * Fills the contacts provider through ContactsProvider, and opens MainTabs and the Call tab so
 * that chosen numbers land in its number field. It then opens the Contacts tab. Tests read rows
 * straight from the list adapter: section headers for a letter or 0-9, and contact rows with a
 * name in text1, a number in text2 and a more-numbers icon. The tests cover ordering and sections,
 * reloading on resume, dropping the content observer on destroy, the chooser for a two-number
 * contact, and the search dialog's filter. The row and names helpers are package-visible, and
 * FavoritesTest reuses names.
 */
package us.dorvobex.trs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.contacts.ContactsProvider;
import us.dorvobex.StandIns;
import us.dorvobex.cc.R;
import us.dorvobex.cc.ui.CCCallPage;

/** The Contacts tab, its letter sections, the number chooser and Search. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	private ActivityController<Contacts> controller;
	private Contacts contacts;
	private EditText callNumber;

	@Before
	public void start() {
		StandIns.contacts();
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// Two numbers give this contact the more-numbers icon and the chooser tested below.
		ContactsProvider.addContact(cr, "Bob Baker", "5550102000", "5550102001");
		ContactsProvider.addContact(cr, "Ann Archer", "5550101234");
		// The lower-case first letter still files under A and sorts before "Ann", so the expected
		// list shows that sectioning and order ignore case.
		ContactsProvider.addContact(cr, "abe Adams", "5550103000");
		// A name starting with a digit goes into the 0-9 section, which comes ahead of the
		// letters.
		ContactsProvider.addContact(cr, "411 Info", "411");
		// A contact with no number is missing from every expected list, so such contacts are left
		// out.
		ContactsProvider.addContact(cr, "No Number");
		// the Call tab that numbers are sent to
		Robolectric.buildActivity(MainTabs.class).setup();
		// Picked numbers are expected to land in this field of the Call tab.
		callNumber = (EditText) Robolectric.buildActivity(CCCallPage.class).setup().get().findViewById(R.id.callpage_number);
		controller = Robolectric.buildActivity(Contacts.class).setup();
		contacts = controller.get();
	}

	static View row(ListView list, int position) {
		// A null convertView makes the adapter inflate a fresh row each time, so rows can be read
		// without the list ever being laid out.
		return list.getAdapter().getView(position, null, list);
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((TextView) row(list, i).findViewById(R.id.text1)).getText().toString());
		}
		return names;
	}

	private void tap(ListView list, int position) {
		// The position is passed as the row id as well; idling afterwards lets any work the click
		// posted finish.
		list.performItemClick(row(list, position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lettersSectionTheContactsThatHaveNumbers() {
		ListView list = (ListView) contacts.findViewById(R.id.contacts);
		// The positions are 0 for the "0-9" header, 2 for "A", 4 for the single-number contact and
		// 6 for the two-number one, as the checks below use.
		assertEquals(Arrays.asList("0-9", "411 Info", "A", "abe Adams", "Ann Archer", "B", "Bob Baker"), names(list));
		// Section headers are disabled, so they can't be picked like contacts.
		assertFalse(list.getAdapter().isEnabled(0));
		// the more-numbers icon shows only for a contact with more than one number
		assertEquals(View.GONE, row(list, 4).findViewById(R.id.morenumbers).getVisibility());
		assertEquals("5550101234", ((TextView) row(list, 4).findViewById(R.id.text2)).getText().toString());
		assertEquals(View.VISIBLE, row(list, 6).findViewById(R.id.morenumbers).getVisibility());
	}

	@Test
	public void aContactAddedWhileTheTabIsOpenShowsWhenItResumes() {
		ContactsProvider.addContact(RuntimeEnvironment.getApplication().getContentResolver(), "Cy Cole", "5550104000");
		// Pausing and resuming is what makes the tab pick up the new contact.
		controller.pause().resume();
		assertTrue(names((ListView) contacts.findViewById(R.id.contacts)).contains("Cy Cole"));
	}

	@Test
	public void leavingTheTabStopsWatchingTheContacts() {
		ShadowContentResolver resolver = shadowOf(contacts.getContentResolver());
		// Counting the observers first, instead of expecting one, means other observers on the
		// same URI don't matter; destroy must remove exactly one.
		int watching = resolver.getContentObservers(ContactsContract.Contacts.CONTENT_URI).size();
		controller.pause().stop().destroy();
		assertEquals(watching - 1, resolver.getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
	}

	@Test
	public void tapOnAContactWithSeveralNumbersOffersAChooser() {
		tap((ListView) contacts.findViewById(R.id.contacts), 6);
		AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(contacts.getString(R.string.chooseanumber), shadowOf(chooser).getTitle().toString());
		// Item 1 is the contact's second number, shown with a label in front.
		assertEquals("Home: 5550102001", shadowOf(chooser).getItems()[1].toString());
		shadowOf(chooser).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5550102001", callNumber.getText().toString());
	}

	@Test
	public void searchFiltersByFirstOrLastName() {
		contacts.onSearchRequested();
		SearchDialog search = (SearchDialog) ShadowDialog.getLatestDialog();
		ListView found = (ListView) search.findViewById(R.id.contacts);
		EditText text = (EditText) search.findViewById(R.id.searchtext);
		// An empty query lists nothing, not every contact.
		assertEquals(0, found.getAdapter().getCount());
		// Matching is by prefix of the first or last name, ignoring case: "BA" matches only Baker,
		// "a" matches abe, Adams, Ann and Archer, and "ad" matches only Adams.
		text.setText("BA");
		assertEquals(Arrays.asList("B", "Bob Baker"), names(found));
		text.setText("a");
		assertEquals(Arrays.asList("A", "abe Adams", "Ann Archer"), names(found));
		text.setText("ad");
		assertEquals(Arrays.asList("A", "abe Adams"), names(found));

		// Position 1 is the only contact under its A header; tapping it fills the call field and
		// closes the search.
		tap(found, 1);
		assertEquals("5550103000", callNumber.getText().toString());
		assertFalse(search.isShowing());
	}
}
