package com.eldevel.itransit.common.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A stop of a station, with its departures and route directions as last loaded. */
public class Stop {
	public final String id;
	public final String name;
	public final String parentId;
	public final SimpleLocation location;
	/** The zone. */
	public final int number;
	public final String description;
	/** Metres from the current location. */
	public float distance;
	public final List<Departure> departures = new ArrayList<Departure>();
	public final List<RouteDir> routeDirs = new ArrayList<RouteDir>();

	public Stop(int stopId, String name, int parentId, double lat, double lon, int zoneId,
			String mapDesc) {
		this.id = String.format("s_%05d", stopId).intern();
		this.name = name;
		this.parentId = String.format("p_%05d", parentId).intern();
		this.location = new SimpleLocation(lat, lon);
		this.number = zoneId;
		this.description = mapDesc;
	}

	/** The name with the distance from the current location. */
	public final String getName() {
		return String.format(Locale.US, "%s (%d m)", name, Math.round(distance));
	}

	public final void clearDepartures() {
		departures.clear();
	}

	public final void addDeparture(Departure departure) {
		departures.add(departure);
	}

	public final void clearRouteDirs() {
		routeDirs.clear();
	}

	public final void addRouteDir(RouteDir routeDir) {
		routeDirs.add(routeDir);
	}

	@Override
	public String toString() {
		return id + " " + name;
	}
}
