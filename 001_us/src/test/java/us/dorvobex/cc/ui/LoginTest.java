/*
 * Tests the login screen against the web service StandIn, which keeps its records for the whole
 * run. Each test therefore gives the phone a new device id before signing in. The public static
 * helpers (phoneWithDeviceId, signIn, await, awaitDialog and webView) are also used by the
 * push-token and sign-in tests in this package. The tests cover first and repeat sign-in with the
 * tour, inactive and uncertified accounts, input errors, and the server switch made by signing in
 * as 0000. They also cover sign-up through a posted form and a JavaScript confirm, and parsing a
 * WebServiceUtil reply.
 */
package us.dorvobex.cc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpStatus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import us.dorvobex.StandIns;
import us.dorvobex.cc.R;
import us.dorvobex.cc.SyteRio;
import us.dorvobex.core.TutorialController;
import us.dorvobex.core.WebServiceUtil;
import us.dorvobex.trs.os.CTSPreferences;
import us.dorvobex.trs.ui.WebViewActivity;
import us.dorvobex.trs.ui.WebViewHandleSignUp;
import us.dorvobex.trs.ui.WebViewUpdateProfile;

/** Sign-in, server switch, sign-up and unqualified account, against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private String device;

	@Before
	public void phone() {
		device = phoneWithDeviceId();
	}

	/** Starts the web service stand-in and gives the phone a device id of its own (the stand-in outlives each test). */
	public static String phoneWithDeviceId() {
		StandIns.webService();
		android.app.Application app = RuntimeEnvironment.getApplication();
		// The permission is granted before the id is set, since reading the device id needs
		// READ_PHONE_STATE.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// "35" plus nanoTime gives a digit string unique within the run. For example, a nanoTime
		// of 123456789 gives "35123456789".
		String id = "35" + System.nanoTime();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
		return id;
	}

	/** Opens login and signs in through its fields and Sign In button. */
	public static login signIn(String user, String pass) {
		login screen = Robolectric.buildActivity(login.class).setup().get();
		enter(screen, user, pass);
		return screen;
	}

	static void enter(login screen, String user, String pass) {
		((EditText) screen.findViewById(R.id.txt_username)).setText(user);
		((EditText) screen.findViewById(R.id.txt_password)).setText(pass);
		screen.findViewById(R.id.login_button).performClick();
	}

	/** Idles the main looper until done (web service replies come back on it), for at most 10 s. */
	public static void await(BooleanSupplier done, String what) {
		// Unlike a check-first loop, this one idles the main looper before each check, then sleeps
		// 20 ms. An interrupt ends the wait early, and the test then fails.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("waited in vain for " + what);
	}

	/** Waits for a showing dialog with this title. */
	public static AlertDialog awaitDialog(String title) {
		await(() -> {
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			// The latest dialog must be showing and its title must match exactly. String.valueOf
			// turns a null title into "null", so it never matches.
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		}, "the dialog " + title);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** The web view that a WebViewActivity shows its page in. */
	public static WebView webView(WebViewActivity page) throws ReflectiveOperationException {
		// The field is looked up on WebViewActivity, since getDeclaredField on a subclass would
		// not find it.
		Field webView = WebViewActivity.class.getDeclaredField("webView");
		webView.setAccessible(true);
		return (WebView) webView.get(page);
	}

	private static void assertTour(Activity screen) {
		Intent next = shadowOf(screen).getNextStartedActivity();
		// When nothing was started, null is compared, so the failure shows the expected class
		// instead of a NullPointerException.
		assertEquals(TutorialController.class.getName(), next == null ? null : next.getComponent().getClassName());
	}

	@Test
	public void qualifiedAccountRegistersTheDeviceThenWarnsAndToursTheFirstTimeOnly() throws Exception {
		login first = signIn("alice", "alice1001");
		AlertDialog warning = awaitDialog("Warning");
		StandIns.awaitWebService("device " + device + " assigned to user 1001");
		assertTour(first);
		assertEquals("1001", SyteRio.getInstance().prefs(first).ID());
		warning.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The Warning's neutral button finishes the login screen.
		assertTrue(first.isFinishing());

		// again on this device: the profile lists it, so Update, and a returning user gets no tour
		login again = signIn("alice", "alice1001");
		awaitDialog("Warning");
		StandIns.awaitWebService("device " + device + " of user 1001 updated");
		// Null shows that a returning user's sign-in started no activity, so no tour.
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void user12SigningInAfterUser123StillGetsTheTour() {
		login first = signIn("frank", "frank123");
		awaitDialog("Warning").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Each account here is new at the web service, so the second sign-in must start the tour
		// as well.
		assertTour(first);
		login second = signIn("gina", "gina12");
		awaitDialog("Warning");
		assertTour(second);
	}

	@Test
	public void inactiveAndUnqualifiedAccountsGetTheirDialogs() {
		login screen = signIn("bob", "bob1002");
		awaitDialog("Your Account Has Been Marked Inactive").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The same login screen is reused after the inactive dialog is dismissed.
		enter(screen, "carol", "carol1003");
		awaitDialog("Your hearing loss certification is missing").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The certification dialog's positive button opens WebViewUpdateProfile for a result,
		// carrying the account's id "1003" as userid.
		Intent update = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(WebViewUpdateProfile.class.getName(), update.getComponent().getClassName());
		assertEquals("1003", update.getStringExtra("userid"));
	}

	@Test
	public void emptyFieldAndRefusedPasswordShowTheirErrors() {
		// A password of a single space counts as empty and gets the local Error dialog.
		login screen = signIn("alice", " ");
		AlertDialog empty = awaitDialog("Error");
		assertEquals("Please enter both a username and password", shadowOf(empty).getMessage().toString());
		empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		enter(screen, "alice", "not-her-password");
		AlertDialog refused = awaitDialog("Login");
		assertEquals("Could not sign in.  Please try again.  If this problem continues, please call Customer Care",
				shadowOf(refused).getMessage().toString());
	}

	@Test
	public void user0000SwitchesServersAndLiveAfterDevTakesTheLiveGateway() {
		login screen = Robolectric.buildActivity(login.class).setup().get();
		CTSPreferences prefs = SyteRio.getInstance().prefs(screen);
		// Each row holds the password for username 0000, the environment name, the host and the
		// web server. The passwords ending 0 to 3 pick LIVE, STAGING, TEST and DEV, and the last
		// row goes from DEV back to LIVE.
		String[][] picks = {
				{"0000000000", "LIVE", "css.prod.relayco.example", "websvc.prod.vendorhost.example"},
				{"0000000001", "STAGING", "css.staging.relayco.example", "websvc.staging.vendorhost.example"},
				{"0000000002", "TEST", "css.test.relayco.example", "websvc.test.vendorhost.example"},
				{"0000000003", "DEV", "css.dev.relayco.example", "websvc.dev.vendorhost.example"},
				{"0000000000", "LIVE", "css.prod.relayco.example", "websvc.prod.vendorhost.example"}};
		for (String[] pick : picks) {
			enter(screen, "0000", pick[0]);
			AlertDialog said = awaitDialog("SyteRio");
			assertEquals("Server settings have been updated", shadowOf(said).getMessage().toString());
			said.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertEquals(pick[1], prefs.environment().name());
			assertEquals(pick[1], pick[2], prefs.host());
			assertEquals(pick[3], prefs.webServer());
			// The chosen host is also persisted under "serveraddress" in the shared preferences
			// file.
			assertEquals(pick[2], screen.getSharedPreferences("us.dorvobex.cts_preferences", Context.MODE_PRIVATE).getString("serveraddress", null));
		}
	}

	@Test
	public void signUpConfirmCarriesTheNewUserWhoIsThenSignedIn() throws Exception {
		login screen = Robolectric.buildActivity(login.class).setup().get();
		screen.findViewById(R.id.signup_button).performClick();
		Intent page = shadowOf(screen).getNextStartedActivityForResult().intent;
		WebViewHandleSignUp signUp = Robolectric.buildActivity(WebViewHandleSignUp.class, page).setup().get();
		WebView web = webView(signUp);
		String url = shadowOf(web).getLastLoadedUrl();

		// the page's form, sent as the user would; the answer's script confirms the new user id
		HttpURLConnection form = (HttpURLConnection) new URL(url).openConnection();
		form.setRequestMethod("POST");
		form.setDoOutput(true);
		try (OutputStream out = form.getOutputStream()) {
			out.write(("user=t4new" + System.nanoTime() + "&password=secret&firstName=Nora").getBytes(StandardCharsets.UTF_8));
		}
		// The "\\A" delimiter makes the whole response a single token.
		String answer = new Scanner(form.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// Captures the digits quoted inside confirm('...') in the returned script.
		Matcher confirm = Pattern.compile("confirm\\('(\\d+)'\\)").matcher(answer);
		assertTrue(answer, confirm.find());
		String userId = confirm.group(1);

		// Calls onJsConfirm as the WebView would, with the user id as the message and a JsResult
		// whose listener does nothing. The page's result is then handed back to login, which signs
		// that user in.
		shadowOf(web).getWebChromeClient().onJsConfirm(web, url, userId, new JsResult(r -> { }));
		assertTrue(signUp.isFinishing());
		shadowOf(screen).receiveResult(page, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());

		awaitDialog("Warning");
		StandIns.awaitWebService("device " + device + " assigned to user " + userId);
		assertTour(screen);
	}

	@Test
	public void aConfirmThatIsNoNumberClosesTheSignUpPageAskingForNothing() throws Exception {
		login screen = Robolectric.buildActivity(login.class).setup().get();
		screen.findViewById(R.id.signup_button).performClick();
		WebViewHandleSignUp signUp = Robolectric.buildActivity(WebViewHandleSignUp.class,
				shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
		WebView web = webView(signUp);
		// A non-numeric confirm message still finishes the page, and the result code 0 is
		// RESULT_CANCELED.
		shadowOf(web).getWebChromeClient().onJsConfirm(web, shadowOf(web).getLastLoadedUrl(), "Leave this page?", new JsResult(r -> { }));
		assertTrue(signUp.isFinishing());
		assertEquals(0, shadowOf(signUp).getResultCode());
	}

	@Test
	public void aProfileWithNoAddressSuggestionsIsStillASuccess() {
		// An empty addressSuggestions array still parses to SC_OK (200) with the server's message.
		WebServiceUtil reply = new WebServiceUtil("{\"ResultCode\":\"Ok\",\"ResultMessage\":\"Profile found\","
				+ "\"UserProfiles\":[{\"userid\":\"1001\",\"addressSuggestions\":[]}]}");
		assertEquals(HttpStatus.SC_OK, reply.getWsReturnCode());
		assertEquals("Profile found", reply.getErrorMessage());
	}
}
