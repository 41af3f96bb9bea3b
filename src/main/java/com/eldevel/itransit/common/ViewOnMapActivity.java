/*
 * Hosts the map screen. onCreate builds the view, a shared bold white paint, a bubble drawable and
 * the my-location overlay. It then sets zoom 17 and centres on a location passed with the intent,
 * or else on the current position. Stations load asynchronously, and a handler turns them into a
 * StationOverlay. The overlay classes draw their bubbles through this activity's shared paint,
 * rectangles and point, and call removeInfoOverlay before they add a bubble. Location and compass
 * updates run only between onResume and onPause. The menu recentres on the last fix or switches
 * between map and satellite imagery.
 */
package com.eldevel.itransit.common;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.eldevel.itransit.common.data.DataProvider;
import com.eldevel.itransit.common.data.PointOfInterest;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ViewOnMapActivity extends MapActivity {
	MyMapView mapView;
	DisplayMetrics displayMetrics;
	Paint paint;
	NinePatchDrawable bubbleDrawable;

	private SpecialMyLocation myLocationOverlay;
	private MapController mapController;

	private DataProvider dataProvider;

	private static String mapApiKey = "YOUR_MAPS_API_KEY";
	/**
	 * Scratch geometry that SpecialInfoOverlay overwrites on each draw, reused instead of
	 * allocated every frame.
	 */
	Rect bubbleRect = new Rect();
	Rect textBounds = new Rect();
	Rect labelRect = new Rect();
	Point screenPoint = new Point();
	
	//Selection sampling with a fixed seed: keeps count items of the list in their order.
	public static void sampleItems(List<OverlayItem> items, int count) {
		// The fixed seed makes the same list always reduce to the same subset, so markers stay put
		// between refilters.
		Random r = new Random(0);
		OverlayItem[] output = new OverlayItem[count];
		int selectFrom = items.size();
		int inputIndex = 0;
		int index = 0;
		while (count > 0) {
			int nextInt = r.nextInt(selectFrom);
			// Each item is taken with a chance equal to the places still to fill divided by the
			// items still left. For example, with 150 items and 100 places the first is taken if
			// nextInt(150) < 100. This fills every place exactly by the last item, provided count
			// does not exceed the list size.
			if (nextInt < count){
				output[index] = items.get(inputIndex);
				count--;
				index++;
			} 
			selectFrom--;
			inputIndex++;
		}
		// Replaces the contents in place, so the caller's own list is the one that shrinks.
		items.clear();
		for (OverlayItem anOutput : output) {
			items.add(anOutput);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		DataProvider.log("Map onCreate");
		dataProvider = DataProvider.getInstance();

		displayMetrics = getResources().getDisplayMetrics();
		mapView = new MyMapView(this, mapApiKey);
		setContentView(mapView);

		bubbleDrawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.m);
		paint = new Paint();
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		paint.setColor(Color.WHITE);
		paint.setAntiAlias(true);

		mapView.setBuiltInZoomControls(true);

		mapView.setClickable(true);
		mapView.setEnabled(true);

		myLocationOverlay = new SpecialMyLocation(this, this, mapView);
		mapView.getOverlays().add(myLocationOverlay);
		mapController = mapView.getController();

		mapController.setZoom(17);

		Intent intent = getIntent();
		//Extra for location to go To.
		if (intent.hasExtra("GoToLocation")){
			final Location oneLocation = intent.getParcelableExtra("GoToLocation");	
			mapController.animateTo(DataProvider.toGeoPoint(oneLocation));
		}
		else
			mapController.animateTo(DataProvider.getCurrentGeoPoint());	   

		//Add stations
		dataProvider.loadPointsOfInterest(new Handler() {
			@Override
			public void handleMessage(Message message) {
				switch (message.what) {
				case 12: {
					final List<PointOfInterest> pois = (List<PointOfInterest>) message.obj;
					final Drawable markerImage = getResources().getDrawable(R.drawable.k);
					StationOverlay stationOverlay = new StationOverlay(ViewOnMapActivity.this, markerImage);
					for (PointOfInterest poi : pois) {
						final GeoPoint newPoi = DataProvider.toGeoPoint(poi.location);
						// A missing description becomes an empty string. The bubble then sees a
						// non-null snippet, which raises it 24dp, but draws no snippet text.
						OverlayItem overlayItem = new OverlayItem(newPoi, poi.name, poi.description==null?"": poi.description);
						// A marker for each type replaces the default marker given to the overlay.
						Drawable drawable = ImageProvider.getMarker(poi.type);
						overlayItem.setMarker(drawable);
						stationOverlay.addItem(overlayItem);
					}
					mapView.getOverlays().add(stationOverlay);
					// Triggers a redraw. The overlay's draw then runs its first filtering pass and
					// fills its visible markers.
					mapView.postInvalidate();
					break;
				} 
				default:
				}
			}
		});

	}

	//---------------------------------------------------------------------------
	//Removes the first info bubble overlay from the map.
	final void removeInfoOverlay(){
		// Stopping at the first match is enough because every place in these files that adds a
		// bubble calls this method first, so at most one is present.
		for (Iterator<Overlay> iterator = mapView.getOverlays().iterator(); iterator.hasNext(); ){
			Overlay overlay = iterator.next();
			if (overlay instanceof SpecialInfoOverlay){
				iterator.remove();
				return;
			}
		}
	}

	//---------------------------------------------------------------------------
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onPause() {
		DataProvider.log("Map onPause");
		// Stops location and compass updates while the screen is hidden. onResume starts them
		// again.
		myLocationOverlay.disableCompass();
		myLocationOverlay.disableMyLocation();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		DataProvider.log("Map onResume");
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.enableCompass(); 
	}



	//-------------------------------------------------------------------------
	//Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.b, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = true;
		if (item.getItemId() == R.id.M) {
			GeoPoint myLocation = myLocationOverlay.getMyLocation();
			// No fix may exist yet. In that case the item does nothing but still counts as
			// handled.
			if (myLocation != null) {
				mapController.animateTo(myLocation);
			}
		} else if (item.getItemId() == R.id.L) {
			mapView.setSatellite(false);
		} else if (item.getItemId() == R.id.O) {
			mapView.setSatellite(true);
		} else {
			selected = false;
		}
		return selected;
	}

}
