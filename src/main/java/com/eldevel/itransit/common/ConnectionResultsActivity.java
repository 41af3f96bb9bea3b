/*
 * Plans journeys between two parent stations and lists the results. onCreate reads the station
 * ids, arrival flag, interchange limit and time from the intent, and turns the ids into names for
 * the title through the provider's parent-station map. It passes the ids to
 * DataProvider.planJourney with a Handler that installs the list adapter when the answer arrives.
 * Tapping a result opens ConnectionDetailsActivity with that Journey and the two names, and a
 * StatusHandler stays registered with the provider from onCreate to onDestroy.
 */
package com.eldevel.itransit.common;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.eldevel.itransit.common.data.DataProvider;
import com.eldevel.itransit.common.data.Journey;
import com.eldevel.itransit.common.data.ParentStation;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ConnectionResultsActivity extends ListActivity {

    private String fromName;
    private String toName;
    private StatusHandler statusHandler;
    private DataProvider dataProvider;
    List<Journey> journeys;

    private void checkDataLoaded() {
        if (!DataProvider.isInitialized()) {
            Log.d("itransit", "testerovi data zmazane taham znovu");
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        checkDataLoaded();
        // checkDataLoaded may already have called finish, and returning here keeps the rest of
        // setup from reading the uninitialized provider.
        if (isFinishing()) return;
        Intent intent = getIntent();
        if (!intent.hasExtra("from")) {
            Toast.makeText(this, "No parameters", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Interned so that the "?" placeholder can be compared by reference
        String fromId = intent.getStringExtra("from").intern();
        String toId = intent.getStringExtra("to").intern();
        // Missing extras default to 0 for the type flag and 4 for the interchange count.
        int arrival = intent.getIntExtra("type", 0);
        int interchange = intent.getIntExtra("inter", 4);
        Date when = (Date) intent.getSerializableExtra("time");

        statusHandler = new StatusHandler(this);
        dataProvider = DataProvider.getInstance();
        // The status handler stays registered with the provider until onDestroy; onPause and
        // onResume only toggle its paused flag.
        dataProvider.addListener(statusHandler);

        Map<String, ParentStation> lookup = dataProvider.getParentStations();
        // The "?" id has no station entry, so it shows the R.string.e text; any other id must be a
        // key of the parent-station map.
        fromName = fromId == "?" ? getString(R.string.e) : lookup.get(fromId).name;
        toName = toId == "?" ? getString(R.string.e) : lookup.get(toId).name;
        setTitle(fromName + " > " + toName);

        ListView list = getListView();
        list.setDivider(getResources().getDrawable(R.drawable.f));
        list.setDividerHeight(1);

        // The map is keyed by the full id, but the planner gets the id without its first two
        // characters, so "ab123" is sent as "123"; "?" passes through unchanged.
        fromId = fromId == "?" ? fromId : fromId.substring(2);
        toId = toId == "?" ? toId : toId.substring(2);

        dataProvider.planJourney(fromId, toId, arrival, interchange, when, new Handler() {
            @Override
            public void dispatchMessage(Message msg) {
                // Code 13 carries the list of journeys; code 0 carries an error text that replaces
                // the list.
                if (msg.what == 13) {
                    journeys = (List<Journey>) msg.obj;
                    // No journeys, or a single journey made of only one part, is shown as the
                    // single R.string.l message instead of a result list.
                    if (journeys.size() == 0 || (journeys.size() == 1 && journeys.get(0).parts.size() == 1)) {
                        setListAdapter(new TextItemAdapter(
                                ConnectionResultsActivity.this,
                                getResources().getString(R.string.l)));
                    } else {
                        setListAdapter(new ConnectionResultsAdapter(
                                ConnectionResultsActivity.this, journeys));
                    }
                } else if (msg.what == 0) {
                    setListAdapter(new TextItemAdapter(
                            ConnectionResultsActivity.this,
                            (String) msg.obj));
                }
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // journeys stays null until a code 13 reply arrives, so clicks before then do nothing.
        if (journeys != null) {
            Intent i = new Intent(this, ConnectionDetailsActivity.class);
            i.putExtra("journey", journeys.get(position));
            i.putExtra("from", fromName);
            i.putExtra("to", toName);
            startActivity(i);
        }
    }

    @Override
    protected void onResume() {
        checkDataLoaded();
        super.onResume();
        statusHandler.setPaused(false);
    }

    @Override
    protected void onPause() {
        statusHandler.setPaused(true);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // dataProvider is null when onCreate returned early, so there is no listener to remove.
        if (dataProvider != null) dataProvider.removeListener(statusHandler);
        super.onDestroy();
    }
}
