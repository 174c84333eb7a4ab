package us.dorvobex.cc.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import us.dorvobex.cc.SyteRio;
import us.dorvobex.cc.R;
import us.dorvobex.core.MenuUtils;
import us.dorvobex.trs.ui.Conversation;

/**
 * The Call tab: a number field and a call button that opens Conversation with "cc:<number>".
 * Numbers sent with SyteRio.sendNumber (Contacts, Recent, call details) arrive through the handler
 * registered here and replace the field's text; an empty number clears it.
 */
public class CCCallPage extends Activity {

	private EditText mNumber;
	AAeventHandler aaEventHandler;

	/**
	 * Runs on the main thread; the number travels in the message Bundle under the key "number".
	 */
	private Handler numberHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String n = msg.getData().getString("number");
			Log.d("SyteRio", "CCCallPage.numberHandler number=" + n);
			mNumber.setText(n);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("SyteRio", "CCCallPage.onCreate()");
		setContentView(R.layout.cc_call_page);

		aaEventHandler = new AAeventHandler();
		aaEventHandler.createEvent("call page");

		mNumber = (EditText) findViewById(R.id.callpage_number);
		Button call = (Button) findViewById(R.id.callpage_call);
		call.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				placeCall();
			}
		});

		SyteRio.getInstance().setNumberHandler(numberHandler);
	}

	/**
	 * Starts Conversation on the number in the field; an empty field starts nothing, since a
	 * Conversation without a number would open a captions-only session.
	 */
	private void placeCall() {
		String number = mNumber.getText().toString().trim();
		if (number.length() == 0) {
			Log.d("SyteRio", "CCCallPage.placeCall() no number entered");
			return;
		}
		aaEventHandler.appendMessage("calling [" + number + "]");
		aaEventHandler.recordEvent();

		Intent intent = new Intent();
		intent.setClass(this, Conversation.class);
		// SINGLE_TOP delivers to an existing Conversation on top instead of stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setData(Uri.parse("cc:" + number));
		Log.d("SyteRio", "CCCallPage.placeCall() startActivity(Conversation) data=" + intent.getData());
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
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
