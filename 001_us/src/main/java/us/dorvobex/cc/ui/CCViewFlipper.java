package us.dorvobex.cc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The ViewFlipper of the login layout (id signup).
 */
public class CCViewFlipper extends ViewFlipper {

	public CCViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
