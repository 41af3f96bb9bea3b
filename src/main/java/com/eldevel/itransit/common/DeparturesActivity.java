/*
 * Runs the main departures screen. onCreate asks DataProvider to load departures, and
 * DepartureHandler turns the reply into a MultiAdapter holding one DepartureAdapter per stop, or a
 * single text row for an empty list or an error. While the activity is resumed the handler ticks
 * every 5 seconds, recomputing stop distances and resetting each section's time snapshot. In
 * profiling mode each tick may also start a background reverse-geocode of the current location,
 * whose result comes back as another message for the status line. The options menu reloads, clears
 * the cache or opens the about dialog.
 */
package com.eldevel.itransit.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevel.itransit.common.data.DataProvider;
import com.eldevel.itransit.common.data.Stop;

import java.io.IOException;
import java.util.List;

/**
 * The main activity: It shows the list of departures.
 */
public class DeparturesActivity extends ListActivity {

    /**
     * Replaced with a new MultiAdapter on every load reply.
     */
    MultiAdapter adapter;
    DataProvider dataProvider;
    DepartureHandler handler;
    /**
     * Null before the first reply and after an error, which makes refreshAdapters a no-op.
     */
    List<Stop> stops;
    TextView statusText;
    Geocoder geocoder;
    /**
     * Location seen on the previous profiling tick, used for the 20 metre movement test.
     */
    Location lastLocation;
    // Set while an address lookup is running
    volatile boolean lookingUp = false;


