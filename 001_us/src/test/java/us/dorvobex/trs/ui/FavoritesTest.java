/*
 * Adds one plain contact, one starred contact, and a call-log entry for the plain one. It checks
 * that Favorites lists only the starred contact. It then opens the call details from the first row
 * of RecentCalls, checks that the star starts off, and taps it twice: the first tap adds the plain
 * contact to Favorites and the second takes it out again. Each tap is followed by a pause and
 * resume of Favorites before the list is read. Rows are read with the ContactsTest and
 * RecentCallsTest helpers.
 */
package us.dorvobex.trs.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.provider.CallLog;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import standin.contacts.ContactsProvider;
import us.dorvobex.StandIns;
import us.dorvobex.cc.R;
import us.dorvobex.cc.SyteRio;

/** Favorites lists starred contacts only; the star in the call details toggles that. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	@Test
	public void favoritesListStarredContactsAndTheDetailsStarTogglesThem() {
		StandIns.contacts();
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver cr = app.getContentResolver();
		ContactsProvider.addContact(cr, "Ann Archer", "5550101234");
		// addContact returns the new contact's id, which goes straight to setStarred.
		ContactsProvider.setStarred(cr, ContactsProvider.addContact(cr, "Cat Cole", "5550105000"), true);
		// An incoming call one minute ago, 60000 ms before now, to the plain contact's number, so
		// that Recent's only row leads to that contact.
		ContactsProvider.addCall(cr, "5550101234", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 60000, 90, "Ann Archer");
		SyteRio.getInstance().prefs(app); // loaded at the start, as MainTabs does

		ActivityController<Favorites> favorites = Robolectric.buildActivity(Favorites.class).setup();
		ListView starred = (ListView) favorites.get().findViewById(R.id.contacts);
		assertEquals(Arrays.asList("C", "Cat Cole"), ContactsTest.names(starred));

		// Ann's call details, from her row in Recent
		RecentCalls recent = Robolectric.buildActivity(RecentCalls.class).setup().get();
		// Only one call is logged, so row 0 is that call.
		RecentCallsTest.rowMenu(RecentCallsTest.list(recent), 0).findViewById(R.id.viewcallbutton).performClick();
		ViewCallDetails details = Robolectric.buildActivity(ViewCallDetails.class, shadowOf(recent).getNextStartedActivity()).setup().get();
		ImageView star = (ImageView) details.findViewById(R.id.star);
		// getCreatedFromResId tells which drawable the star shows, so the off and on states are
		// compared by resource id.
		assertEquals(R.drawable.star_big_off, shadowOf(star.getDrawable()).getCreatedFromResId());

		star.performClick();
		assertEquals(R.drawable.star_big_on, shadowOf(star.getDrawable()).getCreatedFromResId());
		favorites.pause().resume();
		// Both contacts now appear, each under its own letter header and in name order.
		assertEquals(Arrays.asList("A", "Ann Archer", "C", "Cat Cole"), ContactsTest.names(starred));

		star.performClick();
		favorites.pause().resume();
		assertEquals(Arrays.asList("C", "Cat Cole"), ContactsTest.names(starred));
	}
}
