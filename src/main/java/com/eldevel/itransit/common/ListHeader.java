package com.eldevel.itransit.common;

import android.content.Context;

/**
 * A section title in a list: one row of text that can't be selected.
 */
class ListHeader extends TextItemAdapter {
	public ListHeader(Context context, String text) {
		super(context, text);
	}
}
