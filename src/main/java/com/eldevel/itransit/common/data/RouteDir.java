package com.eldevel.itransit.common.data;

/** One direction of a route. */
public class RouteDir {
	public Route route;
	public int direction;

	/** The terminus of the direction. */
	public final String getDirectionName() {
		return route.directions.get(direction).name;
	}

	/** The line and where it goes, as the natural order sorts it. */
	@Override
	public String toString() {
		return route.name + " " + getDirectionName();
	}
}
