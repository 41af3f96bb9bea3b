/*
 * Checks the stations tab, opened as tab 1 through Host. It covers adding and removing a favourite
 * and keeping it across a restart, and the letter sections of the all-stations adapter. It also
 * checks the name filter and its reset, the provider's listener count as a chooser opens and
 * closes, and a station tap opening its routes.
 */
package com.eldevel.itransit.common;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** The stations tab: favourites, the name filter and a station's routes. */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {
	private static StationChooserActivity openStations() throws Exception {
		return (StationChooserActivity) Host.openTab(1, 45.1, 15.2);
	}

	/**
	 * Builds a new row view for the position from the adapter and clicks its toggle, so the
	 * adapter's own click handling changes the favourite.
	 */
	private static void toggle(StationChooserActivity stations, int position) {
		ListView list = stations.getListView();
		((ToggleButton) list.getAdapter().getView(position, null, list).findViewById(R.id.toggle))
				.performClick();
	}

	/** The filter works on its own thread; waits until the list has this many rows. */
	private static void awaitRows(StationChooserActivity stations, int rows) throws Exception {
		// Up to 500 rounds of 10 ms plus a settle; if the wait runs out, the final assert reports
		// the count reached.
		for (int i = 0; i < 500 && stations.getListView().getCount() != rows; i++) {
			Thread.sleep(10);
			Host.settle();
		}
		assertEquals(rows, stations.getListView().getCount());
	}

	@Test
	public void aFavouriteShowsAtOnceAndStaysAfterARestart() throws Exception {
		StationChooserActivity stations = openStations();
		List<String> rows = Host.texts(stations);
		// With no favourites both headers sit next to each other; the 15 texts are the title plus
		// the 14 list rows that the reset test also expects.
		assertEquals(Arrays.asList("Favourite stations", "Stations", "Cathedral  OFF"), rows.subList(1, 4));
		assertEquals(15, rows.size());

		// Position 5 is the fourth station after the two headers; toggling it moves it under the
		// favourite header at once and stores its name in the preferences.
		toggle(stations, 5); // Lakeside
		assertEquals(Arrays.asList("Favourite stations", "Lakeside  ON", "Stations"),
				Host.texts(stations).subList(1, 4));
		assertEquals("Lakeside", stations.getSharedPreferences("itransit", 0)
				.getString("favourites", null));

		// A new start reads the favourite back; it now sits at position 1, and toggling it off
		// leaves an empty string stored.
		stations = (StationChooserActivity) Host.tab(Host.start(), 1);
		assertEquals(Arrays.asList("Favourite stations", "Lakeside  ON", "Stations"),
				Host.texts(stations).subList(1, 4));
		toggle(stations, 1);
		assertEquals(Arrays.asList("Favourite stations", "Stations"), Host.texts(stations).subList(1, 3));
		assertEquals("", stations.getSharedPreferences("itransit", 0).getString("favourites", null));
	}

	@Test
	public void stationsFallIntoLetterSections() throws Exception {
		StationAdapter all = (StationAdapter) ((MultiAdapter) openStations().getListAdapter())
				.getAdapters().get(3);
		List<Object> sections = Arrays.asList(all.getSections());
		assertEquals(Arrays.asList("C", "E", "H", "L", "M", "N", "O", "R", "S", "U", "W"), sections);
		// Sections are first letters; R covers positions 7 and 8, and S begins at 9.
		assertEquals(7, all.getPositionForSection(sections.indexOf("R")));
		assertEquals(sections.indexOf("R"), all.getSectionForPosition(8));
		assertEquals(sections.indexOf("S"), all.getSectionForPosition(9));
	}

	@Test
	public void theNameFilterNarrowsTheListAndResetClearsIt() throws Exception {
		StationChooserActivity stations = openStations();
		EditText filter = (EditText) stations.findViewById(R.id.nameFilter);
		View reset = stations.findViewById(R.id.reset);
		assertEquals(View.GONE, reset.getVisibility());
		// One station matches "ri", so the 3 rows are the two headers and Riverside; a name
		// matching nothing leaves only the 2 headers.
		filter.setText("ri");
		awaitRows(stations, 3);
		assertEquals("Riverside", stations.getListView().getItemAtPosition(2).toString());
		assertEquals(View.VISIBLE, reset.getVisibility());
		filter.setText("nowhere");
		awaitRows(stations, 2);
		reset.performClick();
		// Reset clears the filter, brings back all 14 rows and hides itself again.
		awaitRows(stations, 14);
		assertEquals(View.GONE, reset.getVisibility());
	}

	@Test
	public void aClosedChooserNoLongerHearsTheProvider() throws Exception {
		openStations();
		int listeners = Host.listeners();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StationChooserActivity.class)
				.putExtra("route_id", "r_00001").putExtra("dir", 0);
		ActivityController<StationChooserActivity> chooser = Robolectric
				.buildActivity(StationChooserActivity.class, intent).setup();
		Host.settle();
		// A chooser for one route direction adds one provider listener; taking it through pause,
		// stop and destroy must remove exactly that one.
		assertEquals(listeners + 1, Host.listeners());
		chooser.pause().stop().destroy();
		assertEquals(listeners, Host.listeners());
	}

	@Test
	public void aTapOnAStationOpensItsRoutes() throws Exception {
		StationChooserActivity stations = openStations();
		Activity routes = Host.tap(stations, "Riverside");
		assertEquals(Arrays.asList("Riverside", "3  to South Fields", "3  to University",
				"10  to Cathedral", "10  to Old Mill"), Host.texts(routes).subList(1, 6));
	}
}
