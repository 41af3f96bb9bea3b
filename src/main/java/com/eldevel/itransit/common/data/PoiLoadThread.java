/*
 * Builds the points-of-interest list off the UI thread, then sends it to the handler with what 12,
 * even if building failed.
 */
package com.eldevel.itransit.common.data;

import android.os.Handler;

class PoiLoadThread extends Thread {
	final DataProvider provider;
	private final Handler handler;
	
	PoiLoadThread(DataProvider provider, Handler handler) {
		this.provider = provider;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		provider.populatePointsOfInterest();
		provider.notifyResult(handler, 12, provider.pointsOfInterest);
	}
}
