/*
 * Lists every stop of a trip as a non-selectable row showing the stop's number, time and name and
 * a line segment. Each row is styled as before, at or after the stop the user started from. Stops
 * and times are read at the same index, so the trip's time list needs an entry for each stop. Rows
 * after the start also show the minutes counted from the start stop's time.
 */
package com.eldevel.itransit.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.eldevel.itransit.common.data.DataFormatter;
import com.eldevel.itransit.common.data.Stop;
import com.eldevel.itransit.common.data.Trip;

import java.util.Date;

class TripAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private Date startTime;
	private int stopCount;
	private Trip trip;
	private int currentIndex;

	public TripAdapter(Context context, Trip trip, int startIndex) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.trip = trip;
		this.stopCount = trip.stops.size();
		this.currentIndex = startIndex;
		// Time at the starting stop; each later row measures its minute count from this time.
		startTime = trip.times.get(startIndex);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int pos) {
		// Every row is display only, so taps do nothing.
		return false;
	}

	@Override
	public int getCount() {
		return stopCount;
	}

	@Override
	public Object getItem(int index) {
		return trip.stops.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = inflater.inflate(R.layout.u, null);
		}
		final TextView stopNo = (TextView) row.findViewById(R.id.an);
		final TextView timeText = (TextView) row.findViewById(R.id.am);
		final TextView stopName = (TextView) row.findViewById(R.id.al);
		final TextView minsLeft = (TextView) row.findViewById(R.id.aj);
		final View line = row.findViewById(R.id.ak);

		final Stop stop = trip.stops.get(index);
		final Date time = trip.times.get(index);

		// Picks a line segment for the first row, the last row or any middle row; a trip with a
		// single stop takes the first-row drawable.
		if (index == 0)
			line.setBackgroundResource(R.drawable.z);
		else if (index == stopCount-1)
			line.setBackgroundResource(R.drawable.x);
		else
			line.setBackgroundResource(R.drawable.y);

		int style;
		// Stops before the start get one style, the start stop another and later stops a third.
		if (index == currentIndex) {
			style = R.style.a;
		} else if (index < currentIndex) {
			style = R.style.b;
		} else {
			style = R.style.c;
		}
		stopName.setTextAppearance(context, style);
		timeText.setTextAppearance(context, style);
		stopNo.setTextAppearance(context, style);
		minsLeft.setTextAppearance(context, style);
			
		// The start stop and earlier stops show no minute count.
		if (index <= currentIndex )
			minsLeft.setText("");
		else {
			// With 1440 minutes in a day, a difference of 1450 minutes is reduced below to 10 and
			// shown as "10 min".
			int min = DataFormatter.minutesBetween(startTime,time);
			// Wrap around a full day.
			min = min % 1440;
			minsLeft.setText(min + " min");
		}
		
		timeText.setText(DataFormatter.formatTime(time));
		stopName.setText(stop.name);
		stopNo.setText(Integer.toString(stop.number));
		return row;
	}

}
