// Stand-in for the map library: converts between map points and view pixels.
package com.google.android.maps;

import android.graphics.Point;

/** Maps points to view pixels and back. */
public interface Projection {
	/** Pixel of a point; fills out, or a new Point when out is null. */
	Point toPixels(GeoPoint in, Point out);

	/** Point under a view pixel. */
	GeoPoint fromPixels(int x, int y);
}
