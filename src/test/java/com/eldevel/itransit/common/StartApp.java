package com.eldevel.itransit.common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the stand-in server and launches the app on a device at
 * -Dlat and -Dlon (by default in the made-up city's centre), printing each screen reached.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.server();
		Host.device(Double.parseDouble(System.getProperty("lat", "45.1")),
				Double.parseDouble(System.getProperty("lon", "15.2")));
		Host.screens = System.out;
		Host.start();
	}
}
