/*
 * Shows at most 100 station markers near the current map view, out of a full list filled once
 * through addItem. When the zoom changes or the centre moves far enough, draw rebuilds
 * visibleItems and calls populate. populate then reads items through size and createItem. A tap on
 * a marker opens a label bubble for it, after the activity removes any existing bubble.
 */
package com.eldevel.itransit.common;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

class StationOverlay extends ItemizedOverlay<OverlayItem> {
	final ViewOnMapActivity activity;
	/**
	 * Every station ever added. visibleItems holds the filtered subset, and only that subset is
	 * exposed to the base overlay.
	 */
	List<OverlayItem> items = new ArrayList<OverlayItem>();
	List<OverlayItem> visibleItems = new ArrayList<OverlayItem>();
	private int lastZoom;
	private GeoPoint lastCenter;

	public StationOverlay(final ViewOnMapActivity activity, Drawable defaultMarker) {
		// Anchors the marker's bottom centre on its point.
		super(boundCenterBottom(defaultMarker));
		this.activity = activity;
	}
	//--------------------------------------------------------------------------------------
	//Add individual items
	public final void addItem(final OverlayItem overlay) {
		items.add(overlay);
	}

	//----------------------------------------------------------------------------------------
	//Refilters the visible items when the zoom changes or the map center moves far enough.
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		GeoPoint mapCenter = activity.mapView.getMapCenter();
		int zoomLevel = activity.mapView.getZoomLevel();
		final int latitudeSpan = activity.mapView.getLatitudeSpan();
		final int longitudeSpan = activity.mapView.getLongitudeSpan();
		// The centre must move more than a quarter of the visible span in either axis to trigger a
		// refilter. For a latitude span of 20000 that is 5000 microdegrees.
		if (zoomLevel != lastZoom || !isNear(lastCenter, mapCenter, latitudeSpan / 4, longitudeSpan / 4)) {
			lastZoom = zoomLevel;
			lastCenter = mapCenter;
			// The rebuild is posted to run after the current draw pass, so the item list and
			// populate change outside drawing.
			activity.mapView.post(new Runnable() {
				@Override
				public void run() {
					visibleItems.clear();
					for (OverlayItem item : items) {
						// Keeps items within one full span of the centre on each side, which is an
						// area twice the visible width and height.
						if (isNear(item.getPoint(), mapCenter, latitudeSpan, longitudeSpan)) {
							visibleItems.add(item);
						}
					}

					//We are sampling entire list of the visible items if the number is too big.
					//It draws only 100 items.
					int maxVisible = 100;
					if (visibleItems.size() > maxVisible) {
						ViewOnMapActivity.sampleItems(visibleItems, maxVisible);
					}

					// Makes the base overlay re-read size and createItem from the new
					// visibleItems.
					populate();
				}
			});
		}
		super.draw(canvas, mapView, shadow);
	}

	//--------------------------------------------------------------------------------------------
	//True when p lies within the given spans around center.
	static boolean isNear(final GeoPoint p, final GeoPoint center, final int latitudeSpan, final int longitudeSpan) {
		// Coordinates are in microdegrees. Strict comparison excludes points exactly one span
		// away.
		return Math.abs(p.getLatitudeE6() - center.getLatitudeE6()) < latitudeSpan && Math.abs(p.getLongitudeE6() - center.getLongitudeE6()) < longitudeSpan;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return visibleItems.get(i);
	}

	@Override
	public int size() {
		return visibleItems.size();
	}

	//---------------------------------------------------------------------------------------------
	@Override
	protected boolean onTap(int i) {
		// The index refers to visibleItems, the same list that populate read.
		OverlayItem item = visibleItems.get(i);
		activity.removeInfoOverlay();
		SpecialInfoOverlay infoOverlay = new SpecialInfoOverlay(activity, item.getPoint(), item.getTitle(), item.getSnippet(), null);
		activity.mapView.getOverlays().add(infoOverlay);
		return true;	
	}
}
