/*
 * My-location overlay that shows a label bubble at the current fix when its marker is tapped, and
 * clears any existing bubble when the map is tapped elsewhere.
 */
package com.eldevel.itransit.common;

import android.content.Context;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

class SpecialMyLocation extends MyLocationOverlay {
	final ViewOnMapActivity activity;
	public SpecialMyLocation(final ViewOnMapActivity activity, Context context, MapView mapView){
		super(context, mapView);
		this.activity = activity;
	}

	@Override
	protected boolean dispatchTap() {
		activity.removeInfoOverlay();
		// The bubble has a title from a string resource and no snippet, so only one text line is
		// drawn.
		SpecialInfoOverlay specialInfoOverlay = new SpecialInfoOverlay(activity, this.getMyLocation(), activity.getResources().getString(R.string.f), null, null);
		
		activity.mapView.getOverlays().add(specialInfoOverlay);
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		// Removing first means a tap anywhere on the map closes the open bubble before the default
		// handling runs.
		activity.removeInfoOverlay();
		return super.onTap(p, mapView);
	}

}
