// Stand-in for the app's back end: one loaded data set (the city), its SQLite export and its timetable.
package standin;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

final class Data {
	// The JSON shape of the data file
	static final class City { String city; List<Station> stations; List<Route> routes; }
	static final class Station { int id; String name; List<Stop> stops; }
	static final class Stop {
		int id, zone;
		double lat, lon;
		@SerializedName("map_desc") String mapDesc;
		transient Station station;
	}
	static final class Route { int id, type; String name; List<Dir> directions; }
	static final class Dir {
		int direction;
		int[] stops, minutes;
		Service weekday, weekend;
		transient Route route;
		transient int[] offsets; // minutes from the first stop
	}
	static final class Service { String first, last; int headway; }

	/** One run of a direction; times in minutes after the midnight of the day it is seen from. */
	static final class Trip {
		final Dir dir;
		final int start; // minute of the first departure after its own service day's midnight
		final int[] times;
		Trip(Dir dir, int start, int shift) {
			this.dir = dir;
			this.start = start;
			times = new int[dir.offsets.length];
			for (int i = 0; i < times.length; i++) times[i] = start + dir.offsets[i] + shift;
		}
		String id() { return dir.route.id + "_" + dir.direction + "_" + start; }
		boolean last(int idx) { return idx == times.length - 1; }
	}
	/** A trip calling at a stop (index in its stop list). */
	record Call(Trip trip, int idx) {
		int time() { return trip.times[idx]; }
	}

	final String json, version;
	final City city;
	final Map<Integer, Stop> stops = new TreeMap<>();
	final Map<Integer, Station> stations = new TreeMap<>();
	final Map<Integer, Route> routes = new TreeMap<>();
	final Map<Integer, List<Dir>> departing = new HashMap<>(); // stop id -> directions calling there, not at their end
	byte[] dbGz;
	int stopRows, routeRows;
	private final Map<String, Map<Integer, List<Call>>> timetables = new ConcurrentHashMap<>();

	Data(String json) throws Exception {
		this.json = json;
		byte[] sha = MessageDigest.getInstance("SHA-1").digest(json.getBytes(StandardCharsets.UTF_8));
		version = HexFormat.of().formatHex(sha).substring(0, 12);
		city = new Gson().fromJson(json, City.class);
		if (city == null || city.stations == null || city.routes == null) throw new IllegalArgumentException("stations and routes needed");
		for (Station st : city.stations)
			for (Stop s : st.stops) {
				s.station = st;
				if (stops.put(s.id, s) != null) throw new IllegalArgumentException("duplicate stop " + s.id);
			}
		for (Station st : city.stations) stations.put(st.id, st);
		for (Route r : city.routes) {
			routes.put(r.id, r);
			for (Dir d : r.directions) {
				d.route = r;
				if (d.stops.length < 2 || d.minutes.length != d.stops.length) throw new IllegalArgumentException("bad direction of route " + r.id);
				d.offsets = new int[d.stops.length];
				for (int i = 0; i < d.stops.length; i++) {
					if (!stops.containsKey(d.stops[i])) throw new IllegalArgumentException("unknown stop " + d.stops[i]);
					d.offsets[i] = (i == 0 ? 0 : d.offsets[i - 1]) + d.minutes[i];
					if (i < d.stops.length - 1 && !departing.computeIfAbsent(d.stops[i], k -> new ArrayList<>()).contains(d))
						departing.get(d.stops[i]).add(d);
				}
				for (Service s : new Service[] {d.weekday, d.weekend})
					if (s != null && (s.headway <= 0 || minutes(s.first) > minutes(s.last))) throw new IllegalArgumentException("bad service of route " + r.id);
			}
		}
		for (List<Dir> l : departing.values()) l.sort(Comparator.comparingInt((Dir d) -> d.route.id).thenComparingInt(d -> d.direction));
		buildDb();
	}

	Dir dir(Route r, int direction) {
		for (Dir d : r.directions) if (d.direction == direction) return d;
		return null;
	}

	static boolean weekend(LocalDate day) {
		return day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY;
	}

