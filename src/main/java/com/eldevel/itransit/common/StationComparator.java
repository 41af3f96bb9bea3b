/*
 * Orders ParentStation objects by name using the default locale's Collator; passing any other type
 * causes a ClassCastException.
 */
package com.eldevel.itransit.common;

import com.eldevel.itransit.common.data.ParentStation;

import java.text.Collator;
import java.util.Comparator;

class StationComparator implements Comparator {
	private Collator collator = Collator.getInstance();
	@SuppressWarnings("unchecked")
	public int compare(Object object1, Object object2) {
		String name1 = ((ParentStation)object1).name;
		String name2 = ((ParentStation)object2).name;
			return collator.compare(name1, name2);
	}
}
