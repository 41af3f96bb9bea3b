/*
 * Shows the timetable of one stop for a chosen day, route and direction, and opens a trip's
 * details when a departure is tapped. onCreate reads the stop, route and direction from the
 * starting intent, labels the day buttons with weekday names, and loads today's schedule. Each day
 * button, and the date slider, replaces the calendar field and calls loadSchedule. The handler of
 * loadSchedule either installs a fresh ScheduleAdapter or shows a message in place of the list. A
 * StatusHandler is registered with the DataProvider on create, paused between onPause and
 * onResume, and removed on destroy.
 */
package com.eldevel.itransit.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.eldevel.itransit.common.data.DataProvider;
import com.eldevel.itransit.common.data.Route;
import com.eldevel.itransit.common.data.Schedule;
import com.eldevel.itransit.common.data.Stop;
import com.calgaryscientific.widget.SegmentedRadioButton;
import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.DefaultDateSlider;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/** Schedule of a stop for a chosen day, route and direction. */
public class TimetableActivity extends Activity implements View.OnClickListener, ExpandableListView.OnChildClickListener, RadioGroup.OnCheckedChangeListener, DateSlider.OnDateSetListener {
	private StatusHandler statusHandler;
	DataProvider dataProvider;
	private Stop stop;
	private Route route;
	/**
	 * Day whose schedule is loaded; the day buttons and the date slider replace it with a new
	 * Calendar before each load.
	 */
	private Calendar calendar;
	private int direction;

	/**
	 * Package-private, so ScheduleAdapter can hide the list and show the message view.
	 */
	ExpandableListView scheduleList;
	ScheduleAdapter adapter;
	TextView messageView;

    private SegmentedRadioButton todayButton;
    private SegmentedRadioButton previousDayButton;
    private SegmentedRadioButton nextDayButton;
    private SegmentedRadioButton dayAfterButton;
    private SegmentedRadioButton pickDateButton;
    private RadioGroup dayGroup;
    /**
     * getShortWeekdays is indexed by Calendar.DAY_OF_WEEK values 1 to 7, so a day's field value
     * serves directly as the index.
     */
    private static String[] weekdayNames = new DateFormatSymbols().getShortWeekdays();

