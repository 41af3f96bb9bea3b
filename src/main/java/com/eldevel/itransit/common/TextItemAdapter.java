/*
 * Adapter with exactly one row showing a fixed text, used as a list header or label.
 */
package com.eldevel.itransit.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

class TextItemAdapter extends BaseAdapter implements ListAdapter {

	/**
	 * The text is placed into the row when its view is inflated.
	 */
	private final LayoutInflater inflater;
	private final String text;

	public TextItemAdapter(Context context, String text) {
		inflater = LayoutInflater.from(context);
		this.text = text;
	}

	public int getCount() {
		return 1;
	}

	/**
	 * The adapter itself stands in for the row item.
	 */
	public Object getItem(int position) {
		return this;
	}

	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.text_list_item, null);
			TextView tv = (TextView)convertView.findViewById(R.id.label);
			tv.setText(text);
		}
		return convertView;
	}
}
