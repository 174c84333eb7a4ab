/*
 * Base for contacts: stores whether one is LOCAL (0) or REMOTE (1), plus an Android View linked to
 * it.
 */
package us.dorvobex.core;

import android.view.View;

public class ContactBase {

	public static final int LOCAL = 0;
	public static final int REMOTE = 1;
	
	int location;	
	public int getLocation() { return this.location; }
	public void setLocation(int location) { this.location=location; }
	
	private View view;
	
	public void setView(View view) {
		this.view=view;
	}
	
	public View getView() {
		return this.view;
	}
	
}
