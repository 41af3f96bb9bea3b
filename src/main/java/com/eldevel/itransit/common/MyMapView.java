/*
 * Map view whose touch handling swallows any exception thrown by the base map view, and reports
 * that touch as unhandled instead.
 */
package com.eldevel.itransit.common;

import android.content.Context;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

class MyMapView extends MapView {


	public MyMapView(Context context, String apiKey) {
		super(context, apiKey);
	}


	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean flag = false;
		try{
			flag = super.onTouchEvent(ev);
		} catch(Exception e){
			//absorbed, It is not a fatal error.
		}
		return flag;
	}
}
