// Stand-in for the map library: an overlay drawing a marker per item
// and hitting items by their marker bounds.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import java.util.ArrayList;
import java.util.List;

/** Items are taken from createItem when populate runs. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Puts the drawable's bottom centre at 0,0. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Takes the current items. */
	protected final void populate() {
		items.clear();
		int n = size();
		for (int i = 0; i < n; i++) {
			items.add(createItem(i));
		}
	}

	private Drawable markerOf(Item item) {
		return item.getMarker() != null ? item.getMarker() : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Point px = new Point();
		for (Item item : items) {
			Drawable marker = markerOf(item);
			if (marker == null) {
				continue;
			}
			mapView.getProjection().toPixels(item.getPoint(), px);
			canvas.save();
			canvas.translate(px.x, px.y);
			marker.draw(canvas);
			canvas.restore();
		}
	}

	/** Hits the topmost item whose placed marker holds the tap. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection proj = mapView.getProjection();
		Point tap = proj.toPixels(p, null);
		Point px = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			Drawable marker = markerOf(items.get(i));
			if (marker == null) {
				continue;
			}
			proj.toPixels(items.get(i).getPoint(), px);
			if (marker.getBounds().contains(tap.x - px.x, tap.y - px.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	/** Called with the index of a tapped item. */
	protected boolean onTap(int index) {
		return false;
	}
}
