// Stand-in for the app's back end: the journey planner, searching the loaded timetable and writing the reply XML.
package standin;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Planner {
	/** A ride on one trip from one index of its stop list to a later one. */
	record Leg(Data.Trip trip, int from, int to) {}
	/** Walks are minutes, -1 when that end is a station. */
	record Journey(int walkIn, List<Leg> legs, int walkOut) {
		int dep() { return legs.get(0).trip.times[legs.get(0).from] - Math.max(walkIn, 0); }
		int arr() { Leg l = legs.get(legs.size() - 1); return l.trip.times[l.to] + Math.max(walkOut, 0); }
	}
	/** One end of the journey: a station, or a GPS point; stop -> walking minutes. */
	private static final class End {
		Data.Station station;
		double lat, lon;
		final Map<Data.Stop, Integer> walk = new LinkedHashMap<>();
	}

	private final Data data;
	private final Map<Integer, List<Data.Call>> calls;
	private final End from, to;
	private final int maxChanges, maxWait;
	private final boolean arrival;
	private final List<Leg> path = new ArrayList<>();
	private final Set<Data.Station> visited = new HashSet<>();
	private Journey best;
	private int limit; // latest arrival still of use

	private Planner(Data data, LocalDate day, End from, End to, int maxChanges, int maxWait, boolean arrival) {
		this.data = data;
		this.calls = data.timetable(day);
		this.from = from;
		this.to = to;
		this.maxChanges = maxChanges;
		this.maxWait = maxWait;
		this.arrival = arrival;
	}

	/** Answers a query (parameters as the app sends them) with the reply XML. */
	static String plan(Data data, Map<String, String> q) {
		LocalDate day;
		int time, changes, results, maxWait, maxWalk;
		boolean arrival;
		double speed;
		try {
			day = LocalDate.parse(q.get("date"), DateTimeFormatter.ofPattern("dd.MM.yyyy"));
			time = Data.minutes(q.get("time"));
			changes = Math.min(Integer.parseInt(q.getOrDefault("change", "2")), 3);
			results = Math.min(Integer.parseInt(q.getOrDefault("resultCount", "4")), 10);
			maxWait = Integer.parseInt(q.getOrDefault("maxWait", "20"));
			maxWalk = Integer.parseInt(q.getOrDefault("maxWalkStartEnd", "10"));
			arrival = "1".equals(q.get("arrival"));
			speed = Double.parseDouble(q.getOrDefault("userSpeed", "1.11"));
			if (speed <= 0 || changes < 0) throw new IllegalArgumentException();
		} catch (RuntimeException e) {
			return message("Invalid request");
		}
		End a, b;
		try {
			a = end(data, q, "from", speed, maxWalk);
			b = end(data, q, "to", speed, maxWalk);
		} catch (RuntimeException e) {
			return message(e instanceof IllegalStateException ? e.getMessage() : "Invalid request");
		}
		if (a.station != null && a.station == b.station) return message("Start and destination are the same station");
		List<Journey> found = new ArrayList<>();
		// walking reach: one walking part only
		int walk = a.station == null ? (b.station == null ? walkMinutes(Data.dist(a.lat, a.lon, b.lat, b.lon), speed) : nearest(b.station, a.walk))
				: b.station == null ? nearest(a.station, b.walk) : Integer.MAX_VALUE;
		if (walk <= maxWalk) return xml(List.of(new Journey(walk, List.of(), -1)), data, b, arrival ? Math.max(time - walk, 0) : time);
		if (a.walk.isEmpty() || b.walk.isEmpty()) return message("No station within walking distance");
		Planner p = new Planner(data, day, a, b, changes, maxWait, arrival);
		for (int t = time; found.size() < results; ) {
			Journey j = p.search(t);
			if (j == null) break;
			found.add(j);
			t = arrival ? j.arr() - 1 : j.dep() + 1;
		}
		if (arrival) Collections.reverse(found);
		return found.isEmpty() ? message("No connection found") : xml(found, data, b, 0);
	}

	/** Reads one end: a station number, or GPS coordinates and the stops in walking reach. */
	private static End end(Data data, Map<String, String> q, String key, double speed, int maxWalk) {
		End e = new End();
		if (q.containsKey(key)) {
			e.station = data.stations.get(Integer.parseInt(q.get(key)));
			if (e.station == null) throw new IllegalStateException("Unknown station");
			for (Data.Stop s : e.station.stops) e.walk.put(s, 0);
			return e;
		}
		e.lat = Double.parseDouble(q.get(key + "GpsLat"));
		e.lon = Double.parseDouble(q.get(key + "GpsLon"));
		for (Data.Stop s : data.stops.values()) {
			int w = walkMinutes(Data.dist(e.lat, e.lon, s.lat, s.lon), speed);
			if (w <= maxWalk) e.walk.put(s, w);
		}
		return e;
	}

	private static int walkMinutes(double metres, double speed) {
		return (int) Math.ceil(metres / speed / 60);
	}

	private static int nearest(Data.Station st, Map<Data.Stop, Integer> walk) {
		int m = Integer.MAX_VALUE;
		for (Data.Stop s : st.stops) m = Math.min(m, walk.getOrDefault(s, Integer.MAX_VALUE));
		return m;
	}

	/** arrival=0: the earliest arrival departing at or after t (latest departure on ties);
	 * arrival=1: the latest departure arriving at or before t (earliest arrival on ties). */
	private Journey search(int t) {
		best = null;
		limit = arrival ? t : Integer.MAX_VALUE;
		List<int[]> starts = new ArrayList<>(); // start minute, stop id, index in its calls, walk
		for (Map.Entry<Data.Stop, Integer> e : from.walk.entrySet()) {
			List<Data.Call> l = calls.getOrDefault(e.getKey().id, List.of());
			for (int i = 0; i < l.size(); i++) {
				int s = l.get(i).time() - e.getValue();
				if (!l.get(i).trip().last(l.get(i).idx()) && s >= 0 && (arrival ? s <= t : s >= t))
					starts.add(new int[] {s, e.getKey().id, i, e.getValue()});
			}
		}
		starts.sort((x, y) -> arrival ? y[0] - x[0] : x[0] - y[0]);
		for (int[] s : starts) {
			if (best != null && (arrival ? s[0] < best.dep() : s[0] >= best.arr())) break;
			Data.Call c = calls.get(s[1]).get(s[2]);
			ride(c.trip(), c.idx(), from.station == null ? s[3] : -1, maxChanges);
		}
		return best;
	}

	/** Rides a trip from index i, trying every later stop: the target, or a change there. */
	private void ride(Data.Trip trip, int i, int walkIn, int changesLeft) {
		Data.Station boarded = data.stops.get(trip.dir.stops[i]).station;
		boolean added = visited.add(boarded);
		for (int j = i + 1; j < trip.times.length && trip.times[j] <= limit; j++) {
			Data.Stop s = data.stops.get(trip.dir.stops[j]);
			path.add(new Leg(trip, i, j));
			if (to.station == s.station) {
				offer(new Journey(walkIn, List.copyOf(path), -1));
				path.remove(path.size() - 1);
				break;
			}
			Integer w = to.walk.get(s);
			if (to.station == null && w != null && trip.times[j] + w <= limit) offer(new Journey(walkIn, List.copyOf(path), w));
			if (changesLeft > 0 && !visited.contains(s.station)) change(s, trip.times[j], walkIn, changesLeft - 1, trip.dir);
			path.remove(path.size() - 1);
		}
		if (added) visited.remove(boarded);
	}

	/** Boards, at any stop of the station, a trip leaving within maxWait (1 minute to walk to another stop). */
	private void change(Data.Stop at, int t, int walkIn, int changesLeft, Data.Dir came) {
		for (Data.Stop b : at.station.stops) {
			List<Data.Call> l = calls.getOrDefault(b.id, List.of());
			int earliest = t + (b == at ? 0 : 1), lo = 0, hi = l.size();
			while (lo < hi) { // first call at or after earliest
				int mid = (lo + hi) >>> 1;
				if (l.get(mid).time() < earliest) lo = mid + 1; else hi = mid;
			}
			for (int k = lo; k < l.size() && l.get(k).time() <= t + maxWait && l.get(k).time() < limit; k++) {
				Data.Call c = l.get(k);
				if (c.trip().dir != came && !c.trip().last(c.idx())) ride(c.trip(), c.idx(), walkIn, changesLeft);
			}
		}
	}

	private void offer(Journey j) {
		if (best == null || better(j, best)) best = j;
		if (!arrival) limit = best.arr();
	}

	private boolean better(Journey a, Journey b) {
		int first = arrival ? b.dep() - a.dep() : a.arr() - b.arr(), second = arrival ? a.arr() - b.arr() : b.dep() - a.dep();
		if (first != 0) return first < 0;
		if (second != 0) return second < 0;
		return a.legs.size() < b.legs.size();
	}

	/** The reply; walkStart is when a walking-only journey starts. */
	private static String xml(List<Journey> js, Data data, End to, int walkStart) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<journeyPlan>\n");
		for (Journey j : js) {
			if (j.legs.isEmpty()) {
				x.append("<journeyData>\n<totalTime>").append(j.walkIn).append("</totalTime>\n");
				part(x, "", 3, walkStart, to.station == null ? -1 : to.station.id, j.walkIn);
			} else {
				Leg f = j.legs.get(0);
				// counted as the app shows it: from the first ride, a leading walk left out
				x.append("<journeyData>\n<totalTime>").append(j.arr() - f.trip.times[f.from]).append("</totalTime>\n");
				if (j.walkIn >= 0) part(x, "", 3, j.dep(), data.stops.get(f.trip.dir.stops[f.from]).station.id, j.walkIn);
				int end = 0;
				for (Leg l : j.legs) {
					end = l.trip.times[l.to];
					part(x, l.trip.dir.route.name, l.trip.dir.route.type, l.trip.times[l.from], data.stops.get(l.trip.dir.stops[l.to]).station.id, end - l.trip.times[l.from]);
				}
				if (j.walkOut >= 0) part(x, "", 3, end, -1, j.walkOut);
			}
			x.append("</journeyData>\n");
		}
		return x.append("</journeyPlan>\n").toString();
	}

	private static void part(StringBuilder x, String name, int type, int dep, int endStation, int minutes) {
		x.append("<part>\n<line><name>").append(esc(name)).append("</name><type>").append(type)
				.append("</type><departure><time>").append(Data.hhmm(dep)).append("</time></departure></line>\n");
		if (endStation >= 0) x.append("<endStation><parentId>").append(endStation).append("</parentId></endStation>\n");
		x.append("<time>").append(minutes).append("</time>\n</part>\n");
	}

	static String message(String text) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<journeyPlan><message>" + esc(text) + "</message></journeyPlan>\n";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
