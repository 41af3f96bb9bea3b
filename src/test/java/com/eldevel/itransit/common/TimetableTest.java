/*
 * Checks a stop's timetable. open starts the app so that the data provider is loaded, then builds
 * TimetableActivity from an intent carrying the stop, route and direction. The tests read the hour
 * groups, follow the trip screen a departure starts, and change the day with the day buttons and
 * the date dialog. They also check the closing cases and the message shown for a day that runs
 * past midnight.
 */
package com.eldevel.itransit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevel.itransit.common.data.DataProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** A stop's timetable by hour, its days, and a trip from it. */
@RunWith(RobolectricTestRunner.class)
public class TimetableTest {
	private static TimetableActivity open(String stopId, String routeId, int direction) throws Exception {
		Host.server();
		Host.device(45.1, 15.2);
		Host.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimetableActivity.class)
				.putExtra("stop_id", stopId).putExtra("route_id", routeId).putExtra("dir", direction);
		return (TimetableActivity) Host.show(
				Robolectric.buildActivity(TimetableActivity.class, intent).setup().get());
	}

	/**
	 * A day has no departures when the message view is visible and shows string n.
	 */
	private static boolean showsNoDepartures(TimetableActivity timetable) {
		return timetable.messageView.getVisibility() == View.VISIBLE
				&& timetable.messageView.getText().toString().equals(timetable.getString(R.string.n));
	}

	/**
	 * Searches depth first, the view itself before its children; the first match wins, and null
	 * means there is none.
	 */
	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void theDaysTimesGoByHourAndATimeOpensItsTrip() throws Exception {
		TimetableActivity timetable = open("s_00002", "r_00001", 0);
		ExpandableListView list = timetable.scheduleList;
		int hours = list.getExpandableListAdapter().getGroupCount();
		assertTrue(hours > 10);
		// From index 7 on, texts has one row per hour group; the hour is the first word of the
		// first such row.
		int firstHour = Integer.parseInt(Host.texts(timetable).get(7).split(" ")[0]);
		for (int group = 0; group < hours; group++) {
			String minutes = Host.texts(timetable).get(7 + group);
			// Hours must follow each other: with a first hour of 5, group 2 must read 7, two
			// spaces, then two-digit minutes, each ended by a space.
			assertTrue(minutes, minutes.matches((firstHour + group) + "  (\\d\\d )+"));
		}
		list.expandGroup(1);
		// With group 0 collapsed, flat position 0 is its header, position 1 is the header of group
		// 1, and position 2 is its first departure.
		list.performItemClick(null, 2, list.getItemIdAtPosition(2));
		Host.settle();
		Activity trip = Host.follow(timetable);
		List<String> rows = Host.texts(trip);
		assertEquals("1, Market Square", rows.get(0));
		assertTrue(rows.get(2).matches("2  \\d\\d:\\d\\d  Railway Station"));
		// Row 4 is Market Square at a time within the second hour, the departure that was tapped.
		assertTrue(rows.get(4).matches("1  " + String.format("%02d", firstHour + 1) + ":\\d\\d  Market Square"));
		assertTrue(rows.get(5).matches("1  \\d\\d:\\d\\d  East Park  \\d min"));

		ListView stops = ((TripActivity) trip).getListView();
		int[] colours = new int[5];
		int[] lines = new int[5];
		// Row views come fresh from the adapter; the test reads the text colour of al and the
		// background resource of ak for the first five stops.
		for (int i = 0; i < 5; i++) {
			View row = stops.getAdapter().getView(i, null, stops);
			colours[i] = ((TextView) row.findViewById(R.id.al)).getCurrentTextColor();
			lines[i] = shadowOf(row.findViewById(R.id.ak).getBackground()).getCreatedFromResId();
		}
		assertEquals(colours[0], colours[1]);
		assertEquals(colours[3], colours[4]);
		assertEquals(3, Arrays.asList(colours[0], colours[2], colours[4]).stream().distinct().count());
		assertEquals(Arrays.asList(R.drawable.z, R.drawable.y, R.drawable.y, R.drawable.y, R.drawable.x),
				Arrays.asList(lines[0], lines[1], lines[2], lines[3], lines[4]));
	}

	@Test
	public void theDayButtonsAndTheDateSliderLoadTheirDays() throws Exception {
		TimetableActivity timetable = open("s_00006", "r_00004", 0); // weekdays only
		String[] weekdays = new DateFormatSymbols().getShortWeekdays();
		int[] buttons = { R.id.ap, R.id.ag, R.id.ai, R.id.d };
		// Offsets -1 to 2 map to the four buttons in order, each labelled with its day's short
		// weekday name.
		for (int offset = -1; offset <= 2; offset++) {
			Calendar day = Calendar.getInstance();
			day.add(Calendar.DAY_OF_MONTH, offset);
			Button button = (Button) timetable.findViewById(buttons[offset + 1]);
			assertEquals(weekdays[day.get(Calendar.DAY_OF_WEEK)], button.getText().toString());
			button.performClick();
			Host.settle();
			int weekday = day.get(Calendar.DAY_OF_WEEK);
			// On this weekdays-only route, a day shows no departures exactly when it falls on a
			// weekend.
			assertEquals(weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY,
					showsNoDepartures(timetable));
		}
		Calendar day = Calendar.getInstance();
		// Moves to the coming Saturday, or stays on today if it is one; the added days then give
		// Saturday and, two days later, Monday.
		while (day.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) {
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		for (int days : new int[] { 0, 2 }) { // Saturday, then Monday
			day.add(Calendar.DAY_OF_MONTH, days);
			timetable.findViewById(R.id.e).performClick();
			View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			((DatePicker) find(dialog, DatePicker.class)).updateDate(day.get(Calendar.YEAR),
					day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
			// Clicks the first Button found depth first in the dialog, to accept the date.
			find(dialog, Button.class).performClick();
			Host.settle();
			assertEquals(days == 0, showsNoDepartures(timetable));
		}
	}

	@Test
	public void withoutAStopOrTheDataTheTimetableCloses() throws Exception {
		open("s_00002", "r_00001", 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TimetableActivity.class);
		// Without extras the screen finishes during create.
		assertTrue(Robolectric.buildActivity(TimetableActivity.class, intent).create().destroy().get().isFinishing());
		// a new process brings the screen back before the data is loaded
		ReflectionHelpers.setStaticField(DataProvider.class, "instance", null);
		intent.putExtra("stop_id", "s_00002").putExtra("route_id", "r_00001");
		// With the provider cleared it also finishes, and it starts SplashActivity to load the
		// data again.
		assertTrue(Robolectric.buildActivity(TimetableActivity.class, intent).create().destroy().get().isFinishing());
		assertEquals(SplashActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aDayRunningPastMidnightIsNotShownByHour() throws Exception {
		TimetableActivity timetable = open("s_00008", "r_00003", 0);
		// For this stop the hour list is hidden and message o takes its place.
		assertEquals(View.GONE, timetable.scheduleList.getVisibility());
		assertEquals(timetable.getString(R.string.o), timetable.messageView.getText().toString());
	}
}
