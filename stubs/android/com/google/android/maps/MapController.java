// Stand-in for the map library: sets the map view's zoom and centre.
package com.google.android.maps;

/** Moves and zooms its map view at once. */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Sets the zoom, kept within 1..21. */
	public void setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.invalidate();
	}

	/** Sets the centre; no animation. */
	public void animateTo(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}
}
