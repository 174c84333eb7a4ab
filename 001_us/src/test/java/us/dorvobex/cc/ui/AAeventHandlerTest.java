package us.dorvobex.cc.ui;

import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import us.dorvobex.cc.R;

/** An event a screen records waits on the device and is submitted when the screen pauses. */
@RunWith(RobolectricTestRunner.class)
public class AAeventHandlerTest {

	/** Whether the insights stand-in has logged the submittal of an event holding text. */
	private static boolean submitted(String text) {
		return ShadowLog.getLogsForTag("AmazonInsights").stream()
				.anyMatch(l -> l.msg.contains("submitted Event[type=call page") && l.msg.contains(text));
	}

	@Test
	public void recordedEventIsSubmittedOnPause() throws Exception {
		ActivityController<CCCallPage> page = Robolectric.buildActivity(CCCallPage.class).setup();
		((EditText) page.get().findViewById(R.id.callpage_number)).setText("5550102323");
		page.get().findViewById(R.id.callpage_call).performClick();
		Thread.sleep(200);
		assertFalse(submitted("calling [5550102323]"));

		page.pause();
		LoginTest.await(() -> submitted("message=calling [5550102323]"), "the event submitted");
	}
}