	/** A direction's trips of a day's service; shift moves their times (-1440: seen from the next day). */
	static List<Trip> trips(Dir d, boolean weekend, int shift) {
		List<Trip> out = new ArrayList<>();
		Service s = weekend ? d.weekend : d.weekday;
		if (s != null) for (int t = minutes(s.first); t <= minutes(s.last); t += s.headway) out.add(new Trip(d, t, shift));
		return out;
	}

	/** Calls per stop id in time order, seen from a day: its trips and the previous day's trips after midnight. */
	Map<Integer, List<Call>> timetable(LocalDate day) {
		return timetables.computeIfAbsent(weekend(day.minusDays(1)) + "/" + weekend(day), k -> {
			Map<Integer, List<Call>> calls = new HashMap<>();
			for (Route r : routes.values())
				for (Dir d : r.directions) {
					List<Trip> all = new ArrayList<>(trips(d, weekend(day.minusDays(1)), -1440));
					all.addAll(trips(d, weekend(day), 0));
					for (Trip t : all)
						for (int i = 0; i < t.times.length; i++)
							if (t.times[i] >= 0) calls.computeIfAbsent(d.stops[i], x -> new ArrayList<>()).add(new Call(t, i));
				}
			for (List<Call> l : calls.values()) l.sort(Comparator.comparingInt(Call::time));
			return calls;
		});
	}

	/** Writes the SQLite database to a temp file, gzips it into memory and counts its rows. */
	private void buildDb() throws Exception {
		Class.forName("org.sqlite.JDBC");
		Path f = Files.createTempFile("standin", ".db");
		try {
			try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f)) {
				c.setAutoCommit(false);
				try (Statement s = c.createStatement()) {
					s.executeUpdate("CREATE TABLE stops(stop_id INTEGER, parent_id INTEGER, stop_lat REAL, stop_lon REAL, stop_name TEXT, zone_id INTEGER, map_desc TEXT)");
					s.executeUpdate("CREATE TABLE routes(route_id INTEGER, route_short_name TEXT, route_type INTEGER)");
					s.executeUpdate("CREATE TABLE directions(route_id INTEGER, direction_id INTEGER, terminus INTEGER)");
				}
				try (PreparedStatement p = c.prepareStatement("INSERT INTO stops VALUES(?,?,?,?,?,?,?)")) {
					for (Stop s : stops.values()) {
						p.setInt(1, s.id);
						p.setInt(2, s.station.id);
						p.setDouble(3, s.lat);
						p.setDouble(4, s.lon);
						p.setString(5, s.station.name);
						p.setInt(6, s.zone);
						p.setString(7, s.mapDesc);
						p.executeUpdate();
					}
				}
				try (PreparedStatement p = c.prepareStatement("INSERT INTO routes VALUES(?,?,?)");
						PreparedStatement q = c.prepareStatement("INSERT INTO directions VALUES(?,?,?)")) {
					for (Route r : routes.values()) {
						p.setInt(1, r.id);
						p.setString(2, r.name);
						p.setInt(3, r.type);
						p.executeUpdate();
						for (Dir d : r.directions) {
							q.setInt(1, r.id);
							q.setInt(2, d.direction);
							q.setInt(3, d.stops[d.stops.length - 1]);
							q.executeUpdate();
						}
					}
				}
				c.commit();
				stopRows = count(c, "stops");
				routeRows = count(c, "routes");
			}
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bo)) { Files.copy(f, gz); }
			dbGz = bo.toByteArray();
		} finally {
			Files.deleteIfExists(f);
		}
	}

	private static int count(Connection c, String table) throws Exception {
		try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM " + table)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	/** "HH:mm" (hours may be 24 and more) to minutes. */
	static int minutes(String hhmm) {
		String[] p = hhmm.split(":");
		if (p.length != 2) throw new IllegalArgumentException("bad time " + hhmm);
		int h = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]);
		if (h < 0 || m < 0 || m > 59) throw new IllegalArgumentException("bad time " + hhmm);
		return h * 60 + m;
	}

	static String hhmm(int minutes) {
		return String.format("%02d:%02d", minutes / 60, minutes % 60);
	}

	/** Great-circle distance in metres. */
	static double dist(double lat1, double lon1, double lat2, double lon2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
