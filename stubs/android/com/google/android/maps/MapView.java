// Stand-in for the map library: a plain view with a flat colour for a map,
// drawing overlays over it and passing taps to them; no tiles, no panning.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

/**
 * A map view using an equirectangular projection centred on the middle pixel.
 * At zoom z a pixel is 360e6 / (256 * 2^z) microdegrees of longitude,
 * and that times cos(centre latitude) of latitude.
 */
public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean satellite;
	private boolean downSeen;
	private final List<Overlay> overlays = new ArrayList<>();
	private final MapController controller = new MapController(this);

	private final Projection projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			out.x = (int) Math.round(width() / 2.0
					+ (in.getLongitudeE6() - center.getLongitudeE6()) / lonPerPixel());
			out.y = (int) Math.round(height() / 2.0
					- (in.getLatitudeE6() - center.getLatitudeE6()) / latPerPixel());
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			return new GeoPoint(
					(int) Math.round(center.getLatitudeE6() - (y - height() / 2.0) * latPerPixel()),
					(int) Math.round(center.getLongitudeE6() + (x - width() / 2.0) * lonPerPixel()));
		}
	};

	public MapView(Context context, String apiKey) {
		super(context);
		setClickable(true);
	}

	/** Accepted and ignored: there are no zoom controls. */
	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	public int getLatitudeSpan() {
		return (int) Math.round(height() * latPerPixel());
	}

	public int getLongitudeSpan() {
		return (int) Math.round(width() * lonPerPixel());
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	public Projection getProjection() {
		return projection;
	}

	private double lonPerPixel() {
		return 360e6 / (256 * Math.pow(2, zoom));
	}

	private double latPerPixel() {
		return lonPerPixel() * Math.cos(Math.toRadians(center.getLatitudeE6() / 1e6));
	}

	/** Width, or the display's before layout. */
	private int width() {
		int w = getWidth();
		return w > 0 && getHeight() > 0 ? w : getResources().getDisplayMetrics().widthPixels;
	}

	/** Height, or the display's before layout. */
	private int height() {
		int h = getHeight();
		return h > 0 && getWidth() > 0 ? h : getResources().getDisplayMetrics().heightPixels;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(40, 60, 40) : Color.rgb(230, 225, 210));
		for (Overlay o : new ArrayList<>(overlays)) {
			o.draw(canvas, this, true);
			o.draw(canvas, this, false);
		}
	}

	/** A down then an up is a tap, offered to the top overlay first. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downSeen = true;
			break;
		case MotionEvent.ACTION_CANCEL:
			downSeen = false;
			break;
		case MotionEvent.ACTION_UP:
			if (downSeen) {
				downSeen = false;
				GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
				List<Overlay> copy = new ArrayList<>(overlays);
				for (int i = copy.size() - 1; i >= 0; i--) {
					if (copy.get(i).onTap(p, this)) {
						break;
					}
				}
				invalidate();
			}
			break;
		default:
			break;
		}
		return true;
	}
}
