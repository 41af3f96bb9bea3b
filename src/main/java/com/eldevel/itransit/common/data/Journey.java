package com.eldevel.itransit.common.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A journey found by the planner, part by part. */
public class Journey implements Serializable {
	/** Minutes from the start of the first part to the end of the last. */
	public int duration;
	public final List<Part> parts = new ArrayList<Part>();

	/** A ride on one line, or a walk. */
	public static class Part implements Serializable {
		public ApiLine line;
		/** Where the part ends; null for a walk to the current location. */
		public ParentStation endStation;
		/** Minutes the part takes. */
		public int time;
	}
}
