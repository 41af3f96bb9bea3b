/*
 * Fetches one trip by id through getTrip, parses it with Trip.parse using the provider's stops,
 * and sends it to the handler with what 16; on any failure the handler gets a fixed English error
 * message instead.
 */
package com.eldevel.itransit.common.data;

import android.os.Handler;

import com.google.gson.stream.JsonReader;

import java.io.StringReader;

class TripThread extends Thread {
	final DataProvider provider;
	private final String tripId;
	private final Handler handler;
	
	TripThread(DataProvider provider, String tripId, Handler handler) {
		this.provider = provider;
		this.tripId = tripId;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		provider.notifyLoading(provider.loadingMessage);
		try {
			DataProvider.Reporter reporter = provider.new Reporter(
					"getTrip");
			String data = DataProvider.readStream(provider.openApiStream(
					"getTrip", tripId));
			reporter.report("loaded");
			Trip trip = Trip.parse(new JsonReader(
					new StringReader(data)), provider.stops);
			reporter.report("converted");

			provider.notifyResult(handler, 16, trip);
		} catch (Exception e) {
			provider.notifyError(handler, "Failed to get trips", e);
		}
	}
}
