package us.dorvobex.trs.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import us.dorvobex.cc.R;

/**
 * One page of the app tour. Shows the layout given by the "layout_id" extra and returns RESULT_OK
 * with an "action" extra (next, prev, replay, done or exit) for TutorialController to act on. A
 * page holds only the buttons that fit it; Back leaves the tour as exit does.
 */
public class Tutorial1 extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int layoutId = getIntent().getIntExtra("layout_id", R.layout.tutorial1);
		setContentView(layoutId);

		int[] buttons = { R.id.next, R.id.prev, R.id.replay, R.id.done, R.id.exit };
		for (int id : buttons) {
			View b = findViewById(id);
			if (b != null) {
				b.setOnClickListener(this);
			}
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.next) {
			finishWithAction("next");
		} else if (id == R.id.prev) {
			finishWithAction("prev");
		} else if (id == R.id.replay) {
			finishWithAction("replay");
		} else if (id == R.id.done) {
			finishWithAction("done");
		} else if (id == R.id.exit) {
			finishWithAction("exit");
		}
	}

	@Override
	public void onBackPressed() {
		finishWithAction("exit");
	}

	private void finishWithAction(String action) {
		Log.d("SyteRio", "Tutorial1.finishWithAction() action=" + action);
		Intent data = new Intent();
		data.putExtra("action", action);
		setResult(RESULT_OK, data);
		finish();
	}

}
