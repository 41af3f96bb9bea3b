package com.eldevel.itransit.common;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several adapters one after another in one list. Each part keeps its own view types, so
 * rows of different parts are never recycled into each other, and a change of a part reaches the
 * list.
 */
class MultiAdapter extends BaseAdapter {
	private final List<ListAdapter> adapters = new ArrayList<ListAdapter>();
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};
	/** The first position of the part that partAt returned last. */
	private int partStart;

	public final void addAdapter(ListAdapter adapter) {
		adapters.add(adapter);
		adapter.registerDataSetObserver(observer);
		notifyDataSetChanged();
	}

	public final List<ListAdapter> getAdapters() {
		return adapters;
	}

	private ListAdapter partAt(int position) {
		partStart = 0;
		for (ListAdapter adapter : adapters) {
			if (position < partStart + adapter.getCount()) {
				return adapter;
			}
			partStart += adapter.getCount();
		}
		throw new IndexOutOfBoundsException("No row " + position);
	}

	public int getCount() {
		int count = 0;
		for (ListAdapter adapter : adapters) {
			count += adapter.getCount();
		}
		return count;
	}

	public Object getItem(int position) {
		return partAt(position).getItem(position - partStart);
	}

	public long getItemId(int position) {
		return partAt(position).getItemId(position - partStart);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return partAt(position).isEnabled(position - partStart);
	}

	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (ListAdapter adapter : adapters) {
			count += adapter.getViewTypeCount();
		}
		return Math.max(count, 1);
	}

	/** The part's own type, after the types of the parts before it. */
	@Override
	public int getItemViewType(int position) {
		int types = 0;
		for (ListAdapter adapter : adapters) {
			if (position < adapter.getCount()) {
				int type = adapter.getItemViewType(position);
				return type < 0 ? type : types + type;
			}
			position -= adapter.getCount();
			types += adapter.getViewTypeCount();
		}
		throw new IndexOutOfBoundsException("No row " + position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return partAt(position).getView(position - partStart, convertView, parent);
	}
}
