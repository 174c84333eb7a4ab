/*
 * Checks that a push token obtained by RegistrationIntentService is stored and later sent to the
 * web service from MainTabs. Each test gives the phone a new device id. It also resets three
 * static flags on SplashScreen, login and MainTabs, since earlier tests in the same JVM could
 * leave them set. register runs the service, asks InstanceID for the same token, and waits until
 * CTSPreferences holds it with refreshOnServer set. Each test then builds MainTabs and expects
 * either the device update and a cleared flag, an immediate error dialog, or an error held back
 * until the splash result arrives.
 */
package us.dorvobex.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import us.dorvobex.StandIns;
import us.dorvobex.cc.ui.LoginTest;
import us.dorvobex.cc.ui.login;
import us.dorvobex.trs.os.CTSPreferences;
import us.dorvobex.trs.ui.MainTabs;
import us.dorvobex.trs.ui.SplashScreen;

/** The push token from RegistrationIntentService reaches the web service on the next MainTabs resume. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationIntentServiceTest {

	private SyteRio app;
	private String device;

	@Before
	public void phone() throws Exception {
		device = LoginTest.phoneWithDeviceId();
		app = (SyteRio) RuntimeEnvironment.getApplication();
		// neither the splash nor login is up, and no error is pending (static flags)
		flag(SplashScreen.class, "active").set(null, false);
		flag(login.class, "active").set(null, false);
		flag(MainTabs.class, "pushTokenErrorMssgNeeded").set(null, false);
	}

	/**
	 * getDeclaredField sees only fields declared on owner itself. setAccessible opens private
	 * statics for reading and setting with a null target.
	 */
	private static Field flag(Class<?> owner, String name) throws Exception {
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Runs the service as Android does on startService, and returns the token it got. */
	private String register() throws Exception {
		Robolectric.buildService(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class))
				.create().startCommand(0, 1);
		// Asks InstanceID again with the same sender and scope. The test relies on this returning
		// the token the service got.
		String token = InstanceID.getInstance(app).getToken(app.getString(R.string.googleProjectId), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
		CTSPreferences prefs = app.prefs(app);
		// pushToken is re-read on each poll, because the service stores the token off the main
		// thread.
		LoginTest.await(() -> token.equals(prefs.pushToken()), "the token stored");
		assertTrue(prefs.refreshOnServer());
		// Reads the raw shared preferences file, so the token is checked as persisted and not only
		// as held in the CTSPreferences object.
		assertEquals(token, app.getSharedPreferences("us.dorvobex.cts_preferences", Context.MODE_PRIVATE).getString("regID", ""));
		return token;
	}

	@Test
	public void newTokenIsSentWithDeviceUpdateOnTheNextResume() throws Exception {
		// A full sign-in first assigns the device to user 1001 at the web service, so the later
		// Update has something to change.
		LoginTest.signIn("alice", "alice1001");
		LoginTest.awaitDialog("Warning");
		StandIns.awaitWebService("device " + device + " assigned to user 1001");
		CTSPreferences prefs = app.prefs(app);

		String token = register();
		// setup runs create, start and resume, and the resume is what sends the device update with
		// the new token.
		Robolectric.buildActivity(MainTabs.class).setup();
		StandIns.awaitWebService("device " + device + " of user 1001 updated: push token " + token);
		// The refresh flag is cleared only after the web service has accepted the update.
		LoginTest.await(() -> !prefs.refreshOnServer(), "the refresh flag cleared");
	}

	/** Signed in, but the web service has no assignment for this device: Update is refused. */
	private void signedInOnAnUnassignedDevice() {
		CTSPreferences prefs = app.prefs(app);
		// Only local state is set: ID 1001 and an accepted EULA. With no sign-in through the web
		// service, the device is never assigned and Update is refused.
		prefs.ID("1001");
		prefs.acceptedEULA(true);
		prefs.setPrefs(app);
	}

	@Test
	public void refusedUpdateShowsTheUpdateErrorAndKeepsTheFlag() throws Exception {
		signedInOnAnUnassignedDevice();
		register();
		Robolectric.buildActivity(MainTabs.class).setup();
		LoginTest.awaitDialog("Incoming Call Setup...");
		// A refused Update leaves refreshOnServer true, so the token is offered again on the next
		// resume.
		assertTrue(app.prefs(app).refreshOnServer());
	}

	@Test
	public void refusedUpdateWhileTheSplashIsUpIsReportedWhenItCloses() throws Exception {
		signedInOnAnUnassignedDevice();
		register();
		// the splash that MainTabs starts is up by the time the Update is answered
		ActivityController<MainTabs> controller = Robolectric.buildActivity(MainTabs.class).create();
		MainTabs tabs = controller.get();
		Intent splashIntent = shadowOf(tabs).getNextStartedActivityForResult().intent;
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class, splashIntent).create();
		controller.start().resume().visible();
		Field pending = flag(MainTabs.class, "pushTokenErrorMssgNeeded");
		// BooleanSupplier cannot throw the checked IllegalAccessException, so it is rethrown as an
		// AssertionError.
		LoginTest.await(() -> {
			try {
				return pending.getBoolean(null);
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
		}, "the refused Update");
		// While the splash is up, the refusal only sets the static flag and no dialog is shown
		// yet.
		assertNull(ShadowAlertDialog.getLatestDialog());

		splash.destroy();
		// Result code 1 is handed back after the splash is destroyed, and MainTabs then shows the
		// held-back error.
		shadowOf(tabs).receiveResult(splashIntent, 1, null);
		assertEquals("Please contact Customer Care",
				shadowOf(LoginTest.awaitDialog("Problem Registering For Captioned Incoming Calls")).getMessage().toString());
	}
}
