/*
 * Groups a stop's trips into hour buckets for a two-level expandable list. Each group row shows
 * the hour and its zero-padded minutes, and each child row shows one trip's time and route name.
 * The constructor does all the work once. It reads the first and last trips' hours, counts the
 * trips in each hour, then walks the trip list in order, filling parallel minute and trip arrays
 * indexed by hour minus the first hour. The list callbacks only read those arrays, and
 * TimetableActivity reads a tapped child's trip id through getTripId.
 */
package com.eldevel.itransit.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.eldevel.itransit.common.data.DataFormatter;
import com.eldevel.itransit.common.data.DataProvider;
import com.eldevel.itransit.common.data.Schedule;
import com.eldevel.itransit.common.data.Schedule.TripAtStop;

import java.util.Calendar;
import java.util.List;

class ScheduleAdapter extends BaseExpandableListAdapter {
	private Schedule schedule;
	private List<TripAtStop> trips;
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Hours of day of the first and last trip; group index g stands for hour firstHour + g.
	 */
	private int firstHour, lastHour;
	/** minutesByHour[0] = {50,52,55} */
	private int[][] minutesByHour;
	/** tripsByHour[0] = {trip1,trip2,trip3} */
	private TripAtStop[][] tripsByHour;
	private LayoutInflater inflater;
	final TimetableActivity activity;
	
	public ScheduleAdapter(TimetableActivity activity, Schedule schedule)
	{
		this.activity = activity;
		this.schedule = schedule;
		trips = schedule.trips;
		inflater = LayoutInflater.from(activity);

		// Group trips into first level by hour.
		int total = trips.size();
		if (total == 0)
		{
			DataProvider.log("Empty schedule, bailing...");
			return;
		}
		// Trips must be in time order, because only the first and last trips set the hour range
		// and the filling loop below takes trips one after another.
		calendar.setTime(trips.get(0).time);
		firstHour = calendar.get(Calendar.HOUR_OF_DAY);
		calendar.setTime(trips.get(total - 1).time);
		lastHour = calendar.get(Calendar.HOUR_OF_DAY);
		// The last trip's hour must not be earlier than the first one's.
		if (firstHour > lastHour)
		{
			DataProvider.log(String.format("! %d <= %d ?",firstHour,lastHour));
			// A schedule crossing midnight lands here, e.g. a first trip at hour 23 and a last at
			// hour 0; the adapter then has zero groups and the activity's message view replaces
			// the list.
			minutesByHour = new int[0][];
			tripsByHour = new TripAtStop[0][];
			activity.messageView.setText(R.string.o);
            activity.messageView.setVisibility(View.VISIBLE);
            activity.scheduleList.setVisibility(View.GONE);
			return;
		}
		
		minutesByHour = new int[lastHour - firstHour + 1][];
		tripsByHour = new TripAtStop[lastHour - firstHour + 1][];
		
		{
			int currentHour;
			// Counting pass: trips at 5:50, 5:52 and 6:05 give firstHour 5, lastHour 6 and counts
			// {2, 1}.
			int[] tripsPerHour = new int[lastHour - firstHour + 1];
			for (TripAtStop t : trips)
			{
				calendar.setTime(t.time);
				currentHour = calendar.get(Calendar.HOUR_OF_DAY);
				tripsPerHour[currentHour - firstHour]++;
			}
			// The filling pass takes trips in list order, so the example above gives minutesByHour
			// {{50, 52}, {5}}; an hour without trips gets empty arrays.
			int currentTripIndex = 0;
			for (int hour = 0; hour <= lastHour - firstHour; hour++)
			{
				minutesByHour[hour] = new int[tripsPerHour[hour]];
				tripsByHour[hour] = new TripAtStop[tripsPerHour[hour]];
				for (int minute = 0; minute < tripsPerHour[hour]; minute++)
				{
					TripAtStop trip = trips.get(currentTripIndex);
					calendar.setTime(trip.time);
					minutesByHour[hour][minute] = calendar.get(Calendar.MINUTE);
					tripsByHour[hour][minute] = trip;
					currentTripIndex++;
				}
			}
		}
	}
	
	public final String getTripId(int group, int child)
	{
		return tripsByHour[group][child].tripId;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return tripsByHour[groupPosition][childPosition];
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Packs both positions into one id, e.g. group 2 child 5 gives 205; ids stay distinct only
		// while an hour holds fewer than 100 trips.
		return groupPosition * 100 + childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final TextView text = new TextView(activity);
		final TripAtStop trip = tripsByHour[groupPosition][childPosition];
		text.setText("    " +
				DataFormatter.formatTime(trip.time) +
				"      "
				+ trip.route.name);
		return text;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return tripsByHour[groupPosition].length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return tripsByHour[groupPosition];
	}

	@Override
	public int getGroupCount() {
		return tripsByHour.length;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(R.layout.t, null);
		}
		final TextView hourText = (TextView) row.findViewById(R.id.B);
		final TextView minutesText = (TextView) row.findViewById(R.id.P);
		// The header shows the clock hour, not the index, e.g. group 1 with firstHour 5 shows "6".
		hourText.setText(Integer.toString(firstHour + groupPosition));
		StringBuilder minutes = new StringBuilder();
		for (int i = 0; i < minutesByHour[groupPosition].length; i++) {
			// "%02d" pads single-digit minutes, so minute 5 is shown as "05".
			minutes.append(String.format("%02d", minutesByHour[groupPosition][i]))
				.append(" ");
		}
		minutesText.setText(minutes.toString());
		return row;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
