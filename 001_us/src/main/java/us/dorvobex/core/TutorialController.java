/*
 * Runs a three-page tutorial without a layout of its own. Each page is shown by starting Tutorial1
 * for a result, with the page's layout id passed in the "layout_id" extra. The "action" extra in
 * the reply drives the next step: "done" or "exit" finishes, "next" and "prev" step through the
 * pages and wrap at the ends, and "replay" returns to the first page. idx holds the current page.
 */
package us.dorvobex.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import us.dorvobex.cc.R;
import us.dorvobex.trs.ui.Tutorial1;

public class TutorialController extends Activity {
	
	int idx;
	ArrayList<Integer> layoutArray = new ArrayList<Integer>();
	static int PURPLE_TUTORIAL = 31471;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		idx = 0;
		layoutArray.add(0, R.layout.tutorial1);
		layoutArray.add(1, R.layout.tutorial2);
		layoutArray.add(2, R.layout.tutoriallast);
		
		Intent intent = new Intent();
		intent.setClass(this, Tutorial1.class);
		intent.putExtra("layout_id", layoutArray.get(idx));
		startActivityForResult(intent, PURPLE_TUTORIAL);

	}
	
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		// get activity result

		if (resCode == RESULT_OK) {
			String action = data.getStringExtra("action");

			if (action.equals("done") || action.equals("exit")) {
				finish();
			} else {
				if (action.equals("next")) {
					idx++;
					if(idx>=layoutArray.size()){
						idx=0;
					}
				}
				else if (action.equals("prev")) {
					// Stepping back from the first page wraps to the last one: idx 0 becomes -1,
					// then size 3 minus 1 = 2.
					idx--;
					if(idx<0){
						idx=layoutArray.size()-1;
					}
				}
				else if (action.equals("replay")) {
					idx=0;
				}
				// Any other action string reaches this point with idx unchanged, so the same page
				// is shown again.
				Intent intent = new Intent();
				intent.putExtra("layout_id", layoutArray.get(idx));
				intent.setClass(this, Tutorial1.class); 
				startActivityForResult(intent, PURPLE_TUTORIAL);
			}
		}
	}
	

	
}
