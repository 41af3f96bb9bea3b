// Stand-in for the segmented button widget: a plain radio button.
package com.calgaryscientific.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/** A radio button, inflatable from layout XML. */
public class SegmentedRadioButton extends RadioButton {
	public SegmentedRadioButton(Context context) {
		super(context);
	}

	public SegmentedRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
