/*
 * Stores a latitude and longitude, and builds a fresh android Location from them on each
 * toLocation call, setting only those two values.
 */
package com.eldevel.itransit.common.data;

import android.location.Location;

/** A point without the rest of a Location. */
public class SimpleLocation {
	public final double latitude;
	public final double longitude;

	public SimpleLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public final Location toLocation() {
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}
}
