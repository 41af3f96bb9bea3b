package com.eldevel.itransit.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.eldevel.itransit.common.data.DataProvider;

import java.util.Date;

/**
 * The connection search: from and to, each the current location until a station is picked, and
 * the search, which starts ConnectionResultsActivity.
 */
public class ConnectionSearchActivity extends Activity implements View.OnClickListener {
	/** Station ids, "?" for the current location. */
	private final String[] ids = { "?", "?" };
	private Button[] buttons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connection_search);
		buttons = new Button[] { (Button) findViewById(R.id.from), (Button) findViewById(R.id.to) };
		for (Button button : buttons) {
			button.setText(R.string.e);
			button.setOnClickListener(this);
		}
		findViewById(R.id.search).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.search) {
			Intent intent = new Intent(this, ConnectionResultsActivity.class);
			intent.putExtra("from", ids[0]);
			intent.putExtra("to", ids[1]);
			intent.putExtra("type", 0);
			intent.putExtra("inter", 4);
			intent.putExtra("time", new Date());
			startActivity(intent);
		} else {
			// The request code is the index of the end that the picked station becomes.
			Intent intent = new Intent(this, StationChooserActivity.class);
			intent.putExtra("select_only", true);
			startActivityForResult(intent, v == buttons[0] ? 0 : 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			ids[requestCode] = data.getStringExtra("id");
			buttons[requestCode].setText(
					DataProvider.getInstance().getParentStations().get(ids[requestCode]).name);
		}
	}
}
