/*
 * Requests the schedule for one stop, route and direction on a given day. The path is parent id,
 * stop id, route id, direction and formatted date, and the reply is parsed by Schedule.parse
 * against the provider's stops and routes. The result goes to the handler with what 15, and
 * failures send a fixed English error message.
 */
package com.eldevel.itransit.common.data;

import android.os.Handler;

import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.Calendar;

class ScheduleThread extends Thread {
	final DataProvider provider;
	private final int direction;
	private final Stop stop;
	private final Route route;
	private final Calendar calendar;
	private final Handler handler;
	
	ScheduleThread(DataProvider provider, int direction, Stop stop,
			Route route, Calendar calendar, Handler handler) {
		this.provider = provider;
		this.direction = direction;
		this.stop = stop;
		this.route = route;
		this.calendar = calendar;
		this.handler = handler;
	}
	
	@Override
	public void run() {
		provider.notifyLoading(provider.loadingMessage);

		try {
			DataProvider.Reporter reporter = provider.new Reporter(
					"getSchedule");
			String data = DataProvider.readStream(provider
					.openApiStream("getSchedulesForStopAndRoute",
							stop.parentId, stop.id, route.id,
							Integer.toString(direction),
							DataFormatter.formatDate(calendar.getTime())));
			reporter.report("loaded");
			Schedule sched = Schedule.parse(new JsonReader(
					new StringReader(data)), provider.stops, provider.routes);
			reporter.report("converted");
			provider.notifyResult(handler, 15, sched);
		} catch (Exception e) {
			provider.notifyError(handler, "Failed to retrieve schedule", e);
		}
	}
}
