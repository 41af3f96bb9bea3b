/*
 * Shows all stops of one trip. The starting intent carries the trip id, the stop the user came
 * from and the route name used in the title. onCreate asks DataProvider to load the trip
 * asynchronously. A reply with code 16 carries the Trip, which showTrip turns into a TripAdapter
 * that marks the starting stop. The StatusHandler follows the same register, pause and remove
 * cycle as in TimetableActivity.
 */
package com.eldevel.itransit.common;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eldevel.itransit.common.data.DataProvider;
import com.eldevel.itransit.common.data.Stop;
import com.eldevel.itransit.common.data.Trip;

/** Trip with expanded stops. */
public class TripActivity extends ListActivity {
	private StatusHandler statusHandler;
	private DataProvider dataProvider;
	private Stop startStop;
	private String startStopName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ensureDataLoaded();

        Intent intent = getIntent();
		// Without a trip id nothing is loaded and the activity closes.
		if (!intent.hasExtra("trip")) {
			Log.e("iTransit", "No trip passed");
			finish();
		} else {
			final String tripId = intent.getStringExtra("trip");
			final String startStopId = intent.getStringExtra("start");
			final String route = intent.getStringExtra("route");
	        dataProvider = DataProvider.getInstance();
		    // The start stop is looked up by id in the shared stop map; showTrip later compares
		    // against this same object.
		    startStop = dataProvider.getStops().get(startStopId);
		    startStopName = startStop.name;
			setTitle(route + ", " + startStopName);
	        statusHandler = new StatusHandler(this);
	        dataProvider.addListener(statusHandler);
	        dataProvider.loadTrip(tripId, new Handler() {
	        	@Override
	        	public void handleMessage(Message msg) {
	        		if (msg.what == 16) {
	        			showTrip((Trip)msg.obj);
	        		}
	        	};
	        });
		}
	}

	@Override
	protected void onPause() {
		statusHandler.setPaused(true);
		super.onPause();
	}

	@Override
	protected void onResume() {
        ensureDataLoaded();
		super.onResume();
		statusHandler.setPaused(false);
	}

	@Override
	protected void onDestroy() {
		if (dataProvider != null) dataProvider.removeListener(statusHandler);
		super.onDestroy();
	}

	protected final void showTrip(Trip trip) {
		int startIndex = 0;
		// Matches by reference against the Stop from DataProvider's map; the last match wins, and
		// with no match the first stop counts as the start.
		for (int i=0; i<trip.stops.size(); i++) {
			Stop stop = trip.stops.get(i);
			if (stop == startStop)
				startIndex = i;
		}
		setListAdapter(new TripAdapter(this, trip, startIndex));
		// Removes the divider, so rows sit directly against each other.
		getListView().setDividerHeight(0);
	}


    private void ensureDataLoaded() {
        if (!DataProvider.isInitialized()) {
            Log.d("itransit", "feromakovi data zmazane taham znovu");
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
    }
}
