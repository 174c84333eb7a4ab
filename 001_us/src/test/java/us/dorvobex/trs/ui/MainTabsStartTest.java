/*
 * Launches MainTabs as the launcher would and returns a result of 1 from the splash screen, which
 * brings up the EULA dialog. Accepting the EULA shows the data warning, whose neutral button
 * starts login; refusing it finishes MainTabs. The main looper is idled after each step, so posted
 * work has run before the next dialog or activity is checked.
 */
package us.dorvobex.trs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import us.dorvobex.StandIns;
import us.dorvobex.cc.R;
import us.dorvobex.cc.ui.login;

/** The launcher, the splash, the EULA, the data warning, then login. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsStartTest {

	private MainTabs tabs;

	@Before
	public void launch() {
		StandIns.contacts();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainTabs> controller = Robolectric.buildActivity(MainTabs.class, launcher).setup();
		tabs = controller.get();
		// The splash is started for a result, and its class is checked before that result is
		// faked.
		Intent splash = shadowOf(tabs).getNextStartedActivityForResult().intent;
		assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
		// the splash closes with result 1, as its timer does
		shadowOf(tabs).receiveResult(splash, 1, null);
		// Idling runs whatever the result triggers, so the EULA dialog is up before each test
		// begins.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AlertDialog shown(int title) {
		// getLatestDialog only returns the most recent dialog, so shown also checks that it is
		// still showing, and uses its title to tell the dialogs apart.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(tabs.getString(title), shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void acceptingTheEulaLeadsThroughTheDataWarningToLogin() {
		AlertDialog eula = shown(R.string.eula_title);
		// A non-empty message shows that the EULA text was loaded into the dialog.
		assertTrue(((TextView) eula.findViewById(android.R.id.message)).getText().length() > 0);
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		shown(R.string.data_warning_title).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Only after both dialogs is login the next activity started.
		assertEquals(login.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusingTheEulaClosesTheApp() {
		shown(R.string.eula_title).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Declining the EULA finishes MainTabs rather than going on to login.
		assertTrue(tabs.isFinishing());
	}
}
