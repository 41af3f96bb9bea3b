package com.eldevel.itransit.common.data;

import java.io.Serializable;

/** A station: the stops of one name. */
public class ParentStation implements Serializable {
	public String id;
	public String name;
	public boolean favourite;

	/** The name, as lists and their filter show it. */
	@Override
	public String toString() {
		return name;
	}
}
