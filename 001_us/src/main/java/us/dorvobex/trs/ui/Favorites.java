/*
 * Contacts screen that returns true from useFavorites and, after the base setup in super.onCreate,
 * creates its own event handler with a "Favorites" event.
 */
package us.dorvobex.trs.ui;

import android.os.Bundle;

import us.dorvobex.cc.ui.AAeventHandler;

public class Favorites extends Contacts {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		aaEventHandler = new AAeventHandler();
		aaEventHandler.createEvent("Favorites");
	}
	
	@Override
	public boolean useFavorites() {
		return true;
	}
}
