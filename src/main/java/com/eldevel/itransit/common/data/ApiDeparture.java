/*
 * Holds the times read from one departure element, together with a link back to its line.
 */
package com.eldevel.itransit.common.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Times of a planner's line. */
public class ApiDeparture implements Serializable {
	public ApiLine line;
	public final List<Date> times = new ArrayList<Date>();
}
