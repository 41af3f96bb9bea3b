package com.eldevel.itransit.common.data;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** A day's departures of a route direction at a stop. */
public class Schedule {
	/** In time order, as the API gives them. */
	public final List<TripAtStop> trips = new ArrayList<TripAtStop>();

	/** One trip passing the stop. */
	public static class TripAtStop {
		public Date time;
		public String tripId;
		public Route route;
	}

	/** Reads {@code [{"trip_id":"1_0_330","route_id":"r_00001","time":"05:40"}, ...]}. */
	public static Schedule parse(JsonReader reader, Map<String, Stop> stops,
			Map<String, Route> routes) throws IOException {
		Schedule schedule = new Schedule();
		reader.beginArray();
		while (reader.hasNext()) {
			TripAtStop trip = new TripAtStop();
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("trip_id")) {
					trip.tripId = reader.nextString();
				} else if (name.equals("route_id")) {
					trip.route = routes.get(reader.nextString());
				} else if (name.equals("time")) {
					trip.time = DataFormatter.parseTime(reader.nextString());
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			schedule.trips.add(trip);
		}
		reader.endArray();
		return schedule;
	}
}
