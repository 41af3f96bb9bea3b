/*
 * Fetches the stops of one route and keeps those of the requested direction, sending them to the
 * handler with what 14. The reply is read as an array whose first object holds a directions array.
 * Each direction lists its stops either as plain id strings or as arrays, and from an array the
 * last string element is taken as the id.
 */
package com.eldevel.itransit.common.data;

import android.os.Handler;

import com.eldevel.itransit.common.R;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class StopsForRouteThread extends Thread {
	final DataProvider provider;
	private final String routeId;
	private final int direction;
	private final Handler h;
	
	StopsForRouteThread(DataProvider provider, String routeId, int direction, Handler h) {
		this.provider = provider;
		this.routeId = routeId;
		this.direction = direction;
		this.h = h;
	}
	
	@Override
	public void run() {
		provider.notifyLoading(provider.loadingMessage);
		try {
			DataProvider.Reporter reporter = provider.new Reporter(
					"getStopsForRoute");
			String data = DataProvider.readStream(provider.openApiStream(
					"getStopsForRoute", routeId, Integer.toString(direction)));
			reporter.report("loaded");
			JsonReader reader = new JsonReader(
					new StringReader(data));
			// Stays an empty list when no direction in the reply matches; if several match, the
			// last one wins.
			List<Stop> result = Collections.<Stop>emptyList();

			reader.beginArray();
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("directions")) {
					reader.beginArray();
					while (reader.hasNext()) {
						List<Stop> stops = new ArrayList<Stop>();
						reader.beginObject();
						int stopsDirection = 0;
						while (reader.hasNext()) {
							String name2 = reader.nextName();
							if (name2.equals("stops")) {
								reader.beginArray();
								while (reader.hasNext()) {
									
									String stopId = null;
									// For an array entry the last string wins, so ["s_00001", 5,
									// "s_00002"] yields s_00002; an array with no string leaves
									// the id null.
									if (reader.peek() == JsonToken.STRING) {
										stopId = reader.nextString();
									} else {
										reader.beginArray();
										while (reader
												.hasNext()) {
											if (reader
													.peek() == JsonToken.STRING) {
												stopId = reader
														.nextString();
											} else {
												reader.skipValue();
											}
										}
										reader.endArray();
									}
									
									// Ids unknown to the provider are dropped, so the list can be
									// shorter than the route.
									Stop s = provider.stops.get(stopId);
									if (s != null) {
										stops.add(s);
									}
								}
								reader.endArray();
							} else if (name2
									.equals("direction_id")) {
								stopsDirection = reader.nextInt();
							} else {
								reader.skipValue();
							}
						}
						reader.endObject();
						if (stopsDirection == direction) {
							result = stops;
						}
					}
					reader.endArray();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			// Only the first element of the outer array is read, so any further element makes
			// endArray throw and the load fail.
			reader.endArray();
			reporter.report("converted");
			provider.notifyResult(h, 14, result);
		} catch (Exception e) {
			provider.notifyError(h, provider.getString(R.string.load_failed), e);
		}
	}
}
