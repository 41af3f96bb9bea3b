package com.eldevel.itransit.common.data;

/** A point shown on the map. */
public class PointOfInterest {
	public String id;
	public String name;
	public String description;
	public SimpleLocation location;
	public POIType type;
}
