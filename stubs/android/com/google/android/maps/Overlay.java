// Stand-in for the map library: a layer drawn over the map view.
package com.google.android.maps;

import android.graphics.Canvas;

/** A layer over the map; does nothing by default. */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Handles a tap at a point; true when consumed. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