    /**
     * When the shared data is not loaded, this starts SplashActivity and finishes this activity;
     * onCreate then checks isFinishing to stop early.
     */
    private void ensureDataLoaded() {
        if (!DataProvider.isInitialized()) {
            Log.d("itransit", "feromakovi data zmazane taham znovu");
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        ensureDataLoaded();
        // Returns before any DataProvider lookups, which need the data that is missing.
        if (isFinishing()) return;

		// Get initial extras.
        Intent intent = getIntent();
        // Only stop_id is required; route_id and dir are read without checks, and dir defaults to
        // 0.
        if (!intent.hasExtra("stop_id")) {
        	Log.e("iTransit", "Should not have started Timetable with no parameters");
        	finish();
        	return;
        }
        
        setContentView(R.layout.s);
        
        dataProvider = DataProvider.getInstance();
        statusHandler = new StatusHandler(this);
        dataProvider.addListener(statusHandler);
        stop = dataProvider.getStops().get(intent.getStringExtra("stop_id"));
        route = dataProvider.getRoutes().get(intent.getStringExtra("route_id"));
        direction = intent.getIntExtra("dir", 0);
        calendar = Calendar.getInstance();

        pickDateButton = (SegmentedRadioButton) findViewById(R.id.e);
        previousDayButton = (SegmentedRadioButton) findViewById(R.id.ap);
        todayButton = (SegmentedRadioButton) findViewById(R.id.ag);
        nextDayButton = (SegmentedRadioButton) findViewById(R.id.ai);
        dayAfterButton = (SegmentedRadioButton) findViewById(R.id.d);
        scheduleList = (ExpandableListView) findViewById(R.id.af);
        messageView = (TextView) findViewById(R.id.A);
        dayGroup = (RadioGroup) findViewById(R.id.ah);

        pickDateButton.setOnClickListener(this);
        previousDayButton.setOnClickListener(this);
        todayButton.setOnClickListener(this);
        nextDayButton.setOnClickListener(this);
        dayAfterButton.setOnClickListener(this);
        scheduleList.setOnChildClickListener(this);

        setTitle(stop.name);
        
        dayGroup.setOnCheckedChangeListener(this);
        
        // One Calendar steps across days: -1 from today gives yesterday, +2 gives tomorrow and +1
        // more gives the day after, matching the offsets onClick applies.
        Calendar date = Calendar.getInstance();
        setButtonDay(todayButton, date);
        date.add(Calendar.DAY_OF_WEEK, -1);
        setButtonDay(previousDayButton, date);
        date.add(Calendar.DAY_OF_WEEK, 2);
        setButtonDay(nextDayButton, date);
        date.add(Calendar.DAY_OF_WEEK, 1);
        setButtonDay(dayAfterButton, date);

        // Marks today as selected, to match the calendar set below, before the first load.
        dayGroup.check(todayButton.getId());

        loadSchedule();
	}

    private static void setButtonDay(SegmentedRadioButton button, Calendar calendar) {
        button.setText(weekdayNames[calendar.get(Calendar.DAY_OF_WEEK)]);
    }

    private void loadSchedule()
    {
    	// The result arrives on this handler; only code 15 carries a Schedule in obj, and any
    	// other code shows obj's text as the message.
    	dataProvider.loadSchedule(stop, route, direction, calendar, new Handler() {
    		@Override
    		public void handleMessage(Message msg) {
                String message = String.valueOf(msg.obj);
				if (msg.what == 15) {
					Schedule sch = (Schedule) msg.obj;

					if (sch != null && sch.trips.size() != 0)
                    {
                        // Visibility is set before the adapter is built because its constructor
                        // may hide the list again for a schedule whose hours run past midnight.
                        scheduleList.setVisibility(View.VISIBLE);
                        messageView.setVisibility(View.GONE);                        
                        adapter = new ScheduleAdapter(TimetableActivity.this, sch);
                        scheduleList.setAdapter(adapter);

                        return;
                    }
                    else {
						// A code-15 reply with a null schedule or no trips shows the R.string.n
						// text instead.
						message = dataProvider.getString(R.string.n);
                    }
				}

                scheduleList.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(message);
    		};
    	});
    };

	@Override
	public void onClick(View v) {
		// Checks the tapped button explicitly; onCheckedChanged then updates every button in the
		// group.
		RadioGroup parent = (RadioGroup) v.getParent();
		parent.check(v.getId());
		// Offsets count from the current moment, not from the day already chosen, so pressing the
		// next-day button twice still shows tomorrow.
		Calendar today = Calendar.getInstance();
		if (v == todayButton) {
            calendar = today;
            loadSchedule();
        } else if (v == previousDayButton) {
			today.add(Calendar.DAY_OF_WEEK, -1);
            calendar = today;
            loadSchedule();
        } else if (v == nextDayButton) {
			today.add(Calendar.DAY_OF_WEEK, 1);
            calendar = today;
            loadSchedule();
		} else if (v == dayAfterButton) {
			today.add(Calendar.DAY_OF_WEEK, 2);
            calendar = today;
            loadSchedule();
		} else if (v == pickDateButton) {
			// Dialog 0 is the date slider from onCreateDialog; the schedule reloads only when
			// onDateSet is called.
			showDialog(0);
		}
	};

	@Override
	protected void onPause() {
		statusHandler.setPaused(true);
		super.onPause();
	}

	@Override
	protected void onResume() {
        // Checked before super.onResume, so a DataProvider whose data was cleared sends the user
        // back to the splash screen.
        ensureDataLoaded();
		super.onResume();
		statusHandler.setPaused(false);
	}

	@Override
	protected void onDestroy() {
		// dataProvider is still null when onCreate returned early, hence the check.
		if (dataProvider != null) dataProvider.removeListener(statusHandler);
		super.onDestroy();
	}

    @Override
    protected Dialog onCreateDialog(int id) {
    	// The slider starts on the loaded day and reports the picked date through onDateSet.
    	if (id == 0) return new DefaultDateSlider(this, this, calendar);
    	return super.onCreateDialog(id);
    }
    
    /** Called by the date slider with the picked date. */
    @Override
    public final void onDateSet(Calendar date) {
		calendar = date;
		loadSchedule();
    }

	@Override
	public void onCheckedChanged(RadioGroup parent, int newlyChecked) {
		// Sets each child's checked state by hand so only the newly checked button stays on; every
		// child must be a SegmentedRadioButton for the cast to hold.
		for (int i = 0; i < parent.getChildCount(); i++) {
			final SegmentedRadioButton b = (SegmentedRadioButton) parent.getChildAt(i);
			b.setChecked(newlyChecked == b.getId());
		}
	}

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    	// The positions index into the adapter of the schedule shown now; the extras "route",
    	// "start" and "trip" are the keys TripActivity reads.
    	final String tripId = adapter.getTripId(groupPosition, childPosition);
    	Intent i = new Intent(this, TripActivity.class);
    	i.putExtra("route", route.name);
    	i.putExtra("start", stop.id);
    	i.putExtra("trip", tripId);
    	startActivity(i);
    	return true;
    }
}
