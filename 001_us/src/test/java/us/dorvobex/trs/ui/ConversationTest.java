/*
 * Runs Conversation against the gateway started by StandIns.gateway(), signed in as user 1001
 * through the shared prefs. The tests place a captioned call from the Call tab, start captions
 * only from EasyCaptions, and point the port at a closed one to see the failure text. They also
 * pause a call, check that it is saved to CONV_SER_FILE, and resume it with the same session.
 * Conversation keeps its call in statics that outlive each test, so forgetCall runs before and
 * after every test to hang up and reset them. Captions arrive from other threads, so until polls
 * by sleeping and idling the main looper, and fails with the screen text after 15 seconds.
 */
package us.dorvobex.trs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import us.dorvobex.StandIns;
import us.dorvobex.cc.R;
import us.dorvobex.cc.SyteRio;
import us.dorvobex.cc.ui.CCCallPage;
import us.dorvobex.cc.ui.EasyCaptions;
import us.dorvobex.core.MenuUtils;
import us.dorvobex.trs.os.CTSPreferences;

/** Captioned call, captions only, session kept, against the gateway stand-in (phone). */
@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

	private ActivityController<Conversation> controller;
	private Conversation conv;
	private CTSPreferences prefs;

	@Before
	public void signedIn() {
		StandIns.contacts();
		StandIns.gateway();
		// Clearing first stops a call left running by an earlier test from leaking into this one.
		forgetCall();
		prefs = SyteRio.getInstance().prefs(SyteRio.getInstance());
		prefs.ID("1001");
		// The ID is set on the prefs object and then applied with setPrefs, the same pair used
		// below to change the port.
		prefs.setPrefs(SyteRio.getInstance());
	}

	@After
	public void after() {
		forgetCall();
	}

	/**
	 * Ends a call left open, letting its screen take the last reports, and clears the call statics,
	 * which outlive the activity and the test; a new process starts them clean.
	 */
	public static void forgetCall() {
		if (Conversation.gandolf != null) {
			Conversation.gandolf.endCall();
			// After endCall it waits up to ten seconds for the on-hook state, idling the main
			// looper so that posted reports reach the screen; on timeout the statics are cleared
			// anyway.
			long end = System.currentTimeMillis() + 10000;
			while (Conversation.lastReceivedState != transport.STATE.STATE_ONHOOK && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// An interrupt becomes a test failure rather than being swallowed.
					throw new AssertionError(e);
				}
			}
		}
		clearCallStatics();
	}

	/** The call statics, as a new process starts them. */
	public static void clearCallStatics() {
		Conversation.gandolf = null;
		Conversation.lastReceivedState = null;
		Conversation.mConversationData.clear();
		Conversation.menuOptionsSet = false;
		Conversation.displayHangUpMessage = false;
		try {
			// These two flags aren't assignable like the fields above, so reflection with
			// setAccessible resets them; the null target works because they are static.
			for (String flag : new String[] {"mInCall", "mCallConnected"}) {
				Field f = Conversation.class.getDeclaredField(flag);
				f.setAccessible(true);
				f.setBoolean(null, false);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Conversation start(Intent intent) {
		controller = Robolectric.buildActivity(Conversation.class, intent).setup();
		return conv = controller.get();
	}

	/** The caption rows as the list draws them, run together. */
	private String shown() {
		ListAdapter adapter = ((ListView) conv.findViewById(R.id.conversation)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is drawn fresh with a null convertView and cast to TextView, so this is the
			// text as shown.
			sb.append(((TextView) adapter.getView(i, null, null)).getText());
		}
		return sb.toString();
	}

	private void until(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			// The failure message carries the captions, so a timeout shows how far the call got.
			assertTrue("never " + what + "; the screen shows: " + shown(), System.currentTimeMillis() < end);
			Thread.sleep(50);
			// Idling after the sleep lets updates posted from other threads be drawn before the
			// next check.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void untilOnHook() throws InterruptedException {
		until("on hook", () -> Conversation.lastReceivedState == transport.STATE.STATE_ONHOOK);
	}

	private Menu menu() {
		Menu menu = new RoboMenu(conv);
		// A fresh RoboMenu filled by onPrepareOptionsMenu shows which items the activity offers in
		// its current state.
		conv.onPrepareOptionsMenu(menu);
		return menu;
	}

	private void online() throws InterruptedException {
		// "Captioner #" followed by digits and a space is taken to mean the call is online, and
		// from then on hang-up must be visible.
		until("online", () -> shown().matches(".*Captioner #\\d+ .*"));
		assertEquals(View.VISIBLE, conv.findViewById(R.id.Button_HANGUP).getVisibility());
	}

	@Test
	public void captionedCallShowsTheCaptionerWordByWordAndEndsWithTheGoodbye() throws Exception {
		CCCallPage page = Robolectric.buildActivity(CCCallPage.class).setup().get();
		((EditText) page.findViewById(R.id.callpage_number)).setText("5550101234");
		page.findViewById(R.id.callpage_call).performClick();
		// The intent the Call button started is used as is, so the test also covers what the Call
		// tab sends.
		start(shadowOf(page).getNextStartedActivity());
		View endCall = conv.findViewById(R.id.Button_HANGUP);
		// Hang-up stays invisible until the call is online.
		assertEquals(View.INVISIBLE, endCall.getVisibility());
		StandIns.awaitGateway("CALL to 5550101234 for user 1001");
		online();
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of occurrences: "xWy" splits into 2 pieces, giving 1. The waiting message must
		// appear exactly once.
		assertEquals(shown(), 1, shown().split("Waiting for an available captioner", -1).length - 1);

		String words = "alpha bravo charlie delta echo foxtrot golf hotel india juliet";
		StandIns.gateway().println(words);
		boolean[] partly = {false};
		until("all the words", () -> {
			String s = shown();
			// partly latches true if any poll sees the first word without the last, which shows
			// the words were drawn one by one.
			partly[0] |= s.contains("alpha ") && !s.contains("juliet");
			return s.contains(words);
		});
		assertTrue("the words came all at once", partly[0]);

		endCall.performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("End Call", shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("the goodbye", () -> shown().contains(". Thanks for using SyteRio! "));
		// the gateway's end text, then the goodbye line, in order
		assertTrue(shown(), shown().matches(".*juliet Call ended\\. SyteRio call ended at [^#]*\\. Thanks for using SyteRio! "));
		assertEquals(View.INVISIBLE, endCall.getVisibility());
		// Once the call has ended, the menu offers Close.
		assertNotNull(menu().findItem(MenuUtils.MENU_CLOSE));
		untilOnHook();
	}

	@Test
	public void withoutANumberItIsCaptionsOnlyAndStopEndsIt() throws Exception {
		EasyCaptions easy = Robolectric.buildActivity(EasyCaptions.class).setup().get();
		easy.findViewById(R.id.ezlink_start).performClick();
		Intent captions = shadowOf(easy).getNextStartedActivity();
		// An intent with no data is what makes Conversation run captions only.
		assertNull(captions.getData());
		start(captions);
		StandIns.awaitGateway(": CAPTIONS");
		online();
		assertNotNull(menu().findItem(MenuUtils.MENU_STOP));
		// Captions only offers Stop and not Hang up.
		assertNull(menu().findItem(MenuUtils.MENU_HANGUP));

		shadowOf(conv).clickMenuItem(MenuUtils.MENU_STOP);
		StandIns.awaitGateway(" stopped");
		until("the goodbye", () -> shown().contains("Captions stopped. SyteRio call ended at "));
		assertNull(menu().findItem(MenuUtils.MENU_STOP));
		untilOnHook();
	}

	@Test
	public void anUnreachableGatewayShowsItsMessage() throws Exception {
		int unused;
		// Port 0 lets the OS pick a free port; the socket closes at once, leaving a port nothing
		// listens on, so every connection attempt fails.
		try (ServerSocket s = new ServerSocket(0)) {
			unused = s.getLocalPort();
		}
		prefs.port(unused);
		prefs.setPrefs(SyteRio.getInstance());
		start(new Intent().setClass(SyteRio.getInstance(), Conversation.class).setData(Uri.parse("cc:5550101234")));
		until("the failure", () -> shown().contains("Maximum number retry attempts exceeded. "));
		untilOnHook();
		// The failure text names the port it tried.
		assertTrue(shown(), shown().contains("Port: [" + unused + "] "));
		assertEquals(View.INVISIBLE, conv.findViewById(R.id.Button_HANGUP).getVisibility());
		assertNotNull(menu().findItem(MenuUtils.MENU_CLOSE));
	}

	@Test
	public void anOngoingCallIsSavedOnPauseAndResumedWithItsSession() throws Exception {
		start(new Intent().setClass(SyteRio.getInstance(), Conversation.class).setData(Uri.parse("cc:5550104321")));
		online();
		String session = Conversation.gandolf.session();
		// Pause, stop and destroy are the steps that must write the ongoing call to CONV_SER_FILE.
		controller.pause().stop().destroy();
		assertTrue(conv.getFileStreamPath(Conversation.CONV_SER_FILE).exists());

		// the process dies: the statics are gone; conv.ser and the gateway's session stay (the old
		// connection is left to itself)
		clearCallStatics();
		// With no data on the intent, the activity takes up the saved call instead of dialling.
		start(new Intent().setClass(SyteRio.getInstance(), Conversation.class));
		until("the saved captions", () -> shown().contains("Captioner #"));
		StandIns.awaitGateway("session " + session + " resumed");
		until("resumed", () -> shown().contains("Call resumed. "));
		assertEquals(session, Conversation.gandolf.session());
		// an incoming call pushed meanwhile redraws the captions, once
		controller.newIntent(new Intent().setClass(SyteRio.getInstance(), Conversation.class).putExtra("callType", "INBOUNDCALL"));
		long written = System.currentTimeMillis() + 3000;
		until("three seconds of words", () -> System.currentTimeMillis() > written);
		// After three seconds "Captioner #" must still appear exactly once, so the redraw did not
		// duplicate the saved rows.
		assertEquals(shown(), 1, shown().split("Captioner #", -1).length - 1);

		assertNotNull(menu().findItem(MenuUtils.MENU_HANGUP));
		// The gateway's hangup command for this session ends the resumed call from the far side.
		StandIns.gateway().println("/hangup " + session);
		until("the goodbye", () -> shown().matches(".*Call resumed\\. .*Call ended\\. SyteRio call ended at [^#]*\\. Thanks for using SyteRio! "));
		untilOnHook();
	}
}
