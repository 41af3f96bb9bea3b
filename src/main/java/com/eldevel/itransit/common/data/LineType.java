package com.eldevel.itransit.common.data;

/**
 * Kinds of lines; the API's route_type is the ordinal. The declaration order is the order of the
 * route groups.
 */
public enum LineType {
	TRAM, TROLLEYBUS, BUS, WALK
}
