// Stand-in for the map library: an overlay following the LocationManager
// and marking the location with a dot; there is no compass.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/** Shows the device location as a dot. */
public class MyLocationOverlay extends Overlay {
	private static final int HIT_RADIUS = 20;

	private final MapView mapView;
	private final LocationManager manager;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private GeoPoint myLocation;
	private boolean compass;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			setLocation(location);
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		this.mapView = mapView;
		this.manager = (LocationManager) context.getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
		paint.setColor(Color.BLUE);
	}

	private void setLocation(Location location) {
		myLocation = new GeoPoint((int) Math.round(location.getLatitude() * 1e6),
				(int) Math.round(location.getLongitude() * 1e6));
		mapView.invalidate();
	}

	/** Follows every enabled provider; false when none is enabled. */
	public boolean enableMyLocation() {
		Location newest = null;
		boolean any = false;
		for (String provider : manager.getProviders(true)) {
			any = true;
			Location last = manager.getLastKnownLocation(provider);
			if (last != null && (newest == null || last.getTime() > newest.getTime())) {
				newest = last;
			}
			manager.requestLocationUpdates(provider, 0, 0, listener);
		}
		if (newest != null) {
			setLocation(newest);
		}
		return any;
	}

	public void disableMyLocation() {
		manager.removeUpdates(listener);
	}

	/** Only keeps a flag. */
	public boolean enableCompass() {
		compass = true;
		return compass;
	}

	public void disableCompass() {
		compass = false;
	}

	/** Null until a location is known. */
	public GeoPoint getMyLocation() {
		return myLocation;
	}

	/** Called when the location dot is tapped. */
	protected boolean dispatchTap() {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		if (myLocation == null) {
			return false;
		}
		Point tap = mapView.getProjection().toPixels(p, null);
		Point me = mapView.getProjection().toPixels(myLocation, null);
		int dx = tap.x - me.x;
		int dy = tap.y - me.y;
		return dx * dx + dy * dy <= HIT_RADIUS * HIT_RADIUS && dispatchTap();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || myLocation == null) {
			return;
		}
		Point me = mapView.getProjection().toPixels(myLocation, null);
		canvas.drawCircle(me.x, me.y, 8, paint);
	}
}
