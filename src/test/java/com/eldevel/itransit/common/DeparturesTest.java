/*
 * Checks the departures tab under Robolectric, with a server set up and a device location or none.
 * It covers stop rows sorted by distance with their next times, the text shown without a location,
 * the menu items, and how DepartureAdapter drops times that are more than three minutes past.
 */
package com.eldevel.itransit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.eldevel.itransit.common.data.DataFormatter;
import com.eldevel.itransit.common.data.DataProvider;
import com.eldevel.itransit.common.data.Departure;
import com.eldevel.itransit.common.data.Stop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;

/** Departures near the device, the first tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DeparturesTest {
	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void theNearestStopsComeFirstWithTheirRoutesAndNextTimes() throws Exception {
		Host.server();
		Host.device(45.0968, 15.2056); // beside the Harbour stop, which trolleybus 10 serves all day
		List<String> rows = Host.texts(Host.tab(Host.start(), 0));
		// Row 1 is the nearest stop, named with its rounded distance as Stop.getName writes it.
		assertTrue(rows.toString(), rows.get(1).matches("Harbour \\(\\d+ m\\)"));
		// Its next time reads now, a number of minutes, or a time of day.
		assertTrue(rows.toString(), rows.get(2).matches("10  to Cathedral  (now|\\d+ min|\\d+:\\d\\d).*"));
		int previous = 0;
		// Only stop rows end in "(N m)", and their distances must never fall going down the list.
		for (String row : rows) {
			if (row.matches(".* \\(\\d+ m\\)")) {
				int distance = Integer.parseInt(row.replaceAll(".*\\((\\d+) m\\)", "$1"));
				assertTrue(rows.toString(), distance >= previous);
				previous = distance;
			}
		}
		Host.device(45.0972, 15.1952); // elsewhere: by Old Mill, where trolleybus 10 starts
		// A new start reads the new location, so another stop heads the list.
		assertTrue(Host.texts(Host.tab(Host.start(), 0)).get(1).startsWith("Old Mill ("));
	}

	@Test
	public void withoutALocationTheListSaysSo() throws Exception {
		Host.server();
		Host.device();
		assertEquals(text(R.string.no_location), Host.texts(Host.tab(Host.start(), 0)).get(1));
	}

	@Test
	public void theMenuRefreshesClearsTheCacheAndShowsAbout() throws Exception {
		Host.server();
		Host.device(45.1, 15.2);
		Activity main = Host.start();
		Activity departures = Host.tab(main, 0);
		Host.tab(main, 1);
		Host.tab(main, 0);

		// The dialog that item J opens must show text starting with "Transit".
		shadowOf(departures).clickMenuItem(R.id.J);
		TextView about = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.a);
		assertTrue(about.getText().toString().startsWith("Transit"));

		Host.stopServer();
		// With the server stopped, item N must end with load_failed in row 1.
		shadowOf(departures).clickMenuItem(R.id.N);
		Host.settle();
		assertEquals(text(R.string.load_failed), Host.texts(departures).get(1));

		Host.server();
		// After item K, the provider is no longer initialized and the main screen finishes.
		shadowOf(departures).clickMenuItem(R.id.K);
		assertTrue(!DataProvider.isInitialized());
		assertTrue(main.isFinishing());
		// Host.follow(main) must reach a new ITransitActivity with the data loaded again.
		Activity reloaded = Host.follow(main);
		assertTrue(reloaded instanceof ITransitActivity);
		assertTrue(DataProvider.isInitialized());
		assertEquals("1  to Lakeside", Host.texts(Host.tab(reloaded, 2)).get(1));
	}

	@Test
	public void timesMoreThanThreeMinutesPastDropOff() throws Exception {
		Host.server();
		Host.device(45.1, 15.2);
		Activity departures = Host.tab(Host.start(), 0);
		Stop stop = DataProvider.getInstance().getStops().get("s_00008");
		Departure departure = new Departure();
		departure.route = DataProvider.getInstance().getRoutes().get("r_00003");
		departure.destination = departure.route.directions.get(0);
		long now = System.currentTimeMillis();
		// The three times are four minutes and a second past, three minutes less a second past,
		// and ten minutes and a second ahead.
		departure.addTime(new Date(now - 4 * 60000 - 1000));
		departure.addTime(new Date(now - 3 * 60000 + 1000));
		departure.addTime(new Date(now + 10 * 60000 + 1000));
		stop.clearDepartures();
		stop.addDeparture(departure);
		DepartureAdapter adapter = new DepartureAdapter(DataProvider.getInstance(), departures, stop);
		// Row 1 is requested twice with no row to reuse; f and g hold its first and second times.
		TextView first = (TextView) adapter.getView(1, null, null).findViewById(R.id.f);
		TextView second = (TextView) adapter.getView(1, null, null).findViewById(R.id.g);
		// Building the row dropped the oldest time; the one 2:59 past still counts.
		assertEquals(2, departure.times.size());
		// -179000 ms truncates toward zero to -2 whole minutes, shown as now; 601000 ms gives 10
		// min.
		assertEquals("now", first.getText().toString());
		assertEquals("10 min", second.getText().toString());
		assertEquals(DataFormatter.formatTime(departure.times.get(1)),
				DataFormatter.formatTime(new Date(now + 10 * 60000 + 1000)));
	}
}
