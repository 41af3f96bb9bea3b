/*
 * Lists route directions, either every direction of every route or, when a station_id extra is
 * given, those serving that station's stops, which are loaded asynchronously through DataProvider.
 * Both paths end in showRoutes, which groups rows by line type and sorts them before binding
 * LinesAdapter. A tap opens StationChooserActivity for that route direction, or TimetableActivity
 * for the stop at this station that serves it. A StatusHandler is registered with the shared
 * DataProvider for progress messages; it is paused while the activity is in the background and
 * unregistered in onDestroy.
 */
package com.eldevel.itransit.common;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevel.itransit.common.data.DataProvider;
import com.eldevel.itransit.common.data.LineType;
import com.eldevel.itransit.common.data.NaturalOrderComparator;
import com.eldevel.itransit.common.data.ParentStation;
import com.eldevel.itransit.common.data.Route;
import com.eldevel.itransit.common.data.RouteDir;
import com.eldevel.itransit.common.data.Stop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoutesActivity extends ListActivity implements AdapterView.OnItemClickListener {

	/**
	 * Added as a DataProvider listener in onCreate, paused in onPause, resumed in onResume and
	 * removed in onDestroy.
	 */
	private StatusHandler statusHandler;
	/**
	 * Set once in onCreate; it decides both which rows are listed and which activity a tap starts.
	 */
	private boolean showAllRoutes;
	DataProvider dataProvider;
	/**
	 * Set only when message 14 arrives for a station; onItemClick searches these stops, so taps in
	 * station mode rely on that load having finished.
	 */
	List<Stop> stops;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkData();
		statusHandler = new StatusHandler(this);
		dataProvider = DataProvider.getInstance();
		dataProvider.addListener(statusHandler);

		// A missing station_id extra means all routes are listed.
		showAllRoutes = !getIntent().hasExtra("station_id");
		if (showAllRoutes) {
			Map<String, Route> routes = dataProvider.getRoutes();
			List<RouteDir> routeDirs = new ArrayList<RouteDir>();
			// One row per route and direction, so a route whose directions map has keys 0 and 1
			// produces two RouteDir rows.
			for (Route r : routes.values()) {
				for (Integer dir : r.directions.keySet())
				{
					RouteDir rd = new RouteDir();
					rd.route = r;
					rd.direction = dir;
					routeDirs.add(rd);
				}
			}
			showRoutes(routeDirs);
		} else {
			String station_id = getIntent().getStringExtra("station_id");
			ParentStation ps = dataProvider.getParentStations().get(station_id);
			// An unknown id ends the activity, and the return skips the list setup below.
			if (ps == null) {
				Log.e("iTransit", "No such station: " + station_id);
				finish();
				return;
			}
			setTitle(ps.name);

			dataProvider.loadRoutesForParent(station_id, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// Each stop's routeDirs is merged into one list and stops is kept for
					// onItemClick; a route direction served by several stops appears once per
					// stop.
					case 14: // stops of the station are loaded
						@SuppressWarnings("unchecked")
						List<Stop> stops = (List<Stop>) msg.obj;
						RoutesActivity.this.stops = stops;
						List<RouteDir> rd = new ArrayList<RouteDir>();
						for (Stop s : stops) {
							rd.addAll(s.routeDirs);
						}
						showRoutes(rd);
						break;
					}
				}
			});
		}

		ListView listView = getListView();
		listView.setDivider(getResources().getDrawable(R.drawable.list));
		listView.setDividerHeight(1);
		listView.setOnItemClickListener(this);
		listView.setFastScrollEnabled(true);
	}

	/**
	 * Builds a map from line type to its rows, then appends the groups in LineType declaration
	 * order, each sorted with NaturalOrderComparator. The list passed in is itself emptied and
	 * refilled, so the adapter receives the caller's list in grouped, sorted order.
	 */
	final void showRoutes(List<RouteDir> routes) {
		HashMap<LineType, ArrayList<RouteDir>> groups = new HashMap<LineType, ArrayList<RouteDir>>();
		for (RouteDir r : routes) {
			if (groups.containsKey(r.route.lineType)) {
				ArrayList<RouteDir> lst = groups.get(r.route.lineType);
				lst.add(r);
				groups.put(r.route.lineType, lst);
			} else {
				ArrayList<RouteDir> lst = new ArrayList<RouteDir>();
				lst.add(r);
				groups.put(r.route.lineType, lst);
			}
		}
		// Safe to clear here because every row is already held in groups.
		routes.clear();

		for (LineType lt : LineType.values()) {
			if (groups.containsKey(lt)) {
				ArrayList<RouteDir> group = groups.get(lt);
				Collections.sort(group, new NaturalOrderComparator());
				routes.addAll(group);
			}
		}

		LinesAdapter adapter = new LinesAdapter(this, this, routes);
		setListAdapter(adapter);
	}

	@Override
	protected void onResume() {
		checkData();
		super.onResume();
		statusHandler.setPaused(false);
	}

	@Override
	protected void onPause() {
		statusHandler.setPaused(true);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (dataProvider != null) dataProvider.removeListener(statusHandler);
		super.onDestroy();
	}

	/**
	 * Binds RouteDir rows to the route layout; the activity reference is used only to read the
	 * shared DataProvider.
	 */
	class LinesAdapter extends BaseAdapter {

		final RoutesActivity activity;
		private final LayoutInflater inflater;
		private List<RouteDir> routes;

		public LinesAdapter(RoutesActivity activity, Context context,
				List routes) {
			this.activity = activity;
			inflater = LayoutInflater.from(context);
			this.routes = routes;
		}

		public int getCount() {
			return routes.size();
		}

		public Object getItem(int index) {
			return routes.get(index);
		}

		/**
		 * The row position doubles as its id; ids are not stable across reloads.
		 */
		public long getItemId(int index) {
			return index;
		}

		public View getView(int index, View convertView, ViewGroup parent) {
			View row;
			// Reuse layout, just change the data
			if (convertView != null) {
				row = convertView;
			} else {
				row = inflater.inflate(R.layout.route, null);
			}
			ImageView icon = (ImageView) row.findViewById(R.id.line_type);
			TextView line_nr = (TextView) row.findViewById(R.id.name);
			TextView direction = (TextView) row.findViewById(R.id.destination);
			LinearLayout favourite = (LinearLayout) row
					.findViewById(R.id.favourite_layout);

			RouteDir r = routes.get(index);

			// The favourite toggle in the shared route layout is always hidden in this list.
			favourite.setVisibility(View.GONE);
			icon.setImageBitmap(ImageProvider.getLineIcon(r.route.lineType));
			line_nr.setText(r.route.name);
			direction.setText(activity.dataProvider.getString(R.string.direction_to) + r.getDirectionName());
			// TextView marquee scrolling only runs while the view is selected, so this lets long
			// direction names scroll if the layout enables marquee.
			direction.setSelected(true);

			ViewGroup.LayoutParams params = direction.getLayoutParams();
			params.height = ViewGroup.LayoutParams.FILL_PARENT;
			direction.setLayoutParams(params);

			return row;
		}
	}

	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		RouteDir rd = (RouteDir) parent.getItemAtPosition(position);

		if (showAllRoutes) {
			// route_id makes StationChooserActivity open in route mode and list that direction's
			// stops.
			Intent intent = new Intent(this, StationChooserActivity.class);
			intent.putExtra("route_id", rd.route.id);
			intent.putExtra("dir", rd.direction);
			startActivity(intent);
		} else {
			Stop selected = null;
			// Rows hold the RouteDir objects taken from each stop's routeDirs, so the first stop
			// listing the tapped row is used. If it is not found, the tap only logs an error.
			for (Stop stop : stops) {
				if (stop.routeDirs.contains(rd)) {
					selected = stop;
					break;
				}
			}

			if (selected == null) {
				Log.e("iTransit", "Could not find stop for route " + rd);
				return;
			}

			Intent intent = new Intent(this, TimetableActivity.class);
			intent.putExtra("stop_id", selected.id);
			intent.putExtra("route_id", rd.route.id);
			intent.putExtra("dir", rd.direction);

			startActivity(intent);
		}
	}

	/**
	 * Sends the user to SplashActivity and closes this activity when DataProvider has not been
	 * initialised, so data gets loaded again.
	 */
	private void checkData() {
		if (!DataProvider.isInitialized())
		{
			Log.d("itransit", "tester data zmazane taham znovu");
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
	}

}
