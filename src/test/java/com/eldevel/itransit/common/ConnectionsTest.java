/*
 * Drives the connection screens under Robolectric. The search tab fills its ends through the
 * station chooser and starts ConnectionResultsActivity. The tests rebuild that screen with ten
 * o'clock as the time, or build it directly through between. Tapping a journey opens its parts.
 * Each test first calls Host.server and Host.device, the latter with or without coordinates.
 */
package com.eldevel.itransit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.eldevel.itransit.common.data.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The connections tab: the search, the journeys the planner finds, and one part by part. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest {
	/**
	 * Matches the start and end times, then the duration; each test appends the rest it expects of
	 * the row.
	 */
	private static final String JOURNEY = "\\d\\d:\\d\\d - \\d\\d:\\d\\d  \\d+ min  ";

	/** Picks a station for one end of the search, as the user does in the station list. */
	private static void pick(ConnectionSearchActivity search, int end, String station) throws Exception {
		search.findViewById(end).performClick();
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(request.hasExtra("select_only"));
		Activity chooser = Host.show(Robolectric.buildActivity(StationChooserActivity.class, request)
				.setup().get());
		Host.tap((StationChooserActivity) chooser, station);
		assertTrue(chooser.isFinishing());
		// Handing back the captured request lets Robolectric find its request code, so
		// onActivityResult fills the end whose button was clicked.
		shadowOf(search).receiveResult(request, shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
	}

	/** Searches from the tab; the results come for ten o'clock today, so any hour of a test run finds the same service. */
	private static Activity search(String from, String to) throws Exception {
		// Tab 4 is the connections tab, the fifth one ITransitActivity adds.
		ConnectionSearchActivity search = (ConnectionSearchActivity) Host.tab(Host.start(), 4);
		// The from button shows string e, the current location, until a station is picked.
		assertEquals(search.getString(R.string.e), ((Button) search.findViewById(R.id.from)).getText());
		if (from != null) {
			pick(search, R.id.from, from);
		}
		pick(search, R.id.to, to);
		assertEquals(to, ((Button) search.findViewById(R.id.to)).getText().toString());
		search.findViewById(R.id.search).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The search sends type 0 and inter 4 with the current time, which is checked to within a
		// minute.
		assertEquals(0, intent.getIntExtra("type", -1));
		assertEquals(4, intent.getIntExtra("inter", -1));
		assertTrue(Math.abs(((Date) intent.getSerializableExtra("time")).getTime()
				- System.currentTimeMillis()) < 60000);
		return results(intent.putExtra("time", tenOClock()));
	}

	private static Date tenOClock() {
		Calendar ten = Calendar.getInstance();
		ten.set(Calendar.HOUR_OF_DAY, 10);
		ten.set(Calendar.MINUTE, 0);
		return ten.getTime();
	}

	private static Activity results(Intent intent) throws Exception {
		return Host.show(Robolectric.buildActivity(ConnectionResultsActivity.class, intent).setup().get());
	}

	/**
	 * Builds a results request without the search screen. The ends are parent-station ids, or "?"
	 * for the current location, and no type extra is set.
	 */
	private static Intent between(String from, String to, int changes) {
		return new Intent(RuntimeEnvironment.getApplication(), ConnectionResultsActivity.class)
				.putExtra("from", from).putExtra("to", to).putExtra("inter", changes)
				.putExtra("time", tenOClock());
	}

	@Test
	public void journeysBetweenTwoStationsAndOnePartByPart() throws Exception {
		Host.server();
		Host.device(45.1, 15.2);
		Activity results = search("University", "Lakeside");
		List<String> rows = Host.texts(results);
		assertEquals("University > Lakeside", rows.get(0));
		assertEquals(6, rows.size());
		assertTrue(rows.get(2), rows.get(2).matches(JOURNEY + "3  Lakeside  3  1"));

		// Tapping journey 0 opens its details, with the same title row and the parts from row 2
		// on.
		rows = Host.texts(Host.tap((ConnectionResultsActivity) results, 0));
		assertEquals("University > Lakeside", rows.get(0));
		// The first part leaves in the ten o'clock hour, since the search time was set to 10:00.
		assertTrue(rows.get(2), rows.get(2).matches("3  to Market Square  10:\\d\\d  \\d+ min"));
		assertTrue(rows.get(3), rows.get(3).matches("1  to Lakeside  \\d\\d:\\d\\d  \\d+ min"));
	}

	@Test
	public void fromTheCurrentLocationTheWalkIsLeftOutOfTheRow() throws Exception {
		Host.server();
		Host.device(45.1085, 15.2015); // by University
		Activity results = search(null, "Lakeside");
		List<String> rows = Host.texts(results);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.e) + " > Lakeside", rows.get(0));
		assertTrue(rows.get(2), rows.get(2).matches(JOURNEY + "3  Lakeside  3  1"));
		String[] row = rows.get(2).split("  ");
		// For example, a row starting "10:05 - 10:40" gives 605 and 640, so its duration must read
		// 35 min.
		int start = minutes(row[0].substring(0, 5)), end = minutes(row[0].substring(8));
		assertEquals(rows.get(2), end - start, Integer.parseInt(row[1].replace(" min", "")));

		List<String> parts = Host.texts(Host.tap((ConnectionResultsActivity) results, 0));
		// From the current location, the first part is the walk to University, which the results
		// row leaves out.
		assertTrue(parts.get(2), parts.get(2).startsWith("to University  "));
		String[] last = parts.get(parts.size() - 1).split("  ");
		// The last part's fields are line, end, start and minutes; for example, 10:30 (630) plus
		// 10 min must equal the journey's end of 640.
		assertEquals(parts.toString(), minutes(last[2]) + Integer.parseInt(last[3].replace(" min", "")), end);
	}

	/**
	 * "08:05" gives 485.
	 */
	private static int minutes(String hhmm) {
		return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3));
	}

	@Test
	public void theJourneyIsPlannedForTheChosenDayAndWithoutAFixFails() throws Exception {
		Host.server();
		Host.device();
		Host.start();
		// bus 25 alone joins Old Mill and the Railway Station, on weekdays only: a day unlike today
		Calendar day = Calendar.getInstance();
		boolean weekdayToday = weekday(day);
		// Steps ahead until the weekday status differs, e.g. Friday to Saturday or Sunday to
		// Monday.
		do {
			day.add(Calendar.DAY_OF_MONTH, 1);
		} while (weekday(day) == weekdayToday);
		day.set(Calendar.HOUR_OF_DAY, 10);
		String row = Host.texts(results(between("p_00004", "p_00009", 0).putExtra("time", day.getTime()))).get(2);
		// Bus 25 must show exactly when the chosen day is a weekday, which is when today is not.
		assertEquals(row, !weekdayToday, row.matches(JOURNEY + "25  Railway Station  25"));
		// Host.device() was called without coordinates, so a search from "?" shows load_failed.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.load_failed),
				Host.texts(results(between("?", "p_00001", 4))).get(2));
	}

	private static boolean weekday(Calendar day) {
		return day.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && day.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY;
	}

	@Test
	public void aClosedResultsScreenLetsGoAndARestoredOneWaitsForTheData() throws Exception {
		Host.server();
		Host.device(45.1, 15.2);
		Host.start();
		// This is the count before the screen opens; after destroy it must be back to this value,
		// so the closed screen keeps no listener.
		int listeners = Host.listeners();
		ActivityController<ConnectionResultsActivity> results = Robolectric
				.buildActivity(ConnectionResultsActivity.class, between("p_00005", "p_00011", 4)).setup();
		Host.settle();
		results.pause().stop().destroy();
		assertEquals(listeners, Host.listeners());
		// a new process brings the screen back before the data is loaded
		ReflectionHelpers.setStaticField(DataProvider.class, "instance", null);
		// Create alone must finish the screen and start SplashActivity, as ITransitActivity does
		// when the provider is not initialized.
		assertTrue(Robolectric.buildActivity(ConnectionResultsActivity.class, between("p_00005", "p_00011", 4))
				.create().destroy().get().isFinishing());
		assertEquals(SplashActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWalkAloneOrNoJourneyIsSaidAndAWalkEndsAtTheLocation() throws Exception {
		Host.server();
		Host.device(45.1042, 15.2003); // a minute from North Gate
		Host.start();
		String noConnection = RuntimeEnvironment.getApplication().getString(R.string.l);
		// From a minute's walk away, the search to p_00001 yields the text held in noConnection.
		assertEquals(noConnection, Host.texts(results(between("?", "p_00001", 4))).get(2));
		// With inter 0, the server's message follows load_failed.
		List<String> rows = Host.texts(results(between("p_00005", "p_00011", 0)));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.load_failed)
				+ ":\nNo connection found", rows.get(2));
		// A walk to "?" has no end station, so ConnectionDetailsAdapter writes string e as the
		// last part's end.
		rows = Host.texts(Host.tap((ConnectionResultsActivity) results(between("p_00011", "?", 4)), 0));
		assertTrue(rows.toString(), rows.get(rows.size() - 1).matches(
				"to " + RuntimeEnvironment.getApplication().getString(R.string.e) + "  \\d\\d:\\d\\d  \\d+ min"));
	}
}
