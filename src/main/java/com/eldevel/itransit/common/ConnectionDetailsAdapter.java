/*
 * Shows a Journey's parts as list rows, indexing journey.parts by position for the count, the
 * items and the views alike. getView reuses the recycled row or inflates layout d, then fills it
 * from the part: the icon from ImageProvider by line type, the line name, string g followed by the
 * end, the first time of the line's first departure, and the part's minutes formatted by the
 * shared DataProvider's formatter.
 */
package com.eldevel.itransit.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldevel.itransit.common.data.DataFormatter;
import com.eldevel.itransit.common.data.DataProvider;
import com.eldevel.itransit.common.data.Journey;

/**
 * The parts of a journey, one row each: the line's icon and name, where the part ends, when it
 * starts and how long it takes.
 */
class ConnectionDetailsAdapter extends BaseAdapter {
	private final Context context;
	private final LayoutInflater inflater;
	private final Journey journey;

	public ConnectionDetailsAdapter(Context context, Journey journey) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.journey = journey;
	}

	public int getCount() {
		return journey.parts.size();
	}

	public Object getItem(int position) {
		return journey.parts.get(position);
	}

	public long getItemId(int position) {
		// Ids are just positions, not tied to any part.
		return position;
	}

	/**
	 * Needs ImageProvider.loadImages to have run, and every part's line to have at least one
	 * departure with at least one time.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : inflater.inflate(R.layout.d, null);
		Journey.Part part = journey.parts.get(position);
		// A walk to the current location ends at no station.
		String end = part.endStation != null ? part.endStation.name : context.getString(R.string.e);
		((ImageView) row.findViewById(R.id.ao)).setImageBitmap(ImageProvider.getIcon(part.line.type));
		((TextView) row.findViewById(R.id.R)).setText(part.line.name);
		((TextView) row.findViewById(R.id.Q)).setText(context.getString(R.string.g) + end);
		((TextView) row.findViewById(R.id.f)).setText(
				DataFormatter.formatTime(part.line.departures.get(0).times.get(0)));
		((TextView) row.findViewById(R.id.g)).setText(
				DataProvider.getInstance().formatter.formatDuration(part.time));
		return row;
	}
}
