package us.dorvobex.cc.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.cc.R;
import us.dorvobex.core.MenuUtils;
import us.dorvobex.trs.os.CTSPreferences;
import us.dorvobex.trs.ui.Conversation;

/**
 * The ezLink tab: shows the IVR number from the user's profile and a start button that opens a
 * captions-only Conversation (started without a number).
 */
public class EasyCaptions extends Activity {

	private TextView mIvrNumber;
	AAeventHandler aaEventHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("SyteRio", "EasyCaptions.onCreate()");
		setContentView(R.layout.easy_captions);

		aaEventHandler = new AAeventHandler();
		aaEventHandler.createEvent("ezLink");

		mIvrNumber = (TextView) findViewById(R.id.ezlink_ivr_number);
		Button start = (Button) findViewById(R.id.ezlink_start);
		start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startCaptions();
			}
		});
	}

	/**
	 * A Conversation intent without data starts a captions-only session.
	 */
	private void startCaptions() {
		aaEventHandler.appendMessage("starting captions");
		aaEventHandler.recordEvent();

		Intent intent = new Intent();
		intent.setClass(this, Conversation.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Log.d("SyteRio", "EasyCaptions.startCaptions() startActivity(Conversation) no data");
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read on every resume, so a profile loaded by a later sign-in shows up.
		CTSPreferences prefs = ((SyteRio) getApplicationContext()).prefs(getBaseContext());
		Log.d("SyteRio", "EasyCaptions.onResume() ivrNumber=" + prefs.getIvrNumber());
		mIvrNumber.setText(prefs.getIvrNumber());
		SyteRio.getInstance().getInsightsInstance().getSessionClient().resumeSession();
	}

	@Override
	public void onPause() {
		super.onPause();
		SyteRio.getInstance().getInsightsInstance().getSessionClient().pauseSession();
		SyteRio.getInstance().submitAAEvents();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return MenuUtils.create(menu, 208L, false, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuUtils.itemSelected(this, item);
	}

}
