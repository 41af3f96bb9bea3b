// Stand-in for the date slider widget: a plain dialog base
// with the listener that receives the picked date.
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import java.util.Calendar;

/** A dialog that picks a date. */
public class DateSlider extends Dialog {
	/** Receives the picked date. */
	public interface OnDateSetListener {
		void onDateSet(Calendar date);
	}

	protected DateSlider(Context context) {
		super(context);
	}
}
