/*
 * Checks the shared data rules under Robolectric. Clock times past 24:00 roll into the next day,
 * and minute differences truncate. Names sort with embedded numbers compared by value. The JSON
 * and XML readers link parsed trips, stops and departures back to the objects they were given.
 */
package com.eldevel.itransit.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.stream.JsonReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/** The rules the screens rest on: times, the natural order and the readers of the API's answers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void timesPastMidnightFallOnTheNextDay() {
		Calendar today = Calendar.getInstance();
		Calendar late = Calendar.getInstance();
		// 24:10 is expected to land on tomorrow's date and to print as 00:10, so the reference
		// calendar is moved one day ahead before the day numbers are compared.
		late.setTime(DataFormatter.parseTime("24:10"));
		today.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(today.get(Calendar.DAY_OF_YEAR), late.get(Calendar.DAY_OF_YEAR));
		assertEquals("00:10", DataFormatter.formatTime(late.getTime()));
		// Across midnight, 23:55 to 24:10 is 15 minutes; swapping the arguments gives the same
		// count negated.
		assertEquals(15, DataFormatter.minutesBetween(DataFormatter.parseTime("23:55"), late.getTime()));
		assertEquals(-15, DataFormatter.minutesBetween(late.getTime(), DataFormatter.parseTime("23:55")));
	}

	@Test
	public void minutesBetweenCountWholeMinutes() {
		Date start = DataFormatter.parseTime("10:00");
		// 59999 ms is one millisecond short of a minute and counts as 0. 239999 ms back is 3.99998
		// minutes and gives -3, so the count truncates toward zero rather than flooring to -4.
		assertEquals(0, DataFormatter.minutesBetween(start, new Date(start.getTime() + 59999)));
		assertEquals(-3, DataFormatter.minutesBetween(start, new Date(start.getTime() - 239999)));
	}

	@Test
	public void numbersInNamesSortByValue() {
		List<String> names = new ArrayList<String>(Arrays.asList("10 North", "2 South", "2 North",
				"1", "N1", "N10", "N9"));
		// Digit runs compare by value, so 2 North precedes 10 North and N9 precedes N10, where a
		// plain character comparison would put 10 North and N10 first; names led by digits come
		// before those led by N.
		Collections.sort(names, new NaturalOrderComparator());
		assertEquals(Arrays.asList("1", "2 North", "2 South", "10 North", "N1", "N9", "N10"), names);
	}

	@Test
	public void schedulesAndTripsReadTheProviderObjects() throws Exception {
		Stop first = new Stop(1, "Market Square", 1, 45.1, 15.2, 1, "Platform A");
		Stop last = new Stop(7, "North Gate", 4, 45.11, 15.21, 2, "");
		Map<String, Stop> stops = new HashMap<String, Stop>();
		stops.put(first.id, first);
		stops.put(last.id, last);
		Map<Integer, Stop> termini = new HashMap<Integer, Stop>();
		termini.put(0, last);
		Route route = new Route(3, 1, "3", termini);
		Map<String, Route> routes = new HashMap<String, Route>();
		routes.put(route.id, route);

		// The JSON refers to the route and stops by prefixed, zero-padded ids. The assertions
		// expect these to resolve to the very objects in the maps passed in, not to copies. A
		// 24:30 trip is expected to sort after 05:30 rather than wrap to the early morning.
		Schedule schedule = Schedule.parse(new JsonReader(new StringReader(
				"[{\"trip_id\":\"3_0_330\",\"route_id\":\"r_00003\",\"time\":\"05:30\"},"
						+ "{\"trip_id\":\"3_0_1470\",\"route_id\":\"r_00003\",\"time\":\"24:30\"}]")),
				stops, routes);
		assertEquals(2, schedule.trips.size());
		assertSame(route, schedule.trips.get(1).route);
		assertEquals("3_0_1470", schedule.trips.get(1).tripId);
		assertTrue(schedule.trips.get(1).time.after(schedule.trips.get(0).time));
		assertEquals(LineType.TROLLEYBUS, route.lineType);

		Trip trip = Trip.parse(new JsonReader(new StringReader(
				"[{\"stop_id\":\"s_00001\",\"time\":\"05:30\"},{\"stop_id\":\"s_00007\",\"time\":\"05:41\"}]")),
				stops);
		assertEquals(Arrays.asList(first, last), trip.stops);
		assertSame(last, trip.stops.get(1));
		// 05:30 to 05:41 is 11 minutes.
		assertEquals(11, DataFormatter.minutesBetween(trip.times.get(0), trip.times.get(1)));
	}

	@Test
	public void plannerLinesReadNameTypeAndTimes() throws Exception {
		// Every time inside one departure element goes into one departure object. The test expects
		// that departure to point back at the same line object it was read into, and type 2 to
		// read as a bus.
		ApiLine line = ApiLine.fromNode(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new org.xml.sax.InputSource(new StringReader(
						"<line><name>10</name><type>2</type><departure><time>08:10</time>"
								+ "<time>08:25</time></departure></line>")))
				.getDocumentElement());
		assertEquals("10", line.name);
		assertEquals(LineType.BUS, line.type);
		assertSame(line, line.departures.get(0).line);
		assertEquals("08:25", DataFormatter.formatTime(line.departures.get(0).times.get(1)));
	}
}
