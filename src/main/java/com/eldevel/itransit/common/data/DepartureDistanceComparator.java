/*
 * Orders stops nearest first by their distance field; the difference is cast to int, so stops less
 * than one metre apart count as equal.
 */
package com.eldevel.itransit.common.data;

import java.util.Comparator;

class DepartureDistanceComparator implements Comparator {
	final DataProvider provider;
	
	DepartureDistanceComparator(DataProvider provider) {
		this.provider = provider;
	}
	
	@Override
	public int compare(Object lhs, Object rhs) {
		Stop stopLeft = (Stop) lhs;
		Stop stopRight = (Stop) rhs;
		return (int) (stopLeft.distance - stopRight.distance);
	}
}
