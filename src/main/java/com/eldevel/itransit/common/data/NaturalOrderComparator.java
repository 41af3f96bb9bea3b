/*
 * Walks both toString texts together. Where both sides have a digit, the whole digit runs are
 * compared as BigIntegers, so "a10" follows "a2" and long runs never overflow.
 */
package com.eldevel.itransit.common.data;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Compares the objects' text with each run of digits taken as a number, so "2" comes before "10".
 */
public class NaturalOrderComparator implements Comparator<Object> {
	@Override
	public int compare(Object lhs, Object rhs) {
		String a = lhs.toString();
		String b = rhs.toString();
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length()) {
			if (Character.isDigit(a.charAt(i)) && Character.isDigit(b.charAt(j))) {
				int endA = digitsEnd(a, i);
				int endB = digitsEnd(b, j);
				int result = new BigInteger(a.substring(i, endA))
						.compareTo(new BigInteger(b.substring(j, endB)));
				if (result != 0) {
					return result;
				}
				// Equal runs of different length, such as "07" and "7", let the scan go on.
				i = endA;
				j = endB;
			} else {
				if (a.charAt(i) != b.charAt(j)) {
					return a.charAt(i) - b.charAt(j);
				}
				i++;
				j++;
			}
		}
		// The texts share a common prefix here, so the shorter rest sorts first: "a1" against
		// "a1b" gives 0 - 1.
		return (a.length() - i) - (b.length() - j);
	}

	private static int digitsEnd(String s, int start) {
		while (start < s.length() && Character.isDigit(s.charAt(start))) {
			start++;
		}
		return start;
	}
}
