/*
 * Steps the app tour by hand. TutorialController starts Tutorial1 for a result. Each press builds
 * the page from the current intent, clicks one button, feeds the page's result code and intent
 * back to the controller, and then reads the next page it starts. The page field holds the intent
 * of the page now shown, or null once the controller starts nothing more. Pages are told apart by
 * their layout_id extra, and the tests check that done, exit and back all finish the controller.
 */
package us.dorvobex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import us.dorvobex.cc.R;
import us.dorvobex.trs.ui.Tutorial1;

/** The app tour steps Tutorial1 through its pages. */
@RunWith(RobolectricTestRunner.class)
public class TutorialControllerTest {

	private TutorialController tour;
	private Intent page;

	@Before
	public void start() {
		tour = Robolectric.buildActivity(TutorialController.class).setup().get();
		// The controller starts its first page during setup, so that page is already queued here.
		page = shadowOf(tour).getNextStartedActivityForResult().intent;
	}

	/** Shows the current page, presses one of its buttons and hands the page's result back. */
	private void press(int button) {
		Activity shown = Robolectric.buildActivity(Tutorial1.class, page).setup().get();
		shown.findViewById(button).performClick();
		// Every button tested closes its page, so the result is set by the time it is handed back.
		assertTrue(shown.isFinishing());
		shadowOf(tour).receiveResult(page, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
		ShadowActivity.IntentForResult next = shadowOf(tour).getNextStartedActivityForResult();
		// Null means the controller started no further page, which the tests read as the end of
		// the tour.
		page = next == null ? null : next.intent;
	}

	private void showing(int layout) {
		assertEquals(Tutorial1.class.getName(), page.getComponent().getClassName());
		// The default 0 makes a missing extra fail against any real layout id.
		assertEquals(layout, page.getIntExtra("layout_id", 0));
	}

	@Test
	public void nextPrevReplayAndDone() {
		showing(R.layout.tutorial1);
		press(R.id.next);
		showing(R.layout.tutorial2);
		press(R.id.prev);
		showing(R.layout.tutorial1);
		press(R.id.next);
		// From the first page, two nexts reach the last page, passing through tutorial2.
		press(R.id.next);
		showing(R.layout.tutoriallast);
		press(R.id.replay);
		showing(R.layout.tutorial1);
		press(R.id.next);
		press(R.id.next);
		press(R.id.done);
		assertNull(page);
		assertTrue(tour.isFinishing());
	}

	@Test
	public void exitAndBackLeaveTheTour() {
		press(R.id.next);
		press(R.id.exit);
		assertNull(page);
		assertTrue(tour.isFinishing());

		// Running start again builds a fresh controller and first page, reusing the fields for the
		// back-key case.
		start();
		Tutorial1 shown = Robolectric.buildActivity(Tutorial1.class, page).setup().get();
		shown.onBackPressed();
		// Whatever result back leaves on the page is handed on, and the controller must still
		// finish.
		shadowOf(tour).receiveResult(page, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
		assertTrue(tour.isFinishing());
	}
}
