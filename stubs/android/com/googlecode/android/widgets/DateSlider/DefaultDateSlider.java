// Stand-in for the date slider widget: a dialog with a DatePicker
// and a "Set" button, built in code.
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import java.util.Calendar;

/** Picks a date; the time of day is kept from the initial calendar. */
public class DefaultDateSlider extends DateSlider {
	public DefaultDateSlider(Context context, final OnDateSetListener listener, Calendar initial) {
		super(context);
		final Calendar start = initial != null ? (Calendar) initial.clone() : Calendar.getInstance();
		final DatePicker picker = new DatePicker(context);
		picker.init(start.get(Calendar.YEAR), start.get(Calendar.MONTH),
				start.get(Calendar.DAY_OF_MONTH), null);
		Button set = new Button(context);
		set.setText("Set");
		set.setOnClickListener(v -> {
			Calendar picked = (Calendar) start.clone();
			picked.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
			if (listener != null) {
				listener.onDateSet(picked);
			}
			dismiss();
		});
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(picker);
		layout.addView(set);
		setContentView(layout);
	}
}
