package com.eldevel.itransit.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.eldevel.itransit.common.data.LineType;
import com.eldevel.itransit.common.data.POIType;

/**
 * The line icons and map markers, loaded once at the start.
 */
public final class ImageProvider {
	/** By LineType ordinal. */
	private static final int[] LINE_ICONS = { R.drawable.line_tram,
			R.drawable.line_trolleybus, R.drawable.line_bus, R.drawable.line_walk };

	private static Bitmap[] icons;
	private static Drawable stopMarker;

	private ImageProvider() {
	}

	public static void loadImages(Context context) {
		Resources resources = context.getResources();
		Bitmap[] loaded = new Bitmap[LINE_ICONS.length];
		for (int i = 0; i < LINE_ICONS.length; i++) {
			loaded[i] = BitmapFactory.decodeResource(resources, LINE_ICONS[i]);
		}
		icons = loaded;
		Drawable marker = resources.getDrawable(R.drawable.k);
		int width = marker.getIntrinsicWidth();
		// The bottom centre of the marker stands on the point.
		marker.setBounds(-width / 2, -marker.getIntrinsicHeight(), width - width / 2, 0);
		stopMarker = marker;
	}

	/** The small icon of a kind of line, shown beside a departure or a journey part. */
	public static Bitmap getIcon(LineType type) {
		return icons[type.ordinal()];
	}

	/** The icon of a kind of line in the route list. */
	public static Bitmap getLineIcon(LineType type) {
		return getIcon(type);
	}

	/** The map marker of a kind of point, with its bounds set. */
	public static Drawable getMarker(POIType type) {
		return stopMarker;
	}
}
