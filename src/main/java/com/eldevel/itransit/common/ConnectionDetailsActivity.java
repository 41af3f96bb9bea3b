/*
 * Shows one journey as a list backed by ConnectionDetailsAdapter, with the Journey and the from
 * and to names all read from the launching intent and the names joined into the title as "from >
 * to". On create and on every resume it checks that DataProvider is initialized and, if it is not,
 * starts SplashActivity and finishes.
 */
package com.eldevel.itransit.common;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import com.eldevel.itransit.common.data.DataProvider;
import com.eldevel.itransit.common.data.Journey;

/**
 * A detailed information on a journey.
 */
public class ConnectionDetailsActivity extends ListActivity {

    Journey journey = null;
    String fromName = "";
    String toName = "";

    /**
     * Sends the user to SplashActivity and closes this screen whenever DataProvider reports no
     * initialized data.
     */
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
        Intent intent = getIntent();
        if (!intent.hasExtra("journey")) {
            Toast.makeText(this, "No parameters", Toast.LENGTH_SHORT).show();
            finish();
        }
        journey = (Journey) intent.getSerializableExtra("journey");
        fromName = intent.getStringExtra("from");
        toName = intent.getStringExtra("to");
        setTitle(fromName + " > " + toName);

        ListView list = getListView();
        list.setDivider(getResources().getDrawable(R.drawable.f));
        list.setDividerHeight(1);
        list.setSelector(R.drawable.g);

        setListAdapter(new ConnectionDetailsAdapter(this, journey));
    }

    @Override
    protected void onResume() {
        checkDataLoaded();
        super.onResume();
    }
}
