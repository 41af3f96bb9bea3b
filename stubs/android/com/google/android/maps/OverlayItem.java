// Stand-in for the map library: one marked point of an itemized overlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** A point with a title, a snippet and an optional marker. */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private final String snippet;
	private Drawable marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** Own marker; null means the overlay's default. */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	public Drawable getMarker() {
		return marker;
	}
}
