/*
 * Checks the start path through Host. The first start loads the data into tmp.db and a later start
 * reuses it, while an emptied stops table forces a reload. A missing server ends in a
 * no-connection dialog, and new data on the server sends the user back through the splash. Once
 * the server is gone, a trip reply is served from the cache.
 */
package com.eldevel.itransit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.eldevel.itransit.common.data.DataProvider;
import com.eldevel.itransit.common.data.ParentStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** The start, the data reset and the response cache. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void theStartLoadsTheDataOnceAndOpensTheMainScreen() throws Exception {
		StandInServer server = Host.server();
		Host.device(45.1, 15.2);
		Activity main = Host.start();
		assertTrue(main instanceof ITransitActivity);
		assertEquals(server.stopCount(), DataProvider.getInstance().getStops().size());
		assertEquals(server.routeCount(), DataProvider.getInstance().getRoutes().size());

		File database = new File(main.getFilesDir(), "tmp.db");
		// The file's time is set to 1000 ms; a second start that leaves it unchanged has not
		// rewritten the database.
		assertTrue(database.setLastModified(1000));
		assertTrue(Host.start() instanceof ITransitActivity);
		assertEquals(1000, database.lastModified());

		SQLiteDatabase emptied = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		emptied.delete("stops", null, null);
		emptied.close();
		// Clearing the provider's instance acts as a new process, so the splash must read the
		// emptied file again and refill it from the server.
		ReflectionHelpers.setStaticField(DataProvider.class, "instance", null);
		Host.show(Robolectric.buildActivity(SplashActivity.class).setup().get());
		assertEquals(server.stopCount(), DataProvider.getInstance().getStops().size());
	}

	@Test
	public void withoutServerTheStartShowsNoConnection() throws Exception {
		Host.stopServer();
		Host.device(45.1, 15.2);
		Host.start();
		// With no server the start never reaches the main screen; the latest dialog carries the
		// no-connection message.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nocon),
				shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void newDataOnTheServerSendTheUserThroughTheSplashAgain() throws Exception {
		StandInServer server = Host.server();
		String data = server.data();
		Host.device(45.1, 15.2);
		Activity main = Host.start();
		try {
			// Renames one station on the server; the finally block restores the original data for
			// later tests that share the server.
			server.load(data.replace("\"Harbour\"", "\"Old Harbour\""));
			shadowOf(Host.tab(main, 0)).clickMenuItem(R.id.N);
			// The work started by menu item N ends asynchronously, so the looper is idled every 10
			// ms, for up to about 10 seconds, until an activity start is queued.
			for (int i = 0; i < 1000 && shadowOf(RuntimeEnvironment.getApplication())
					.peekNextStartedActivity() == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertTrue(main.isFinishing());
			assertTrue(Host.follow(main) instanceof ITransitActivity);
			List<String> names = new ArrayList<String>();
			for (ParentStation station : DataProvider.getInstance().getParentStations().values()) {
				names.add(station.name);
			}
			assertTrue(names.contains("Old Harbour"));
			assertFalse(names.contains("Harbour"));
		} finally {
			server.load(data);
		}
	}

	@Test
	public void aTripAskedForAgainComesFromTheCache() throws Exception {
		Host.server();
		Host.device(45.1, 15.2);
		Host.start();
		// a reply read only in part, as when its download breaks off, is not kept
		InputStream part = ReflectionHelpers.callInstanceMethod(DataProvider.getInstance(), "openApiStream",
				ClassParameter.from(String.class, "getTrip"), ClassParameter.from(String[].class, new String[] { "1_0_360" }));
		part.read();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TripActivity.class)
				.putExtra("trip", "1_0_360").putExtra("start", "s_00002").putExtra("route", "1");
		List<String> trip = Host.texts(Host.show(
				Robolectric.buildActivity(TripActivity.class, intent).setup().get()));
		// More than five rows shows that the trip loaded; if not, the failure message lists the
		// rows.
		assertTrue(trip.toString(), trip.size() > 5);
		// With the server stopped, the second screen must show the same rows, so the reply came
		// from the cache and not from the network.
		Host.stopServer();
		assertEquals(trip, Host.texts(Host.show(
				Robolectric.buildActivity(TripActivity.class, intent).setup().get())));
	}
}
