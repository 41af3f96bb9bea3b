// Stand-in for the map library: a plain activity base for map screens.
package com.google.android.maps;

import android.app.Activity;

/** Base activity of a map screen. */
public abstract class MapActivity extends Activity {
	/** Whether the screen shows a route. */
	protected abstract boolean isRouteDisplayed();
}
