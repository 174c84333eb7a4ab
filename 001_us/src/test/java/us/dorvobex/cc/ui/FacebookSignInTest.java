/*
 * Checks sign-in through the fb_login button on the login screen. Before each test the static
 * listener list in SessionEvents is emptied, since login screens from earlier tests may still be
 * registered there. The first test shows the button hidden until a package named
 * com.facebook.katana is installed in the package manager shadow. It then waits for login to start
 * WebViewHandleFacebook and checks the profile extras, the URL that page loads, and the form it
 * returns. The second test feeds awkward profile values straight to WebViewHandleFacebook and
 * checks that each arrives in its own form field.
 */
package us.dorvobex.cc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.List;

import us.dorvobex.StandIns;
import us.dorvobex.cc.R;
import us.dorvobex.cc.ui.fb.SessionEvents;
import us.dorvobex.trs.ui.WebViewHandleFacebook;

/** Facebook sign-in from the login screen to WebViewHandleFacebook. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

	@Before
	public void noEarlierLoginScreensListening() throws Exception {
		// mAuthListeners is a private static list, reached by reflection and cleared in place.
		Field listeners = SessionEvents.class.getDeclaredField("mAuthListeners");
		listeners.setAccessible(true);
		((List<?>) listeners.get(null)).clear();
	}

	@Test
	public void facebookSignInOpensTheRegistrationPageWithTheProfile() throws Exception {
		login without = Robolectric.buildActivity(login.class).setup().get();
		assertEquals(View.INVISIBLE, without.findViewById(R.id.fb_login).getVisibility());
		// The first screen is finished before the package is installed. The visibility check on
		// the second screen shows only the install's effect.
		without.finish();

		// A minimal record with the package name set on both the PackageInfo and its
		// ApplicationInfo is enough for the login screen to show the button.
		PackageInfo facebookApp = new PackageInfo();
		facebookApp.packageName = "com.facebook.katana";
		facebookApp.applicationInfo = new ApplicationInfo();
		facebookApp.applicationInfo.packageName = facebookApp.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebookApp);

		login screen = Robolectric.buildActivity(login.class).setup().get();
		View button = screen.findViewById(R.id.fb_login);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();

		// the "me" request answers on its own thread, then login opens the page on the UI thread
		ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];
		LoginTest.await(() -> (opened[0] = shadowOf(screen).getNextStartedActivityForResult()) != null, "the Facebook page");
		Intent page = opened[0].intent;
		assertEquals(WebViewHandleFacebook.class.getName(), page.getComponent().getClassName());
		assertEquals("100004217785390", page.getStringExtra("fbid"));
		assertEquals("Robin", page.getStringExtra("firstName"));
		assertEquals("Tester", page.getStringExtra("lastName"));
		assertEquals("robin.tester@mail.example", page.getStringExtra("emailAddress"));
		assertEquals("Springfield", page.getStringExtra("city"));

		WebViewHandleFacebook web = Robolectric.buildActivity(WebViewHandleFacebook.class, page).setup().get();
		String url = shadowOf(LoginTest.webView(web)).getLastLoadedUrl();
		// The check uses a prefix, so parameters after state= do not matter. The '@' of the email
		// arrives percent-encoded as %40, and the empty address parameters are still sent.
		assertTrue(url, url.startsWith("https://www.relayco.example/Register/Default.aspx?device=android-mobile&FBLogin=create"
				+ "&fbid=100004217785390&firstName=Robin&lastName=Tester&emailAddress=robin.tester%40mail.example&address=&address2=&city=Springfield&state="));

		// the page answers over https with the sign-up form, filled in from the profile
		String form = StandIns.fetch(url);
		assertTrue(form, form.contains("<h2>Sign Up</h2>") && form.contains("name=\"firstName\" value=\"Robin\""));
	}

	@Test
	public void spacesAndAmpersandsInTheProfileStayInTheirOwnFields() throws Exception {
		Intent page = new Intent().putExtra("fbid", "100004217785390").putExtra("firstName", "Mary Ann")
				.putExtra("lastName", "Smith & Jones").putExtra("city", "Salt Lake City").putExtra("state", "UT");
		WebViewHandleFacebook web = Robolectric.buildActivity(WebViewHandleFacebook.class, page).setup().get();
		String form = StandIns.fetch(shadowOf(LoginTest.webView(web)).getLastLoadedUrl());
		// "&amp;" inside the lastName value means the ampersand reached the server as part of that
		// value and did not split the query. The spaced values likewise arrive whole.
		assertTrue(form, form.contains("name=\"lastName\" value=\"Smith &amp; Jones\"")
				&& form.contains("name=\"city\" value=\"Salt Lake City\"") && form.contains("name=\"state\" value=\"UT\""));
	}
}
