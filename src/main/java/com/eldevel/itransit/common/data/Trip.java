package com.eldevel.itransit.common.data;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The stops of a trip with their times, index by index. */
public class Trip {
	/** The same Stop objects as the provider's map. */
	public final List<Stop> stops = new ArrayList<Stop>();
	public final List<Date> times = new ArrayList<Date>();

	/** Reads {@code [{"stop_id":"s_00001","time":"05:30"}, ...]}. */
	public static Trip parse(JsonReader reader, Map<String, Stop> stops) throws IOException {
		Trip trip = new Trip();
		reader.beginArray();
		while (reader.hasNext()) {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("stop_id")) {
					trip.stops.add(stops.get(reader.nextString()));
				} else if (name.equals("time")) {
					trip.times.add(DataFormatter.parseTime(reader.nextString()));
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		reader.endArray();
		return trip;
	}
}
