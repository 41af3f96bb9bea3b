/*
 * Lets the user pick a station, either from all stations (favourites first, with a name filter) or
 * from the stops of one route direction given by route_id and dir. Station mode combines two
 * StationAdapters behind headers in a MultiAdapter. Route mode loads its stops asynchronously and
 * shows their parent stations. A tap either returns the station id (select_only), opens
 * RoutesActivity for the station, or opens TimetableActivity for the route stop. Like
 * RoutesActivity, it registers a StatusHandler with DataProvider and redirects to SplashActivity
 * when the data is not initialised.
 */
package com.eldevel.itransit.common;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.eldevel.itransit.common.data.DataProvider;
import com.eldevel.itransit.common.data.ParentStation;
import com.eldevel.itransit.common.data.Route;
import com.eldevel.itransit.common.data.RouteDir;
import com.eldevel.itransit.common.data.Stop;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class StationChooserActivity extends ListActivity {
	private StatusHandler statusHandler;

	/**
	 * True when route_id is absent; it picks the layout, the adapters and the click handling.
	 */
	private boolean showStations;
	private int direction;
	private String routeId;
	private List<Stop> stops;
	private DataProvider dataProvider;
	private StationAdapter stationAdapter;

	private boolean selectOnly; // if select_only is set, select one and return
	
	/**
	 * In station mode this holds the all-stations StationAdapter, which the filter casts to; in
	 * route mode it holds the stops' ArrayAdapter.
	 */
	ListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("itransit","tester StationChooserActivity onCreate");
		Intent intent = getIntent();
		
		selectOnly = intent.hasExtra("select_only");
				
		showStations = !intent.hasExtra("route_id");
		dataProvider = DataProvider.getInstance();
		statusHandler = new StatusHandler(this);
		dataProvider.addListener(statusHandler);

		if (showStations) {
			// Window features have to be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		setContentView(R.layout.station_chooser);

		if (showStations) {
			Map<String, ParentStation> parentStationMap = dataProvider
			.getParentStations();
			Collection<ParentStation> stations = parentStationMap.values();

			// The favourites adapter gets a filtered copy, and updateStation keeps it current when
			// a toggle changes.
			stationAdapter = new StationAdapter(this, true,
					filterSelected(stations));
			adapter = new StationAdapter(this, false, stations);

			// Row order is header, favourites, header, all stations; onListItemClick depends on
			// this order to skip the two headers.
			MultiAdapter ma = new MultiAdapter();
			String fStations = getString(R.string.favourite_stations);
			String stations_s = getString(R.string.stations);
			ma.addAdapter(new ListHeader(this, fStations));
			ma.addAdapter(stationAdapter);
			ma.addAdapter(new ListHeader(this, stations_s));
			ma.addAdapter(adapter);

			setListAdapter(ma);

			final EditText text = (EditText) findViewById(R.id.nameFilter);
			final Button tb = (Button)findViewById(R.id.reset);
			text
			.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					((StationAdapter) adapter).getFilter().filter(s);
					tb.setVisibility(s.length()>0?View.VISIBLE:View.GONE);
				}
			});

			text.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) StationChooserActivity.this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(text, 0);					
				}
			});

			// Clearing the text fires onTextChanged, which resets the filter and hides this
			// button.
			tb.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					text.setText("");
				}
			});

		} else {
			routeId = intent.getStringExtra("route_id");
			direction = intent.getIntExtra("dir", 0);
			Route route = dataProvider.getRoutes().get(routeId);

			RouteDir rd = new RouteDir();
			{
				rd.route = route;
				rd.direction = direction;
			}
			setTheme(android.R.style.Theme);
			// The title reads route name, the direction_to text, then the direction name.
			setTitle(String.format("%s %s %s", route.name,
					dataProvider.getString(R.string.direction_to), rd.getDirectionName()));
			EditText nameFilter = (EditText) findViewById(R.id.nameFilter);
			nameFilter.setVisibility(View.GONE);
			dataProvider.loadStopsForRoute(routeId, direction,
					new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// The stops arrive in msg.obj; showStops keeps them in the same order as the
					// rows.
					case 14: // stops of the route are loaded
						showStops((List<Stop>) msg.obj);
						break;
					}
				}
			});
		}

		ListView listView = getListView();
		listView.setFastScrollEnabled(true);
		listView.setDivider(getResources().getDrawable(R.drawable.list));
		listView.setDividerHeight(1);
	}

	@Override
	protected void onPause() {
		statusHandler.setPaused(true);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Sends the user back to the splash screen when DataProvider has lost its data.
		if (!DataProvider.isInitialized())
		{
			Log.d("itransit", "tester StationChooserActivity -> Splash");
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
		super.onResume();
		statusHandler.setPaused(false);
	}

	@Override
	protected void onDestroy() {
		if (dataProvider != null) dataProvider.removeListener(statusHandler);
		super.onDestroy();
	}

	/**
	 * Returns a new list holding only the stations marked favourite.
	 */
	private static Collection<ParentStation> filterSelected(
			Collection<ParentStation> stations) {
		Collection<ParentStation> fav = new ArrayList<ParentStation>();
		for (ParentStation st : stations) {
			if (st.favourite)
				fav.add(st);
		}
		return fav;
	}

	/**
	 * Adds the station to, or removes it from, the favourites adapter and re-sorts it, then
	 * restores the scroll offset. A first visible row past the favourites count lies below the
	 * changed section and is moved by one. For example, with 2 favourites and row 10 first, adding
	 * one gives a count of 3, so row 11 is shown at the same offset.
	 */
	public final void updateStation(ParentStation station, boolean add) {
		ListView listView = getListView();
		int firstVisible = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		if (add) {
			stationAdapter.add(station);
			if (firstVisible > stationAdapter.getCount()) ++firstVisible;
		} else {
			stationAdapter.remove(station);
			if (firstVisible > stationAdapter.getCount()) --firstVisible;
		}

		stationAdapter.sortItems();
		stationAdapter.notifyDataSetChanged();
		getListView().setSelectionFromTop(firstVisible, top);
	}

	/**
	 * Rows are added one per stop in order, so a row's position is also the index of its stop in
	 * stops.
	 */
	protected final void showStops(List<Stop> stops) {
		this.stops = stops;

		Map<String, ParentStation> stations = dataProvider.getParentStations();

		ArrayAdapter<ParentStation> adapter = new ArrayAdapter<ParentStation>(
				this, android.R.layout.simple_list_item_1);
		for (Stop s : stops)
			adapter.add(stations.get(s.parentId));

		this.adapter = adapter;
		setListAdapter(adapter);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Skip headers
		if (showStations
				&& (position == 0 || position == stationAdapter.getCount() + 1))
			return;

		ParentStation stop = (ParentStation) getListAdapter().getItem(position);

		if (selectOnly)
		{
			setResult(android.app.Activity.RESULT_OK, new Intent().putExtra("id", stop.id));
			finish();
		} else if (showStations) {
			Intent intent = new Intent(this, RoutesActivity.class);
			intent.putExtra("station_id", stop.id);
			startActivity(intent);
		} else {
			// Works because showStops built the rows one per stop, in stop order.
			Stop selected = stops.get(position);

			Intent intent = new Intent(this, TimetableActivity.class);
			intent.putExtra("stop_id", selected.id);
			intent.putExtra("route_id", routeId);
			intent.putExtra("dir", direction);

			startActivity(intent);
		}
	}

}
