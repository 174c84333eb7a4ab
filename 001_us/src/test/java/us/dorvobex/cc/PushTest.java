/*
 * Signs user 1001 in through CTSPreferences and has the gateway StandIn ring that user. The push
 * message the gateway prints is delivered to MyGcmListenerService as a RECEIVE start intent. Tests
 * then check the notification, the vibration, the ringtone players and the Conversation screen
 * that opening the notification starts. Every MediaPlayer the app creates is collected through a
 * ShadowMediaPlayer listener, so a test can ask whether any is playing. until pumps the main
 * looper between short sleeps so gateway replies posted to it get handled.
 * ConversationTest.forgetCall clears call state after each test.
 */
package us.dorvobex.cc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import us.dorvobex.StandIns;
import us.dorvobex.trs.os.CTSPreferences;
import us.dorvobex.trs.ui.Conversation;
import us.dorvobex.trs.ui.ConversationTest;

/** Incoming call and call reminder: pushes delivered to MyGcmListenerService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private SyteRio app;
	private ShadowNotificationManager notifications;
	private ShadowVibrator vibrator;
	private Conversation conv;
	/**
	 * Filled by the create listener registered in signedIn, and never cleared within a test.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void signedIn() {
		StandIns.contacts();
		StandIns.gateway();
		// lastReceivedState is static, so it would otherwise carry a call state over from an
		// earlier test in the same JVM.
		Conversation.lastReceivedState = null;
		app = (SyteRio) RuntimeEnvironment.getApplication();
		// ID only changes the preferences object; setPrefs then stores it, so the service sees a
		// signed-in user 1001.
		CTSPreferences prefs = app.prefs(app);
		prefs.ID("1001");
		prefs.setPrefs(app);
		notifications = shadowOf(app.getSystemService(NotificationManager.class));
		vibrator = shadowOf(app.getSystemService(Vibrator.class));
		// the host's default ringtone: a playable sound at a ring volume above 0, and its players
		app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// Gives any data source default media info, so the app's ringtone player can prepare and
		// start instead of hitting a shadow error.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void reset() {
		ConversationTest.forgetCall();
	}

	/** Rings the user at the gateway and returns the push message it prints for the call. */
	private static String ring(String number) throws InterruptedException {
		// Tells the gateway to ring user 1001 from the number, then waits for the printed line
		// carrying "&number=<number>&". The +5 skips "PUSH " (five characters), so a line "...
		// PUSH user=1001&..." yields "user=1001&...".
		StandIns.gateway().println("/ring 1001 " + number);
		String line = StandIns.awaitGateway("&number=" + number + "&");
		return line.substring(line.indexOf("PUSH ") + 5);
	}

	private static String session(String message) {
		// Captures the value between "&session=" and the next "&". For example, "a&session=s1&b"
		// gives "s1". A message with no such pair, including one where session is the last
		// parameter, comes back unchanged.
		return message.replaceAll(".*&session=([^&]*)&.*", "$1");
	}

	/** Delivers a push to the service as the push service does: a start intent carrying it. */
	private void push(String message) {
		// The "from" extra is the app's googleProjectId string. create followed by startCommand(0,
		// 1) runs the service the way a startService call would.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("from", app.getString(R.string.googleProjectId)).putExtra("message", message);
		Robolectric.buildService(MyGcmListenerService.class, push).create().startCommand(0, 1);
	}

	/** Opens the incoming-call notification and returns its Accept/Decline prompt. */
	private AlertDialog openNotification() throws Exception {
		Notification n = notifications.getNotification(SyteRio.INBOUND_CALL_NOTIFICATION);
		// Sending the notification's PendingIntent only records the activity start on the
		// application shadow. The Conversation is then built from that recorded intent.
		n.contentIntent.send();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Conversation.class.getName(), open.getComponent().getClassName());
		conv = Robolectric.buildActivity(Conversation.class, open).setup().get();
		// The prompt is taken to be the most recent AlertDialog, the one Conversation showed
		// during setup.
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(prompt).getTitle().toString().startsWith("Incoming SyteRio call from"));
		return prompt;
	}

	private String shown() {
		// Joins each adapter row's text with '|', building rows with no convert view or parent.
		// Each row view must be a TextView, or the cast fails.
		ListAdapter adapter = ((ListView) conv.findViewById(R.id.conversation)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			sb.append(((TextView) adapter.getView(i, null, null)).getText()).append('|');
		}
		return sb.toString();
	}

	private static void until(String what, BooleanSupplier done) throws InterruptedException {
		// Checks done before the first sleep, then every 50 ms. After 15000 ms the assertion fails
		// with "never: " plus what.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("never: " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void inboundCallRingsAndAcceptPicksItUpAndARepeatedPushDoesNotNotifyAgain() throws Exception {
		String message = ring("5550107001");
		push(message);
		Notification n = notifications.getNotification(SyteRio.INBOUND_CALL_NOTIFICATION);
		assertNotNull(n);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(vibrator.isVibrating());
		// {0, 200, 500} is the vibration pattern the service must start.
		assertArrayEquals(new long[] {0, 200, 500}, vibrator.getPattern());
		assertTrue(players.stream().anyMatch(MediaPlayer::isPlaying));

		openNotification().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		StandIns.awaitGateway("session " + session(message) + " picked up");
		until("incoming", () -> shown().contains("Waiting for the caller 5550107001"));
		until("online", () -> shown().contains("Captioner #"));
		// Both rows must be present and the waiting row must come first. The shown text is the
		// failure message.
		assertTrue(shown(), shown().indexOf("Waiting for the caller") < shown().indexOf("Captioner #"));
		assertNull(notifications.getNotification(SyteRio.INBOUND_CALL_NOTIFICATION));
		assertFalse(vibrator.isVibrating());

		// the same push delivered again: no second notification, no vibration
		push(message);
		// Checked right after the second delivery, with no looper idle in between.
		assertNull(notifications.getNotification(SyteRio.INBOUND_CALL_NOTIFICATION));
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void declineDeclinesTheCallAtTheGateway() throws Exception {
		String message = ring("5550107002");
		push(message);
		openNotification().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		StandIns.awaitGateway("session " + session(message) + " declined");
		// Declining finishes the Conversation as well as reporting to the gateway.
		assertTrue(conv.isFinishing());
		assertNull(notifications.getNotification(SyteRio.INBOUND_CALL_NOTIFICATION));
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void callReminderReopensTheConversationOnlyDuringACall() throws Exception {
		// A hand-built reminder with session s-reminder, an empty device and the current time. The
		// first push, with no Conversation open, must start nothing.
		String reminder = "user=1001&method=CallReminder&session=s-reminder&device=&time=" + System.currentTimeMillis();
		push(reminder);
		assertNull(shadowOf(app).getNextStartedActivity());

		conv = Robolectric.buildActivity(Conversation.class, new Intent(app, Conversation.class)
				.setData(android.net.Uri.parse("cc:5550107003"))).setup().get();
		push(reminder);
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(Conversation.class.getName(), back.getComponent().getClassName());
		// The start comes from the service, not an activity, and Android requires
		// FLAG_ACTIVITY_NEW_TASK for that.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
