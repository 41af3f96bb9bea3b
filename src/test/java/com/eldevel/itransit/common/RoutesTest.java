/*
 * Checks the routes tab, opened through Host. It checks the full list of route directions, then a
 * tap on one to list its stops and a tap on a stop to open its timetable. It also checks the sort
 * order showRoutes applies to a hand-built list, and that an unknown station closes the screen at
 * once.
 */
package com.eldevel.itransit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListAdapter;

import com.eldevel.itransit.common.data.Route;
import com.eldevel.itransit.common.data.RouteDir;
import com.eldevel.itransit.common.data.Stop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The routes tab: every route direction, the stops of one, and their order. */
@RunWith(RobolectricTestRunner.class)
public class RoutesTest {
	private static RoutesActivity openRoutes() throws Exception {
		return (RoutesActivity) Host.openTab(2, 45.1, 15.2);
	}

	@Test
	public void aRouteDirectionListsItsStopsInOrderAndAStopOpensItsTimetable() throws Exception {
		RoutesActivity routes = openRoutes();
		// Index 0 of texts is the title, so rows 1 to 8 are the eight directions, each row's texts
		// joined by two spaces.
		assertEquals(Arrays.asList("1  to Lakeside", "1  to Railway Station", "3  to South Fields",
				"3  to University", "10  to Cathedral", "10  to Old Mill", "25  to Railway Station",
				"25  to South Fields"), Host.texts(routes).subList(1, 9));

		// Host.tap matches String.valueOf of the row's item, here "3 University", not the text
		// shown in the row.
		Activity stops = Host.tap(routes, "3 University");
		assertEquals(Arrays.asList("3 to  University", "3 to  University", "South Fields", "Riverside",
				"Market Square", "North Gate", "University"), Host.texts(stops));

		// The stop's row opens the timetable with the stop, the route and the direction as extras.
		Activity timetable = Host.tap((StationChooserActivity) stops, "Market Square");
		assertTrue(timetable instanceof TimetableActivity);
		assertEquals("s_00003", timetable.getIntent().getStringExtra("stop_id"));
		assertEquals("r_00002", timetable.getIntent().getStringExtra("route_id"));
		assertEquals(1, timetable.getIntent().getIntExtra("dir", 0));
	}

	@Test
	public void routesGroupByLineTypeInNaturalOrder() throws Exception {
		RoutesActivity routes = openRoutes();
		Stop terminus = new Stop(99, "Depot", 99, 45.1, 15.2, 1, "");
		List<RouteDir> dirs = new ArrayList<RouteDir>();
		// Each entry is a route name and a line type; all of them share the one Depot stop.
		for (String route : new String[] { "2 2", "10 0", "4 1", "9 0" }) {
			RouteDir dir = new RouteDir();
			String[] nameAndType = route.split(" ");
			dir.route = new Route(dirs.size(), Integer.parseInt(nameAndType[1]), nameAndType[0],
					Collections.singletonMap(0, terminus));
			dirs.add(dir);
		}
		routes.showRoutes(dirs);
		ListAdapter shown = routes.getListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < shown.getCount(); i++) {
			names.add(((RouteDir) shown.getItem(i)).route.name);
		}
		// Type 0 comes first, with 9 before 10, so names compare as numbers and not as text; type
		// 1 follows, then type 2.
		assertEquals(Arrays.asList("9", "10", "4", "2"), names);
	}

	@Test
	public void anUnknownStationClosesTheScreen() throws Exception {
		openRoutes();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoutesActivity.class)
				.putExtra("station_id", "p_99999");
		// The screen finishes during setup when its station_id is not in the loaded data.
		assertTrue(Robolectric.buildActivity(RoutesActivity.class, intent).setup().get().isFinishing());
	}
}
