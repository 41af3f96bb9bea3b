/*
 * Checks the map tab through Host. openMap starts the app with a GPS fix, opens tab 3 and draws
 * the map once offscreen so that the station overlay fills. The tests then send touches to the
 * MapView, read each open bubble's fields by reflection, and click menu items through the
 * activity's shadow. The last test calls sampleItems directly, with no screen.
 */
package com.eldevel.itransit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.eldevel.itransit.common.data.DataProvider;
import com.eldevel.itransit.common.data.Stop;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The map tab: stations near the device, their bubbles and the menu. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	private static final double LATITUDE = 45.101;
	private static final double LONGITUDE = 15.202;

	private static ViewOnMapActivity openMap() throws Exception {
		ViewOnMapActivity map = (ViewOnMapActivity) Host.openTab(3, LATITUDE, LONGITUDE);
		// The view draws as the screen shows it; the stations near the centre are then taken.
		map.mapView.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
		// Finishes the work the draw queued before any overlay is read.
		Host.settle();
		return map;
	}

	/** A finger on the map, dy pixels below the point. */
	private static void tap(ViewOnMapActivity map, GeoPoint point, int dy) {
		// The point's screen position at the present centre and zoom.
		Point pixel = map.mapView.getProjection().toPixels(point, null);
		long time = SystemClock.uptimeMillis();
		// A down and an up at one time and place make a tap; a negative dy puts the finger above
		// the point, since screen y grows downward.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			map.mapView.dispatchTouchEvent(
					MotionEvent.obtain(time, time, action, pixel.x, pixel.y + dy, 0));
		}
	}

	private static GeoPoint at(String stopId) {
		return DataProvider.toGeoPoint(DataProvider.getInstance().getStops().get(stopId).location);
	}

	/**
	 * Bubbles are the SpecialInfoOverlay entries, read as "title, snippet"; an empty list means
	 * none is open.
	 */
	private static List<String> bubbles(ViewOnMapActivity map) {
		List<String> bubbles = new ArrayList<String>();
		for (Overlay overlay : map.mapView.getOverlays()) {
			if (overlay instanceof SpecialInfoOverlay) {
				bubbles.add(ReflectionHelpers.getField(overlay, "title") + ", "
						+ ReflectionHelpers.getField(overlay, "snippet"));
			}
		}
		return bubbles;
	}

	@Test
	public void theStationsNearTheDeviceShowTheirBubbleOnATap() throws Exception {
		ViewOnMapActivity map = openMap();
		GeoPoint centre = map.mapView.getMapCenter();
		assertEquals(DataProvider.toGeoPoint(DataProvider.getCurrentLocation()).getLatitudeE6(),
				centre.getLatitudeE6());
		assertEquals(17, map.mapView.getZoomLevel());
		// Counts the stops within one span of the centre on each axis, a box twice the visible
		// width and height.
		int near = 0;
		for (Stop stop : DataProvider.getInstance().getStops().values()) {
			GeoPoint point = DataProvider.toGeoPoint(stop.location);
			if (Math.abs(point.getLatitudeE6() - centre.getLatitudeE6()) < map.mapView.getLatitudeSpan()
					&& Math.abs(point.getLongitudeE6() - centre.getLongitudeE6()) < map.mapView
							.getLongitudeSpan()) {
				near++;
			}
		}
		// A count above 2 but below all stops proves the overlay is filtered by place; overlay 1
		// must hold exactly that many.
		assertTrue(near > 2 && near < DataProvider.getInstance().getStops().size());
		assertEquals(near, ((StationOverlay) map.mapView.getOverlays().get(1)).size());

		tap(map, at("s_00002"), -5);
		assertEquals(Arrays.asList("Market Square, Platform A"), bubbles(map));
		// The second tap leaves a single bubble, so a tap replaces the open bubble rather than
		// adding one.
		tap(map, at("s_00003"), -5);
		assertEquals(Arrays.asList("Market Square, Platform B"), bubbles(map));
	}

	@Test
	public void aTapOnTheDeviceShowsWhereItIsAndATapElsewhereClosesTheBubble() throws Exception {
		ViewOnMapActivity map = openMap();
		// Overlay 0 is the device's marker; its bubble has only a title, and a tap 60 pixels below
		// closes it.
		GeoPoint me = ((MyLocationOverlay) map.mapView.getOverlays().get(0)).getMyLocation();
		tap(map, me, 0);
		assertEquals(Arrays.asList(map.getString(R.string.f) + ", null"), bubbles(map));
		tap(map, me, 60);
		assertEquals(Collections.emptyList(), bubbles(map));
	}

	@Test
	public void theMenuSwitchesModesAndReturnsToTheDevice() throws Exception {
		ViewOnMapActivity map = openMap();
		shadowOf(map).clickMenuItem(R.id.O);
		assertTrue(map.mapView.isSatellite());
		shadowOf(map).clickMenuItem(R.id.L);
		assertFalse(map.mapView.isSatellite());
		GeoPoint me = ((MyLocationOverlay) map.mapView.getOverlays().get(0)).getMyLocation();
		// Moves away first, so that M has a move to undo; it must recentre on the device's exact
		// point.
		map.mapView.getController().animateTo(at("s_00012"));
		shadowOf(map).clickMenuItem(R.id.M);
		assertEquals(me, map.mapView.getMapCenter());
	}

	@Test
	public void samplingKeepsTheCountOfItemsInTheirOrder() {
		// Each count runs on a fresh copy of 150 distinct items; strictly rising indices prove
		// that the sample keeps their order and repeats nothing.
		List<OverlayItem> all = new ArrayList<OverlayItem>();
		for (int i = 0; i < 150; i++) {
			all.add(new OverlayItem(new GeoPoint(i, i), "stop " + i, ""));
		}
		for (int count : new int[] { 100, 40, 120 }) {
			List<OverlayItem> items = new ArrayList<OverlayItem>(all);
			ViewOnMapActivity.sampleItems(items, count);
			assertEquals(count, items.size());
			int previous = -1;
			for (OverlayItem item : items) {
				assertTrue(all.indexOf(item) > previous);
				previous = all.indexOf(item);
			}
		}
	}
}
