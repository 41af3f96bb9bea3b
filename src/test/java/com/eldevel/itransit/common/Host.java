package com.eldevel.itransit.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ListActivity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldevel.itransit.common.data.DataProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The host's part, as a device and its system do it: the stand-in server, the device's id and
 * location, the looper and the background work, and starting each activity the app asks for.
 */
final class Host {
	private static StandInServer server;
	/** Where the start command prints each screen reached; null in the tests. */
	static java.io.PrintStream screens;

	private Host() {
	}

	/** The stand-in back end, started when it is not running. */
	static synchronized StandInServer server() throws Exception {
		if (server == null) {
			server = StandInServer.start();
		}
		return server;
	}

	static synchronized void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** A device with an ANDROID_ID and its GPS on, without a fix yet. */
	static LocationManager device() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "5e1f0a9c33d2b871");
		LocationManager manager = RuntimeEnvironment.getApplication()
				.getSystemService(LocationManager.class);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return manager;
	}

	/** A device with a GPS fix at this place. */
	static void device(double latitude, double longitude) {
		LocationManager manager = device();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf(manager).simulateLocation(location);
	}

	/** Runs the main looper and waits for the app's background work until nothing is left. */
	static void settle() throws InterruptedException {
		boolean busy = true;
		while (busy) {
			busy = false;
			CountDownLatch tasksDone = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
			tasksDone.await(60, TimeUnit.SECONDS);
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getName().startsWith("com.eldevel.") && thread.isAlive()) {
					thread.join(60000);
					busy = true;
				}
			}
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).idle();
				busy = true;
			}
		}
	}

	/** Starts each activity the app asks for, as the system would; returns the last one. */
	static Activity follow(Activity activity) throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null) {
			activity = show(Robolectric.buildActivity(Class.forName(intent.getComponent()
					.getClassName()).asSubclass(Activity.class), intent).setup().get());
		}
		return activity;
	}

	/** Lets a new screen do its work; prints it for the start command. */
	static Activity show(Activity activity) throws Exception {
		settle();
		print(activity);
		return activity;
	}

	/** The app started as a new process: from the launcher's SplashActivity, on and on. */
	static Activity start() throws Exception {
		ReflectionHelpers.setStaticField(DataProvider.class, "instance", null);
		return follow(show(Robolectric.buildActivity(SplashActivity.class).setup().get()));
	}

	private static void print(Activity activity) {
		if (screens != null) {
			screens.println("== " + activity.getClass().getSimpleName());
			for (String text : texts(activity)) {
				screens.println("   " + text);
			}
		}
	}


	/** A new start of the app on a device at this place, then the main screen's tab. */
	static Activity openTab(int index, double latitude, double longitude) throws Exception {
		server();
		device(latitude, longitude);
		return tab(start(), index);
	}

	/** How many status handlers of screens the data provider holds. */
	static int listeners() {
		return ReflectionHelpers.<List<?>>getField(DataProvider.getInstance(), "listeners").size();
	}

	/** The tab's activity, the main screen showing it. */
	static Activity tab(Activity main, int index) throws Exception {
		((ITransitActivity) main).getTabHost().setCurrentTab(index);
		settle();
		return ((ActivityGroup) main).getCurrentActivity();
	}

	/** A tap on the list's row of this item (as text); returns the screen it opens, if any. */
	static Activity tap(ListActivity screen, String item) throws Exception {
		ListView list = screen.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (String.valueOf(list.getItemAtPosition(i)).equals(item)) {
				return tap(screen, i);
			}
		}
		throw new AssertionError("No row " + item + " in " + texts(screen));
	}

	static Activity tap(ListActivity screen, int position) throws Exception {
		ListView list = screen.getListView();
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		settle();
		return follow(screen);
	}

	/** What a screen shows: its title, its texts, then a line per list row. */
	static List<String> texts(Activity activity) {
		if (activity instanceof ActivityGroup
				&& ((ActivityGroup) activity).getCurrentActivity() != null) {
			activity = ((ActivityGroup) activity).getCurrentActivity();
		}
		List<String> texts = new ArrayList<String>();
		texts.add(String.valueOf(activity.getTitle()));
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof AdapterView) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				List<String> row = new ArrayList<String>();
				collect(adapter.getView(i, null, (ViewGroup) view), row);
				texts.add(String.join("  ", row));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		} else if (view instanceof ProgressBar) {
			ProgressBar bar = (ProgressBar) view;
			texts.add("progress " + bar.getProgress() + "/" + bar.getMax());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
	}
}
