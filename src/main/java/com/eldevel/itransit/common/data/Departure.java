package com.eldevel.itransit.common.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The next times of a route direction at a stop. */
public class Departure {
	public Stop stop;
	public Route route;
	/** The terminus. */
	public Stop destination;
	public final List<Date> times = new ArrayList<Date>();

	public final void addTime(Date time) {
		times.add(time);
	}

	@Override
	public String toString() {
		return stop + " " + (route == null ? null : route.name) + " " + times;
	}
}
