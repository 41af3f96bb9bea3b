/*
 * Worker that first makes sure stop and route data are loaded, then fetches departures near the
 * current location and sends the stop list to the handler with what 10. A failed initialize, a
 * missing location fix, or any exception is instead reported through notifyError with a localised
 * message.
 */
package com.eldevel.itransit.common.data;

import android.os.Handler;

import com.eldevel.itransit.common.R;

import java.util.List;

class DeparturesThread extends Thread {
	final DataProvider provider;
	private final Handler handler;
	
	DeparturesThread(DataProvider provider, Handler handler) {
		this.provider = provider;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		this.setName("departures");
		provider.notifyLoading(provider.loadingMessage);
		try {
			if (!provider.initialize(null)) {
				provider.notifyError(handler, provider.getString(R.string.load_failed), null);
			} else {
				if (DataProvider.getCurrentLocation() == null) {
					provider.notifyError(handler, provider.getString(R.string.no_location), null);
				} else {
					List departures = provider.fetchDepartures();
					provider.notifyResult(handler, 10, departures);
				}
			}
		} catch (Exception e) {
			provider.notifyError(handler, provider.getString(R.string.load_failed), e);
		}
	}
}
