/*
 * Opens TRSUri on one cc: link in two ways. With ACTION_VIEW it starts Conversation at once. With
 * the PROMPTDIAL action it starts nothing and shows a two-item chooser, and picking the first item
 * starts the same Conversation. In both cases the started data has the '?' turned into '#', so
 * cc:5551234?5559876 becomes cc:5551234#5559876.
 */
package us.dorvobex.trs.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Adapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import us.dorvobex.cc.R;
import us.dorvobex.trs.ui.Conversation;

/** cc: links; the number before '?' is dialled, the query is the callback number. */
@RunWith(RobolectricTestRunner.class)
public class TRSUriTest {

	private static final Uri LINK = Uri.parse("cc:5551234?5559876");

	private static void assertCallsConversation(Intent started) {
		assertEquals(Conversation.class.getName(), started.getComponent().getClassName());
		// This exact string pins the rewrite: Conversation receives the callback number after '#',
		// not '?'.
		assertEquals("cc:5551234#5559876", started.getDataString());
	}

	@Test
	public void aLinkDialsItsNumberWithTheCallbackAndPromptDialAsksFirst() {
		TRSUri view = Robolectric.buildActivity(TRSUri.class, new Intent(Intent.ACTION_VIEW, LINK)).setup().get();
		assertCallsConversation(shadowOf(view).getNextStartedActivity());

		TRSUri prompt = Robolectric.buildActivity(TRSUri.class, new Intent("us.dorvobex.intent.PROMPTDIAL", LINK)).setup().get();
		// Null here shows that the prompt path waits for a choice instead of dialling.
		assertNull(shadowOf(prompt).getNextStartedActivity());
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		Adapter choices = shadowOf(ask).getAdapter();
		assertEquals(2, choices.getCount());
		// The item order matters, because the click below picks position 0 and expects the
		// captioned call.
		assertEquals(prompt.getString(R.string.makeCTSCall), choices.getItem(0));
		assertEquals(prompt.getString(R.string.makeVoiceCall), choices.getItem(1));
		shadowOf(ask).clickOnItem(0);
		// Idling the main looper runs any work the click posted before the started activity is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertCallsConversation(shadowOf(prompt).getNextStartedActivity());
	}
}
