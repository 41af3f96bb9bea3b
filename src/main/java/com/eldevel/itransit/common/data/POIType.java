package com.eldevel.itransit.common.data;

/** Kinds of points shown on the map. */
public enum POIType {
	STOP
}
