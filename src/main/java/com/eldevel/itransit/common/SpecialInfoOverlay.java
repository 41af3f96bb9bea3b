/*
 * Draws a label bubble above one map point, with a bold title and an optional shorter snippet line
 * below it. Sizes come from the activity's shared paint, and positions go into the activity's
 * shared rectangles and point, which are overwritten on every draw. This works only because
 * overlays are drawn one after another on the same thread. The map draws it until the activity
 * removes it.
 */
package com.eldevel.itransit.common;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

class SpecialInfoOverlay extends Overlay {
	final ViewOnMapActivity activity;
	private GeoPoint point;
	private String title;
	private String snippet;

	private Drawable drawable;
	
	public SpecialInfoOverlay(final ViewOnMapActivity activity, GeoPoint point, String title, String snippet, Drawable markerDrawable){
		this.activity = activity;
		this.point = point;
		this.title = title;
		//Snippet is cut at 32 characters, at the last comma when there is one
		if (snippet != null && snippet.length()> 32){
			// For example, a 40-character snippet with its last comma inside the first 32 at index
			// 20 becomes its first 20 characters plus "...". With no comma it keeps all 32.
			String substring = snippet.substring(0, 32);
			int lastComma = substring.lastIndexOf(",");
			if (lastComma >= 0) {
				substring = substring.substring(0, lastComma);
			}
			this.snippet = substring+"...";
		}else{
			this.snippet = snippet;
		}
		this.drawable = markerDrawable;
	}
	

	/**
	 * Converts density-independent pixels to pixels and truncates, so 10dp at density 1.5 gives
	 * 15px.
	 */
	private int dipToPx(int dip){
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, activity.displayMetrics);
	}
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The bubble casts no shadow, so it draws only in the non-shadow pass.
		if (shadow) return; 

		Projection projection = mapView.getProjection();
		projection.toPixels(point, activity.screenPoint);
		activity.paint.setTextSize(dipToPx(14));
		activity.paint.getTextBounds(title, 0, title.length(), activity.textBounds);
		activity.labelRect.set(activity.textBounds);
		// Kept before the snippet measurement overwrites textBounds, because the title's baseline
		// offset needs the title height alone.
		int labelHeight = activity.textBounds.height();

		if (snippet != null && snippet.length() > 0) {
			activity.paint.setTextSize(dipToPx(10));
			activity.paint.getTextBounds(snippet, 0, snippet.length(), activity.textBounds);
			// Text bounds are relative to the baseline, so top is negative and lowering it grows
			// the label upward. The label is widened to the longer of the two lines.
			activity.labelRect.top -= dipToPx(6);
			activity.labelRect.top -= activity.textBounds.height();
			activity.labelRect.right = Math.max(activity.labelRect.right, activity.textBounds.right);
		}
		// Centres the bubble on the point with a 10dp margin. For example, a 100x30px label at
		// (200,300) with density 1 gives left 140, right 260, top 246 and bottom 290.
		activity.bubbleRect.left = activity.screenPoint.x - activity.labelRect.width()/2 - dipToPx(10);
		activity.bubbleRect.top = activity.screenPoint.y - activity.labelRect.height() - dipToPx(14) - dipToPx(10);
		activity.bubbleRect.right = activity.screenPoint.x + activity.labelRect.width()/2 + dipToPx(10);
		activity.bubbleRect.bottom = activity.screenPoint.y - dipToPx(10);
		// This tests only for null, so an empty snippet still raises the bubble 24dp even though
		// no snippet text is drawn.
		if (snippet != null) {
			activity.bubbleRect.top -= dipToPx(24);
			activity.bubbleRect.bottom -= dipToPx(24);
		}
		activity.bubbleDrawable.setBounds(activity.bubbleRect);
		activity.bubbleDrawable.draw(canvas);
		activity.paint.setTextSize(dipToPx(14));
		canvas.drawText(title, activity.bubbleRect.left + dipToPx(7), activity.bubbleRect.top + dipToPx(7) + labelHeight, activity.paint);
		if (snippet != null && snippet.length() > 0) {
			activity.paint.setTextSize(dipToPx(10));
			canvas.drawText(snippet, activity.bubbleRect.left + dipToPx(7), activity.bubbleRect.top + dipToPx(7) + activity.labelRect.height(), activity.paint);
		}
	}
}
