package com.eldevel.itransit.common;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.eldevel.itransit.common.data.DataProvider;

/**
 * The main screen: a tab for each part of the app, the departures first.
 */
public class ITransitActivity extends TabActivity {
	/** The main screen shown now, which a data reset closes. */
	private static volatile ITransitActivity current;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new data version clears the provider while it loads, so it is loaded once more.
		if (!DataProvider.isInitialized()) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
			return;
		}
		current = this;
		TabHost tabHost = getTabHost();
		addTab(tabHost, "Departures", DeparturesActivity.class);
		addTab(tabHost, "Stations", StationChooserActivity.class);
		addTab(tabHost, "Routes", RoutesActivity.class);
		addTab(tabHost, "Map", ViewOnMapActivity.class);
		addTab(tabHost, "Connections", ConnectionSearchActivity.class);
	}

	private void addTab(TabHost tabHost, String label, Class<?> activity) {
		tabHost.addTab(tabHost.newTabSpec(label).setIndicator(label)
				.setContent(new Intent(this, activity)));
	}

	@Override
	protected void onDestroy() {
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	/**
	 * The server's data changed or the cache was cleared: the user goes back through
	 * SplashActivity, which loads the data again. Called from the loading threads and the
	 * clear-cache menu item; only the first call of a reset does anything.
	 */
	public static synchronized void onDataReset() {
		final ITransitActivity activity = current;
		current = null;
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.startActivity(new Intent(activity, SplashActivity.class));
					activity.finish();
				}
			});
		}
	}
}
