// Stand-in for the app's back end: the HTTPS data API and the plain-HTTP journey planner, computed from a small data set.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
	private static final Set<String> METHODS = Set.of("getStatus", "getStopsAndRoutesLite", "getDepartures", "getRoutesForParent",
			"getStopsForRoute", "getSchedulesForStopAndRoute", "getTrip");
	private static final byte[] KEY = "12345678901234561234567890123456".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] IV_MASK = "IV_MASK_16_BYTES".getBytes(StandardCharsets.US_ASCII);
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Gson GSON = new Gson();

	/** An HTTP status without a body. */
	private static final class Status extends RuntimeException {
		final int code;
		Status(int code) { super(null, null, false, false); this.code = code; }
	}

	private final String auth;
	private volatile Data data;
	private HttpsServer api;
	private HttpServer planner;
	private ExecutorService pool;

	private StandInServer(String user, String password) {
		auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** Reads stubs/server/server.properties (paths in it relative to the working directory, the project root) and starts both servers. */
	public static StandInServer start() throws Exception {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(Path.of("stubs/server/server.properties"))) { p.load(r); }
		StandInServer s = new StandInServer(p.getProperty("user"), p.getProperty("password"));
		s.load(Files.readString(Path.of(p.getProperty("data"))));
		char[] pw = p.getProperty("keystore.password").toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(p.getProperty("keystore")))) { ks.load(in, pw); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		s.pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		// TCP_NODELAY for the JDK server (read once per JVM): avoids ~40 ms per reply from Nagle + delayed ACK
		System.getProperties().putIfAbsent("sun.net.httpserver.nodelay", "true");
		InetAddress lo = InetAddress.getLoopbackAddress();
		try {
			s.api = HttpsServer.create(new InetSocketAddress(lo, Integer.parseInt(p.getProperty("api.port"))), 0);
			s.api.setHttpsConfigurator(new HttpsConfigurator(ssl));
			s.api.createContext("/", s::api);
			s.api.setExecutor(s.pool);
			s.planner = HttpServer.create(new InetSocketAddress(lo, Integer.parseInt(p.getProperty("planner.port"))), 0);
			s.planner.createContext("/", s::planner);
			s.planner.setExecutor(s.pool);
			// started from a daemon thread, so the JDK's dispatcher threads are daemons too and the JVM can exit
			s.pool.submit(() -> {
				s.api.start();
				s.planner.start();
			}).get();
		} catch (Exception e) {
			s.stop();
			throw e;
		}
		return s;
	}

	/** Replaces the data set with this JSON text (same format as the data file): a new version, a new database. */
	public void load(String dataJson) throws Exception {
		data = new Data(dataJson);
	}

	public String data() { return data.json; }

	public int stopCount() { return data.stopRows; }

	public int routeCount() { return data.routeRows; }

	/** Stops both servers at once, freeing the ports. */
	public void stop() {
		if (api != null) api.stop(0);
		if (planner != null) planner.stop(0);
		if (pool != null) pool.shutdownNow();
	}

	private void api(HttpExchange x) throws IOException {
		try {
			if (!auth.equals(x.getRequestHeaders().getFirst("Authorization"))) {
				x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"transit\"");
				throw new Status(401);
			}
			Data d = data; // in-flight requests keep the data they started with
			String[] a = x.getRequestURI().getPath().substring(1).split("/");
			if (!"GET".equals(x.getRequestMethod()) || !METHODS.contains(a[0])) throw new Status(404);
			String v = x.getRequestHeaders().getFirst("X-Itransit-Api-Version");
			if (!a[0].equals("getStatus") && v != null && !v.equals(d.version)) throw new Status(409);
			if (a[0].equals("getStopsAndRoutesLite")) {
				send(x, "application/octet-stream", d.dbGz);
				return;
			}
			Object body;
			try {
				body = call(d, a);
			} catch (Status s) {
				throw s;
			} catch (RuntimeException e) { // malformed argument
				throw new Status(400);
			}
			send(x, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
		} catch (Status s) {
			x.sendResponseHeaders(s.code, -1);
		} finally {
			x.close();
		}
	}

	private static Object call(Data d, String[] a) {
		switch (a[0]) {
		case "getStatus":
			return map("version", d.version, "geo_code_lat_mul", 2000, "geo_code_lon_mul", 2000,
					"stops", map("stop_count", d.stopRows), "routes", map("route_count", d.routeRows));
		case "getDepartures":
			return departures(d, arg(a, 1, 3), LocalDate.parse(a[2], DateTimeFormatter.BASIC_ISO_DATE), Data.minutes(a[3]));
		case "getRoutesForParent": {
			List<Object> out = new ArrayList<>();
			for (Data.Stop s : station(d, arg(a, 1, 1)).stops.stream().sorted(Comparator.comparingInt(s -> s.id)).toList()) {
				List<Object> rs = new ArrayList<>();
				for (Data.Dir r : d.departing.getOrDefault(s.id, List.of())) rs.add(map("route_id", rid(r.route.id), "direction_id", r.direction));
				out.add(map("stop_id", sid(s.id), "routes", rs));
			}
			return out;
		}
		case "getStopsForRoute": {
			Data.Route r = route(d, arg(a, 1, 2));
			dir(d, r, a[2]);
			List<Object> dirs = new ArrayList<>();
			for (Data.Dir x : r.directions) {
				List<String> st = new ArrayList<>();
				for (int s : x.stops) st.add(sid(s));
				dirs.add(map("direction_id", x.direction, "stops", st));
			}
			return List.of(map("route_id", rid(r.id), "directions", dirs));
		}
		case "getSchedulesForStopAndRoute": {
			Data.Station p = station(d, arg(a, 1, 5));
			Data.Stop s = d.stops.get(id(a[2], "s_"));
			if (s == null || s.station != p) throw new Status(404);
			Data.Route r = route(d, a[3]);
			Data.Dir x = dir(d, r, a[4]);
			List<int[]> times = new ArrayList<>(); // time, start
			for (Data.Trip t : Data.trips(x, Data.weekend(LocalDate.parse(a[5], DateTimeFormatter.BASIC_ISO_DATE)), 0))
				for (int i = 0; i < x.stops.length; i++) if (x.stops[i] == s.id) times.add(new int[] {t.times[i], t.start});
			times.sort(Comparator.comparingInt(t -> t[0]));
			List<Object> out = new ArrayList<>();
			for (int[] t : times) out.add(map("trip_id", r.id + "_" + x.direction + "_" + t[1], "route_id", rid(r.id), "time", Data.hhmm(t[0])));
			return out;
		}
		default: { // getTrip
			String[] t = arg(a, 1, 1).split("_");
			if (t.length != 3) throw new Status(404);
			Data.Dir x = dir(d, route(d, "r_" + t[0]), t[1]);
			int start = id(t[2], "");
			List<Data.Trip> all = new ArrayList<>(Data.trips(x, false, 0));
			all.addAll(Data.trips(x, true, 0));
			for (Data.Trip trip : all)
				if (trip.start == start) {
					List<Object> out = new ArrayList<>();
					for (int i = 0; i < x.stops.length; i++) out.add(map("stop_id", sid(x.stops[i]), "time", Data.hhmm(trip.times[i])));
					return out;
				}
			throw new Status(404);
		}
		}
	}

	/** The up to 5 stops within 800 m of the point, each route direction's next up to 3 times there. */
	private static List<Object> departures(Data d, String gps, LocalDate day, int now) {
		if (!gps.matches("\\d{10}")) throw new IllegalArgumentException(gps);
		double lat = Integer.parseInt(gps.substring(0, 5)) / 2000.0, lon = Integer.parseInt(gps.substring(5)) / 2000.0;
		Map<Integer, List<Data.Call>> calls = d.timetable(day);
		List<Object> out = new ArrayList<>();
		for (Data.Stop s : d.stops.values().stream().filter(s -> Data.dist(lat, lon, s.lat, s.lon) <= 800)
				.sorted(Comparator.comparingDouble(s -> Data.dist(lat, lon, s.lat, s.lon))).limit(5).toList())
			for (Data.Dir x : d.departing.getOrDefault(s.id, List.of())) {
				List<String> times = new ArrayList<>();
				for (Data.Call c : calls.getOrDefault(s.id, List.of()))
					if (times.size() < 3 && c.trip().dir == x && !c.trip().last(c.idx()) && c.time() >= now - 3) times.add(Data.hhmm(c.time()));
				if (!times.isEmpty()) out.add(map("stop_id", sid(s.id), "route_id", rid(x.route.id), "direction_id", x.direction, "stop_times", times));
			}
		return out;
	}

	private static String arg(String[] a, int i, int last) {
		if (a.length != last + 1) throw new Status(404);
		return a[i];
	}

	private static int id(String s, String prefix) {
		if (!s.startsWith(prefix)) throw new Status(404);
		try {
			return Integer.parseInt(s.substring(prefix.length()));
		} catch (NumberFormatException e) {
			throw new Status(404);
		}
	}

	private static Data.Station station(Data d, String s) {
		Data.Station st = d.stations.get(id(s, "p_"));
		if (st == null) throw new Status(404);
		return st;
	}

	private static Data.Route route(Data d, String s) {
		Data.Route r = d.routes.get(id(s, "r_"));
		if (r == null) throw new Status(404);
		return r;
	}

	private static Data.Dir dir(Data d, Data.Route r, String s) {
		Data.Dir x = d.dir(r, id(s, ""));
		if (x == null) throw new Status(404);
		return x;
	}

	private static String sid(int id) { return String.format("s_%05d", id); }

	private static String rid(int id) { return String.format("r_%05d", id); }

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private void planner(HttpExchange x) throws IOException {
		try {
			if (!"/tst/getJourneyPlan.api".equals(x.getRequestURI().getPath())) {
				x.sendResponseHeaders(404, -1);
				return;
			}
			Map<String, String> q = new HashMap<>();
			String raw = x.getRequestURI().getRawQuery();
			if (raw != null)
				for (String kv : raw.split("&")) {
					int i = kv.indexOf('=');
					if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
				}
			send(x, "application/octet-stream", seal(Planner.plan(data, q)));
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			x.sendResponseHeaders(500, -1);
		} finally {
			x.close();
		}
	}

	/** Deflates (zlib) and encrypts the XML: 16 random bytes R, 16 more, then AES/CBC with IV = R xor mask. */
	static byte[] seal(String xml) throws Exception {
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream o = new DeflaterOutputStream(z)) { o.write(xml.getBytes(StandardCharsets.UTF_8)); }
		byte[] r = new byte[32], iv = new byte[16];
		RANDOM.nextBytes(r);
		for (int i = 0; i < 16; i++) iv[i] = (byte) (r[i] ^ IV_MASK[i]);
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(r);
		out.write(c.doFinal(z.toByteArray()));
		return out.toByteArray();
	}

	private static void send(HttpExchange x, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, body.length);
		x.getResponseBody().write(body);
	}
}
