/*
 * Adds one contact and builds MainTabs, CCCallPage and Contacts as separate activities in the same
 * application. Picking the contact must fill the call page's number field and switch MainTabs back
 * to tab 0. The call button then starts Conversation with a cc: URI of the number.
 * SyteRio.sendNumber("") empties the field, and the button then starts nothing.
 */
package us.dorvobex.cc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.contacts.ContactsProvider;
import us.dorvobex.StandIns;
import us.dorvobex.cc.R;
import us.dorvobex.cc.SyteRio;
import us.dorvobex.trs.ui.Contacts;
import us.dorvobex.trs.ui.Conversation;
import us.dorvobex.trs.ui.MainTabs;

/** The Call tab takes numbers sent from the other tabs and places the call. */
@RunWith(RobolectricTestRunner.class)
public class CCCallPageTest {

	@Test
	public void aNumberChosenInContactsIsCalledFromTheCallTab() {
		StandIns.contacts();
		ContactsProvider.addContact(RuntimeEnvironment.getApplication().getContentResolver(), "Ann Archer", "5550101234");
		MainTabs tabs = Robolectric.buildActivity(MainTabs.class).setup().get();
		CCCallPage callPage = Robolectric.buildActivity(CCCallPage.class).setup().get();
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		// Moving to the contacts tab first means the later check for tab 0 shows that the pick
		// switched tabs.
		host.setCurrentTabByTag("contacts");
		EditText number = (EditText) callPage.findViewById(R.id.callpage_number);

		ListView list = (ListView) Robolectric.buildActivity(Contacts.class).setup().get().findViewById(R.id.contacts);
		// row 0 is the "A" section label
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5550101234", number.getText().toString());
		assertEquals(0, host.getCurrentTab());

		// Clears activity starts recorded earlier, so the next one read comes from the call
		// button.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		callPage.findViewById(R.id.callpage_call).performClick();
		Intent call = shadowOf(callPage).getNextStartedActivity();
		assertEquals(Conversation.class.getName(), call.getComponent().getClassName());
		assertEquals("cc:5550101234", call.getDataString());

		// logout sends an empty number: the field clears and the button then starts nothing
		SyteRio.getInstance().sendNumber("");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", number.getText().toString());
		callPage.findViewById(R.id.callpage_call).performClick();
		// Null means the click with an empty number recorded no activity start.
		assertNull(shadowOf(callPage).getNextStartedActivity());
	}
}
