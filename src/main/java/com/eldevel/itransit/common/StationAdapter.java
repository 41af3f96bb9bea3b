/*
 * List adapter for stations, showing each name with a favourite toggle and supplying fast-scroll
 * sections. Items are copied and sorted by name with the locale collator before the base adapter
 * gets them. Section labels and their start positions are computed once, in the constructor.
 * Switching a toggle stores the favourite in DataProvider and tells StationChooserActivity so that
 * it can update its favourites list.
 */
package com.eldevel.itransit.common;

import lib.adapter.FilterableArrayAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.eldevel.itransit.common.data.DataFormatter;
import com.eldevel.itransit.common.data.DataProvider;
import com.eldevel.itransit.common.data.ParentStation;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

class StationAdapter extends FilterableArrayAdapter<ParentStation> implements CompoundButton.OnCheckedChangeListener, SectionIndexer {

	private static Collator collator = Collator.getInstance();
	private static StationComparator stationComparator = new StationComparator();

	private StationChooserActivity chooser;
	private LayoutInflater inflater;
	private DataProvider dataProvider;
	/**
	 * sectionLabels and sectionPositions run in parallel: entry s holds a section's label and the
	 * index of its first station.
	 */
	private List<String> sectionLabels = new ArrayList<String>();
	private List<Integer> sectionPositions = new ArrayList<Integer>();
	private String[] sections = new String[0];

	public StationAdapter(StationChooserActivity chooser, boolean onlyFavourites, Collection<ParentStation> items)
	{
		// Sorting a new ArrayList leaves the caller's collection untouched and hands the base
		// adapter a mutable list.
		super(chooser, R.layout.station_chooser_item, sortedCopy(items));
		List<ParentStation> stations = getItems();

		this.chooser = chooser;
		inflater = chooser.getLayoutInflater();
		dataProvider = DataProvider.getInstance();

		if (onlyFavourites)
		{
			// The favourites list gets a single section, labelled *, starting at position 0.
			sectionLabels.add("*");
			sectionPositions.add(0);
		}
		else
		{
			// one section per first letter of the station names
			String firstSection = "\0";
			// The start value only makes the first station's letter compare as a new section.
			String currentSection = firstSection;
			String nextSection = "";
			int i = 0;

			Iterator<ParentStation> it = stations.iterator();
			for (int len = stations.size(); i < len; ++i)
			{
				ParentStation station = it.next();
				nextSection = station.name.substring(0, 1);
				nextSection = DataFormatter.normalize(nextSection);
				nextSection = nextSection.toUpperCase();
				// Letters are compared with the collator, so letters it treats as equal share a
				// section.
				if (collator.compare(nextSection, currentSection) != 0)
				{
					sectionLabels.add(nextSection);
					sectionPositions.add(i);
					currentSection = nextSection;
				}
			}
		}
		sections = sectionLabels.toArray(sections);
		DataProvider.log("Sections: " + sectionLabels);
	}

	private static ArrayList<ParentStation> sortedCopy(
			Collection<ParentStation> items) {
		ArrayList<ParentStation> mutable = new ArrayList<ParentStation>(items);
		Collections.sort(mutable, stationComparator);
		return mutable;
	}

	public final void sortItems()
	{
		sort(stationComparator);
	}

	public Object[] getSections() {
		return sections;
	}
	public int getPositionForSection(int index) {
		return sectionPositions.get(index);
	}
	/**
	 * Returns the last section that starts at or before position; with starts 0, 5 and 9, position
	 * 7 gives section 1. With no sections it returns 0.
	 */
	public int getSectionForPosition(int position) {
		int section = 0;
		for (int s = 0; s < sectionPositions.size(); s++)
		{
			if (sectionPositions.get(s) > position)
				break;
			section = s;
		}
		return section;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.station_chooser_item,parent, false);
		}

		ParentStation station = getItem(position);

		TextView tv = (TextView)convertView.findViewById(R.id.text);
		ToggleButton tb = (ToggleButton)convertView.findViewById(R.id.toggle);

		// The listener is removed first so that setting the checked state of a recycled row does
		// not fire onCheckedChanged for this station.
		tb.setOnCheckedChangeListener(null);
		tb.setChecked(station.favourite);
		tb.setOnCheckedChangeListener(this);
		// The tag tells onCheckedChanged which station the toggle belongs to.
		tb.setTag(station);

		tv.setText(station.name);

		return convertView;
	}

	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		// Stores the favourite first, then lets the chooser add the station to, or remove it from,
		// its favourites list.
		ParentStation p = (ParentStation)button.getTag();
		dataProvider.setFavourite(p, isChecked);
		chooser.updateStation(p, isChecked);
	}

}
