/*
 * Builds an ApiLine by walking the direct children of a line element once; unknown children are
 * ignored, and a repeated name or type overwrites the earlier one.
 */
package com.eldevel.itransit.common.data;

import org.w3c.dom.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A line of a planned journey, as the planner's line element gives it. */
public class ApiLine implements Serializable {
	public String name;
	public LineType type;
	public final List<ApiDeparture> departures = new ArrayList<ApiDeparture>();

	/**
	 * Reads {@code <line><name>3</name><type>0</type><departure><time>08:10</time></departure></line>};
	 * the type is the LineType's ordinal.
	 */
	public static ApiLine fromNode(Node node) {
		ApiLine line = new ApiLine();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			String name = child.getNodeName();
			if ("name".equals(name)) {
				line.name = child.getTextContent();
			} else if ("type".equals(name)) {
				// For example, "2" gives BUS; a number outside the enum throws
				// ArrayIndexOutOfBoundsException.
				line.type = LineType.values()[DataFormatter.parseNumber(child.getTextContent())];
			} else if ("departure".equals(name)) {
				ApiDeparture departure = new ApiDeparture();
				// The back link lets code that holds only a departure reach its line.
				departure.line = line;
				for (Node time = child.getFirstChild(); time != null; time = time.getNextSibling()) {
					if ("time".equals(time.getNodeName())) {
						// Only time children count, and each is trimmed before parseTime splits it
						// at the colon.
						departure.times.add(DataFormatter.parseTime(time.getTextContent().trim()));
					}
				}
				line.departures.add(departure);
			}
		}
		return line;
	}
}