    /**
     * Recomputes distances, gives every DepartureAdapter a new time snapshot so old stamps are
     * pruned, then redraws.
     */
    final void refreshAdapters() {
        if (stops != null) {
            DataProvider.computeDistances(stops);
            for (android.widget.ListAdapter part : adapter.getAdapters()) {
                if (part instanceof DepartureAdapter) {
                    ((DepartureAdapter) part).resetRows();
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Loads the data when the activity is created.
     *
     * @param state the information from onSaveInstanceState method or null
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        DataProvider.log("Departures onCreate");

        setContentView(R.layout.e);
        handler = new DepartureHandler(this);
        dataProvider = DataProvider.getInstance();
        // The reply reaches handler as message 10 with the stops or 0 with an error.
        dataProvider.loadDepartures(handler);
        statusText = (TextView) findViewById(R.id.b);
        // The status line, where address lookups are shown, is only visible in profiling mode.
        if (DataProvider.profiling) {
            statusText.setVisibility(View.VISIBLE);
        }
        geocoder = new Geocoder(this);

        ListView list = getListView();
        list.setDivider(getResources().getDrawable(R.drawable.f));
        list.setDividerHeight(1);
        list.setSelector(R.drawable.g);
    }

    @Override
    protected void onPause() {
        DataProvider.log("Departures onPause");
        // Drops the pending tick so nothing refreshes while the screen is hidden.
        handler.pauseRefresh();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DataProvider.log("Departures onResume");
        // Refreshes at once, then restarts the 5 second ticks if they were stopped.
        refreshAdapters();
        handler.scheduleRefresh();
    }

    /*
     * Creates the menu items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.a, menu);
        return true;
    }

    /*
     * Handle menu actions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.N) {
            // Reload sends a new request to the same handler.
            dataProvider.loadDepartures(handler);
        } else if (item.getItemId() == R.id.K) {
            // Clearing the cache is followed by ITransitActivity.onDataReset.
            dataProvider.clearCache();
            ITransitActivity.onDataReset();
        } else if (item.getItemId() == R.id.J) {
            showDialog(0);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    /**
     * Handles the responses from the data provider.
     */
    static class DepartureHandler extends Handler {

        /**
         * Each handler serves the one activity that created it.
         */
        final DeparturesActivity activity;

        private DepartureHandler(DeparturesActivity l) {
            activity = l;
        }

        // True while no refresh is scheduled
        private boolean paused = true;

        /**
         * Cancel any pending refresh requests.
         */
        public final void pauseRefresh() {
            paused = true;
            // 4660 is the tick message; removing it ends the self-rescheduling chain.
            removeMessages(4660);
        }

        /**
         * Attempt to schedule the state refresh. If already scheduled, don't do anything
         */
        public final void scheduleRefresh() {
            // Since paused becomes false once a tick is posted, calling this twice still leaves
            // only one pending tick.
            if (paused) {
                sendMessageDelayed(obtainMessage(4660), 5000);
                paused = false;
            }
        }

        /**
         * Receives departure lists and errors, periodic refresh requests
         * and the results of address lookups.
         *
         * @param message the message received
         */
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Periodic refresh
                case 4660:
                    if (!paused) {
                        activity.refreshAdapters();
                        if (DataProvider.profiling) {
                            final Location location = DataProvider.getCurrentLocation();
                            // A lookup starts only when none is running, a location is known, and
                            // either there is no previous location or this one lies more than 20
                            // metres from it.
                            if (!activity.lookingUp &&
                                    location != null &&
                                    (activity.lastLocation == null ||
                                            activity.lastLocation.distanceTo(location) > 20)) {

                                activity.statusText.setText(R.string.b);
                                // Geocoder.getFromLocation blocks on I/O, so it runs off the
                                // handler's thread.
                                new Thread() {
                                    @Override
                                    public void run() {
                                        String name = null;
                                        activity.lookingUp = true;
                                        try {
                                            List<Address> addresses = activity.geocoder.getFromLocation(
                                                    location.getLatitude(), location.getLongitude(), 1);
                                            if (addresses != null && addresses.size() > 0) {
                                                Address address = addresses.get(0);
                                                if (address.getMaxAddressLineIndex() >= 0) {
                                                    name = address.getAddressLine(0);
                                                }
                                            }
                                        } catch (IOException e) {
                                            // On I/O failure the raw coordinates are shown instead
                                            // of an address.
                                            name = String.format("GPS: %g, %g",
                                                    location.getLatitude(), location.getLongitude());
                                        }

                                        // No result, or an address without lines, falls back to
                                        // the R.string.c text.
                                        if (name == null) {
                                            name = activity.dataProvider.getString(R.string.c);
                                        }
                                        // The name returns to the handler as message 17185, so the
                                        // TextView is set on the handler's thread.
                                        Message.obtain(activity.handler, 17185, name).sendToTarget();
                                        activity.lookingUp = false;
                                    }
                                }.start();
                            }
                            // Updated on every profiling tick, so movement is measured from the
                            // previous tick, not from the last looked-up place.
                            activity.lastLocation = location;
                        }
                        // Each tick posts the next one, 5 seconds later.
                        sendMessageDelayed(obtainMessage(4660), 5000);
                    }
                    break;
                // Address lookup finished
                case 17185:
                    activity.statusText.setText((String) message.obj);
                    break;
                case 10:
                    // Starts the ticks if paused; a repeat load does not add a second chain.
                    scheduleRefresh();
                    List<Stop> stopList = (List<Stop>) message.obj;
                    activity.stops = stopList;
                    activity.adapter = new MultiAdapter();
                    if (stopList != null && stopList.size() > 0) {
                        // Each stop becomes its own section with a header and its departures.
                        for (Stop stop : stopList) {
                            DepartureAdapter departureAdapter = new DepartureAdapter(
                                    activity.dataProvider, activity, stop);
                            activity.adapter.addAdapter(departureAdapter);
                        }
                    } else {
                        // An empty list shows the R.string.m text; a null list gives the text row
                        // a null message.
                        String msg = stopList != null
                                ? activity.dataProvider.getString(R.string.m)
                                : null;
                        activity.adapter.addAdapter(new TextItemAdapter(activity, msg));
                    }
                    // The new adapter is installed through a post on the list view instead of
                    // directly.
                    activity.getListView().post(new Runnable() {
                        public void run() {
                            activity.setListAdapter(activity.adapter);
                        }
                    });
                    break;

                case 0:
                    // Clearing stops keeps later ticks from touching the text-only adapter.
                    activity.stops = null;
                    activity.adapter = new MultiAdapter();
                    String msg = message.obj.toString();
                    activity.adapter.addAdapter(new TextItemAdapter(activity, msg));
                    activity.getListView().post(new Runnable() {
                        @Override
                        public void run() {
                            activity.setListAdapter(activity.adapter);
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Only id 0 builds a dialog, the about text parsed from HTML, with LinkMovementMethod making
     * its links tappable; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = null;
                break;

            case 0:
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.a,
                        (ViewGroup) findViewById(R.id.x));
                TextView aboutText = (TextView) layout.findViewById(R.id.a);
                aboutText.setText(Html.fromHtml(getString(R.string.a)));
                aboutText.setMovementMethod(LinkMovementMethod.getInstance());
                dialog = new AlertDialog.Builder(this)
                        .setView(layout)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // OK simply cancels the dialog.
                                dialog.cancel();
                            }
                        })
                        .create();
                break;
        }

        return dialog;
    }
}
