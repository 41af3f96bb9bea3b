package com.eldevel.itransit.common.data;

import java.util.Map;

/** A line with the terminus of each direction. */
public class Route {
	public final String id;
	public final String name;
	public final LineType lineType;
	/** The last stop by direction. */
	public final Map<Integer, Stop> directions;

	public Route(int routeId, int routeType, String name, Map<Integer, Stop> directions) {
		this.id = String.format("r_%05d", routeId).intern();
		this.lineType = LineType.values()[routeType];
		this.name = name;
		this.directions = directions;
	}
}
