/*
 * Starts the gateway, web service and contacts StandIns, then launches MainTabs from a launcher
 * intent. It turns the splash request that MainTabs records into a real SplashScreen and pumps the
 * main looper until the splash finishes or 20 s pass. It hands the splash's result code back to
 * MainTabs and prints the tab labels and the visible texts of both windows. It then paints the
 * main window, with any showing dialog centred over a dimmed layer, into target/start.png. texts
 * and collect walk a view tree depth-first to gather its non-empty visible texts.
 */
package us.dorvobex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import us.dorvobex.trs.ui.MainTabs;
import us.dorvobex.trs.ui.SplashScreen;

/**
 * The start (see README.md): the stand-in servers, then the app from its launcher intent in
 * Robolectric with the contacts stand-in registered. The splash runs its own timer; then it prints
 * what the screen shows and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StandIns.gateway();
		StandIns.webService();
		StandIns.contacts();

		// The component is named by package and class, so Robolectric builds MainTabs with exactly
		// the intent a home-screen launch would carry.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("us.dorvobex.cc", MainTabs.class.getName());
		MainTabs tabs = Robolectric.buildActivity(MainTabs.class, launcher).setup().get();

		// MainTabs asks for the splash with a for-result start during setup. Robolectric only
		// records that start, so the test builds the SplashScreen from the recorded intent itself.
		Intent splashIntent = shadowOf(tabs).getNextStartedActivityForResult().intent;
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, splashIntent).setup().get();
		System.out.println("Splash screen shows: " + texts(splash.getWindow().getDecorView()));
		long end = System.currentTimeMillis() + 20000;
		// Each pass sleeps 200 ms of real time, then runs what the splash has posted to the main
		// looper. The loop ends when the splash is finishing, or after 20000 ms with whatever
		// result code the splash holds by then.
		while (!splash.isFinishing() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The result goes back with the same intent MainTabs started, and null data. The idle that
		// follows runs whatever onActivityResult posts.
		shadowOf(tabs).receiveResult(splashIntent, shadowOf(splash).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();

		// Robolectric's TabHost keeps its tabs without drawing their indicators, so they are listed.
		TabHost host = (TabHost) tabs.findViewById(android.R.id.tabhost);
		StringBuilder tabLabels = new StringBuilder();
		// A tag with no spec returns null and is skipped, so only the tabs MainTabs actually added
		// are listed.
		for (String tag : new String[] {"call", "recent", "ezlink", "contacts", "favorites"}) {
			TabHost.TabSpec spec = shadowOf(host).getSpecByTag(tag);
			if (spec != null) {
				tabLabels.append("\n  [").append(shadowOf(spec).getIndicatorLabel()).append("]");
			}
		}
		System.out.println("Tabs: " + tabLabels);
		View screen = tabs.getWindow().getDecorView();
		System.out.println("Main screen shows: " + texts(screen));
		// The bitmap takes the decor view's size after setup's layout. A zero width or height
		// would make createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		// A new ARGB_8888 bitmap starts fully transparent, so it is filled white first and the PNG
		// gets an opaque background.
		canvas.drawColor(Color.WHITE);
		screen.draw(canvas);
		// A dialog has its own window outside the activity's decor view, so it is drawn separately
		// on top.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View over = dialog.getWindow().getDecorView();
			System.out.println("Over it, a dialog shows: " + texts(over));
			canvas.drawColor(0x80000000);
			// Centres the dialog. For example, a 480-pixel-wide screen and a 400-pixel-wide dialog
			// give an x offset of (480 - 400) / 2 = 40.
			canvas.translate((screen.getWidth() - over.getWidth()) / 2f, (screen.getHeight() - over.getHeight()) / 2f);
			over.draw(canvas);
		}
		// The path is relative to the working directory, and FileOutputStream throws
		// FileNotFoundException if target does not exist.
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot saved to " + png.getAbsolutePath());
	}

	/**
	 * Returns each text as "\n  [text]" in tree order, or an empty string when nothing visible
	 * holds text.
	 */
	private static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// A view that is INVISIBLE or GONE ends the walk there, so none of its descendants are
		// reported.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and EditTexts are TextView subclasses, so their labels and contents are gathered
		// too.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append("\n  [").append(((TextView) view).getText()).append("]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}
}
