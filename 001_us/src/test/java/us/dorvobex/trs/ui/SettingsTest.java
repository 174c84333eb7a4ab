/*
 * Robolectric tests that change settings through the Settings widgets and then check them after
 * restart, which builds a new CTSPreferences from the application and installs it in SyteRio.
 * Other tests cover deleting all saved transcripts, the callback prompt and button, the ezLink IVR
 * number shown by EasyCaptions, and the record-number web page closing on a confirm.
 */
package us.dorvobex.trs.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import us.dorvobex.cc.R;
import us.dorvobex.cc.SyteRio;
import us.dorvobex.cc.ui.EasyCaptions;
import us.dorvobex.core.UserPreferences;
import us.dorvobex.trs.os.CTSPreferences;

/** Settings; the ezLink tab's IVR number. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The app starts again: its preferences are read back from the stored file. */
	private CTSPreferences restart() {
		// A new CTSPreferences is built from the application, so only values that were stored come
		// back.
		CTSPreferences prefs = new CTSPreferences(app);
		// Installed in SyteRio so activities built afterwards read these values.
		SyteRio.getInstance().prefs(prefs);
		return prefs;
	}

	@Test
	public void vibrateTextSizeAndSaveCaptionsAreStored() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		CheckBox vibrate = (CheckBox) settings.findViewById(R.id.vib);
		CheckBox save = (CheckBox) settings.findViewById(R.id.savecaptionsetting);
		SeekBar size = (SeekBar) settings.findViewById(R.id.textsize);
		// Defaults: vibrate off, save captions on, the default text size.
		assertFalse(vibrate.isChecked());
		assertTrue(save.isChecked());
		assertEquals(UserPreferences.DEFAULT_TEXT_SIZE, size.getProgress());

		vibrate.performClick();
		// A DPAD_RIGHT key press moves the seek bar one step above the default.
		size.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		int chosen = size.getProgress();
		assertTrue(chosen > UserPreferences.DEFAULT_TEXT_SIZE);
		// the preview follows the chosen size
		assertEquals(UserPreferences.BASE_TEXT_SIZE + chosen, ((TextView) settings.findViewById(R.id.mytext)).getTextSize(), 0.01f);
		save.performClick();

		// The values are read back through restart, so they must have been stored, not just held
		// in memory.
		CTSPreferences stored = restart();
		assertTrue(stored.vibrate());
		assertEquals(chosen, stored.textSize(), 0);
		assertFalse(stored.getSaveCaptions());
	}

	@Test
	public void deleteAllRemovesEverySavedTranscript() throws Exception {
		File one = new File(app.getFilesDir(), "15550101234");
		File two = new File(app.getFilesDir(), "15550109999");
		File recent = new File(app.getFilesDir(), RecentCalls.RECENT_CALL_SER_FILE);
		// Two number folders, each with one transcript file, plus the recent-calls file beside
		// them.
		assertTrue(one.mkdir() && two.mkdir());
		assertTrue(new File(one, "10:15AM 03-04").createNewFile() && new File(two, "02:05PM 03-05").createNewFile());
		assertTrue(recent.createNewFile());

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(R.id.deleteAllSavedCaptions).performClick();
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("you want to delete all of your saved captions?", shadowOf(sure).getMessage().toString());
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(one.exists());
		assertFalse(two.exists());
		// Only the transcript folders go; the recent-calls file remains.
		assertTrue(recent.exists());
		assertEquals("Saved Captions Deleted!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void callbackInstructionsAndTheIvrNumberSurviveARestart() {
		CTSPreferences prefs = SyteRio.getInstance().prefs(app);
		prefs.setIncomingCallNumber("5550104444");
		prefs.setIvrNumber("8005550123");
		// setPrefs stores the numbers before restart reads them back.
		prefs.setPrefs(app);
		restart();

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		TextView prompt = (TextView) settings.findViewById(R.id.atThePrompt);
		assertEquals(View.VISIBLE, prompt.getVisibility());
		// The prompt shows the callback number after PhoneNumberUtils.formatNumber.
		assertEquals("-At the prompt, key in " + PhoneNumberUtils.formatNumber("5550104444") + " and press #", prompt.getText().toString());
		// With a callback number stored, the button to set one is hidden.
		assertEquals(View.GONE, settings.findViewById(R.id.setCallbackNumber).getVisibility());

		EasyCaptions ezLink = Robolectric.buildActivity(EasyCaptions.class).setup().get();
		assertEquals("8005550123", ((TextView) ezLink.findViewById(R.id.ezlink_ivr_number)).getText().toString());
	}

	@Test
	public void withoutACallbackNumberTheButtonOpensTheRecordNumberPage() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// With no callback number, the prompt is hidden and the button is shown.
		assertEquals(View.GONE, settings.findViewById(R.id.atThePrompt).getVisibility());
		settings.findViewById(R.id.setCallbackNumber).performClick();
		assertEquals(WebViewRecordNumber.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aConfirmThatIsNoNumberClosesTheRecordNumberPage() {
		WebViewRecordNumber page = Robolectric.buildActivity(WebViewRecordNumber.class).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webView1);
		// A confirm whose message is not a number, answered through a no-op JsResult, makes the
		// page finish.
		shadowOf(web).getWebChromeClient().onJsConfirm(web, shadowOf(web).getLastLoadedUrl(), "Leave this page?", new JsResult(r -> { }));
		assertTrue(page.isFinishing());
	}
}
