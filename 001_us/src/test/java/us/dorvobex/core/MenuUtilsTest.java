/*
 * Drives the Call tab's options menu under Robolectric, using LoginTest's await and awaitDialog
 * helpers to poll for dialogs and started screens. One test signs in with a device id, picks
 * Logout and confirms it. It then checks three things: the screens started afterwards reach login,
 * the StandIns web service logs the unassignment, and the stored ID is empty. The other test picks
 * Online Help, presses the Help dialog's negative button, and checks that the started help page
 * loads a URL whose content holds the Help heading.
 */
package us.dorvobex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static us.dorvobex.cc.ui.LoginTest.await;
import static us.dorvobex.cc.ui.LoginTest.awaitDialog;

import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import us.dorvobex.StandIns;
import us.dorvobex.cc.SyteRio;
import us.dorvobex.cc.ui.CCCallPage;
import us.dorvobex.cc.ui.LoginTest;
import us.dorvobex.cc.ui.login;
import us.dorvobex.trs.ui.MainTabs;
import us.dorvobex.trs.ui.WebViewShowHelp;

/** Logout and Online Help from the Call tab's menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuUtilsTest {

	@Test
	public void logoutUnassignsTheDeviceAndGoesBackToLogin() throws Exception {
		StandIns.contacts();
		// The device id is kept so that the web-service lines checked later name the same device.
		String device = LoginTest.phoneWithDeviceId();
		LoginTest.signIn("erin", "erin1005");
		// Sign-in shows a Warning dialog, and its neutral button must be pressed before the
		// assignment reaches the web service.
		awaitDialog("Warning").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		StandIns.awaitWebService("device " + device + " assigned to user 1005");

		// MainTabs is launched as from the launcher, so the started-activity queue read below also
		// holds its earlier screens, which the loop skips past.
		Robolectric.buildActivity(MainTabs.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		CCCallPage call = Robolectric.buildActivity(CCCallPage.class).setup().get();
		shadowOf(call).clickMenuItem(MenuUtils.MENU_LOGOUT);
		awaitDialog("Logout").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// past the screens started before (the splash, the tour), login comes next
		await(() -> {
			Intent next;
			// Drains started intents one by one until login turns up; returning false lets await
			// poll again, so login may appear some time after the confirm.
			while ((next = shadowOf(call).getNextStartedActivity()) != null) {
				if (login.class.getName().equals(next.getComponent().getClassName())) {
					return true;
				}
			}
			return false;
		}, "login");
		StandIns.awaitWebService("device " + device + " unassigned from user 1005");
		// An empty ID shows that logout cleared the stored login.
		assertEquals("", SyteRio.getInstance().prefs(call).ID());
	}

	@Test
	public void onlineHelpOpensTheHelpPage() throws Exception {
		CCCallPage call = Robolectric.buildActivity(CCCallPage.class).setup().get();
		shadowOf(call).clickMenuItem(MenuUtils.MENU_HELP);
		// In this Help dialog it is the negative button that opens the help page.
		awaitDialog("Help").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// A one-element array lets the lambda hand back the intent it found, since a lambda can
		// only capture effectively final locals.
		Intent[] help = new Intent[1];
		await(() -> (help[0] = shadowOf(call).getNextStartedActivity()) != null, "the help page");
		assertEquals(WebViewShowHelp.class.getName(), help[0].getComponent().getClassName());

		WebViewShowHelp page = Robolectric.buildActivity(WebViewShowHelp.class, help[0]).setup().get();
		// The loaded URL is fetched through StandIns, so the check is on real page content, with
		// the URL as the failure message.
		String url = shadowOf(LoginTest.webView(page)).getLastLoadedUrl();
		assertTrue(url, StandIns.fetch(url).contains("<h2>Help</h2>"));
	}
}
