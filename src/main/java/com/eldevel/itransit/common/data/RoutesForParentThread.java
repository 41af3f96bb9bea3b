/*
 * Fetches getRoutesForParent for one parent station. For each stop in the JSON array, it replaces
 * that stop's route-direction list with the routes and directions in the reply. Stops unknown to
 * the provider are skipped, while unknown routes are kept with a null route. The updated stops go
 * to the handler with what 14, and any failure is reported through notifyError.
 */
package com.eldevel.itransit.common.data;

import android.os.Handler;

import com.eldevel.itransit.common.R;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

class RoutesForParentThread extends Thread {
	final DataProvider provider;
	private final String parentId;
	private final Handler h;
	
	RoutesForParentThread(DataProvider provider, String parentId, Handler h) {
		this.provider = provider;
		this.parentId = parentId;
		this.h = h;
	}
	
	@Override
	public void run() {
		provider.notifyLoading(provider.loadingMessage);
		try {
			DataProvider.Reporter reporter = provider.new Reporter(
					"getRoutesForParent");
			String data = DataProvider.readStream(provider.openApiStream(
					"getRoutesForParent", parentId));
			reporter.report("loaded");
			JsonReader reader = new JsonReader(
					new StringReader(data));

			List<Stop> stops = new ArrayList<Stop>();
			reader.beginArray();
			while (reader.hasNext()) {
				List<RouteDir> routeDirs = new ArrayList<RouteDir>();
				reader.beginObject();
				String stopId = null;
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals("stop_id")) {
						stopId = reader.nextString();
					} else if (name.equals("routes")) {
						reader.beginArray();
						while (reader.hasNext()) {
							reader.beginObject();
							// A route object without route_id or direction_id leaves these
							// defaults, an empty id and direction 0.
							int direction = 0;
							String routeId = "";
							while (reader.hasNext()) {
								String name2 = reader.nextName();
								if (name2.equals("route_id")) {
									routeId = reader.nextString();
								} else if (name2.equals("direction_id")) {
									direction = reader.nextInt();
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
							RouteDir routeDir = new RouteDir();
							routeDir.route = provider.routes.get(routeId);
							routeDir.direction = direction;
							routeDirs.add(routeDir);
						}
						reader.endArray();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
				Stop s = provider.stops.get(stopId);
				if (s == null) continue;
				// Changes the shared Stop held in provider.stops, not a copy.
				s.clearRouteDirs();
				for (RouteDir routeDir : routeDirs) {
					s.addRouteDir(routeDir);
				}
				stops.add(s);
			}
			reader.endArray();
			reporter.report("converted");
			
			provider.notifyResult(h, 14, stops);
		} catch (Exception e) {
			provider.notifyError(h, provider.getString(R.string.load_failed), e);
		}
	}
}
