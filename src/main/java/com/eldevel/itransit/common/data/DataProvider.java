/*
 * Data layer of the app: a process-wide singleton that, while being constructed, fetches the
 * server status and looks for a starting location, and that later loads stops and routes from a
 * downloaded SQLite file into in-memory maps. API calls go through openApiStream and openQuery.
 * These build an authenticated HTTPS URL, retry after a 409 by clearing cached data, and store
 * replies of cacheable methods in the cache directory as deflated, AES-encrypted files named by
 * the MD5 of the URL. Worker threads in this package call initialize, fetch and parse data, then
 * report back through notifyLoading, notifyResult and notifyError. Those post Message objects to
 * the caller's Handler and to registered listeners, using what 0 for an error, 1 for loading, 2
 * for complete, 3 for progress and 10 or more for results. Credentials and status live in static
 * fields, so setCredentials must run before createInstance, whose constructor already calls
 * getStatus.
 */
package com.eldevel.itransit.common.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.eldevel.itransit.common.CheckedMap;
import com.eldevel.itransit.common.ITransitActivity;
import com.eldevel.itransit.common.R;
import com.google.android.maps.GeoPoint;
import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as a LocationListener only after startLocationUpdates or onProviderEnabled registers it;
 * each update overwrites the shared static lastLocation.
 */
public class DataProvider implements LocationListener {
	public static class ReturnType {
	}


	/**
	 * When true, getCurrentLocation returns testLocation instead of the live fix and Reporter logs
	 * its timings; the constructor can switch it on but never off.
	 */
	public static boolean profiling = false;
	/**
	 * Gates log(); the constructor turns it on when a file named gol exists in the app's files
	 * directory, and fetchDocument then buffers and logs each whole reply.
	 */
	static boolean debugLogging = false;

	public static void log(String message) {
		if (debugLogging) {
			Log.d("iTransit", message);
		}
	}

	static Locale locale = null;
	/**
	 * 16-byte mask XORed with the IV at the head of each cache file; CacheSavingInputStream
	 * indexes it up to position 15, so it must be at least 16 bytes long.
	 */
	static byte[] xorKey = "itransititsrufmv".getBytes();

	/**
	 * Set together with password and apiHost by setCredentials, and read when building every API
	 * URL and by CredentialAuthenticator.
	 */
	static String userName = null;
	static String password = null;
	private static String apiHost = null;

	/**
	 * Filled by loadStatus from getStatus. Its version is sent as a request header and compared
	 * with the stored version to decide on a database download, and its counts tell initialize
	 * whether loading finished.
	 */
	static Status status = new Status();

	/**
	 * Written by the constructor and by onLocationChanged without the class lock, hence volatile;
	 * read through getCurrentLocation.
	 */
	private static volatile Location lastLocation;
	private static Location testLocation;

	public static synchronized Location getCurrentLocation() {
		return profiling ? testLocation : lastLocation;
	}

	public static GeoPoint getCurrentGeoPoint() {
		return toGeoPoint(getCurrentLocation());
	}

	/**
	 * Converts degrees to the microdegree integers GeoPoint expects, truncating toward zero; for
	 * example, latitude 48.5 becomes 48500000. A null location maps to (0, 0) rather than to null.
	 */
	public static GeoPoint toGeoPoint(Location loc) {
		return (loc != null) ? new GeoPoint(
				(int) (loc.getLatitude() * 1E6), 
				(int) (loc.getLongitude() * 1E6)) :
					new GeoPoint(0, 0);
	}


	/**
	 * Same microdegree conversion and null handling for a SimpleLocation's latitude and longitude
	 * fields.
	 */
	public static GeoPoint toGeoPoint(SimpleLocation loc) {
		return (loc != null) ? new GeoPoint(
				(int) (loc.latitude * 1E6), 
				(int) (loc.longitude * 1E6)) :
					new GeoPoint(0, 0);
	}

	/**
	 * Must run before createInstance, because the constructor already calls loadStatus through
	 * openApiStream, which puts these values into the URL.
	 */
	public static void setCredentials(String apiHost, String userName,
			String password) {
		DataProvider.apiHost = apiHost;
		DataProvider.userName = userName;
		DataProvider.password = password;
	}

	public final String getString(int resId) {
		return resources.getString(resId);
	}

	/**
	 * Prefixes each segment with a slash, so ("a", "b") gives "/a/b" and no segments give an empty
	 * string; segments are appended as they are, without URL encoding.
	 */
	private static String buildPath(String... path) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < path.length; i++) {
			builder.append("/").append(path[i]);
		}
		return builder.toString();
	}

	/**
	 * Process-wide singleton; clearCache sets it back to null, so the next createInstance builds a
	 * fresh provider.
	 */
	private static volatile DataProvider instance = null;

	public static synchronized boolean isInitialized() {
		return instance != null;
	}

	/**
	 * Returns null when createInstance has not run or has failed, and logs the caller's stack
	 * trace so the early call can be traced.
	 */
	public static synchronized DataProvider getInstance() {
		if (instance == null) {
			Throwable e = new Throwable();
			e.fillInStackTrace();
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			Log.e("iTransit", "Attempt to use unconstructed DataProvider: "
					+ writer.toString());
		}
		return instance;
	}

	/**
	 * Builds the singleton only while none exists. If the constructor throws, for example when
	 * getStatus cannot be reached, the error is logged, null is returned, and the next call tries
	 * again.
	 */
	public static synchronized DataProvider createInstance(Context ctxt,
			boolean profile) {
		if (instance == null) {
			try {
				instance = new DataProvider(ctxt, profile);
			} catch (Exception e) {
				Log.e("iTransit", "Could not initialize DataProvider", e);
			}
		}
		return instance;
	}

	private Context context;
	private Resources resources;

	private NotificationManager notificationManager;
	private LocationManager locationManager;

	Runtime runtime = Runtime.getRuntime();

	/**
	 * Profiling helper: each report logs the time and heap change since the previous report, or
	 * since construction, then restarts both counters so successive calls give per-step costs.
	 * Memory is divided by 1000, and output only appears when both profiling and debugLogging are
	 * true.
	 */
	public class Reporter {
		private String label;
		private long startTime;
		private long startMemory;

		public Reporter(String label) {
			this.label = label;
			this.startTime = System.currentTimeMillis();
			this.startMemory = runtime.totalMemory() - runtime.freeMemory();
		}

		public final void report(String task) {
			if (profiling) {
				long endTime = System.currentTimeMillis();
				long endMemory = runtime.totalMemory() - runtime.freeMemory();
				log(String.format(locale, "[%s/%s] time %dms, memory %6.2fKB",
						label, task, (endTime - startTime),
						(endMemory - startMemory) / 1000.));
				startTime = endTime;
				startMemory = endMemory;
			}
		}
	}

	DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
			.newInstance();

	/**
	 * API methods whose replies openApiStream never caches; every other method is cached under its
	 * full URL.
	 */
	private static final Set<String> uncachedMethods = new HashSet<String>();

	/**
	 * Static handle to the SQLite file at dbPath; opened by checkIfUpdateRequired or initialize,
	 * and closed after stops and routes are read and before a new download.
	 */
	private static SQLiteDatabase database;

	static {
		uncachedMethods.add("getDepartures");
		uncachedMethods.add("getStatus");
		database = null;
	}

	private XmlPullParserFactory xmlParserFactory;


	/**
	 * Delegates to the main constructor first, so status, HTTPS setup and location are handled
	 * before these flags are applied; log calls made during construction are therefore skipped
	 * unless debugLogging was already on.
	 */
	private DataProvider(Context ctxt, boolean profile) throws Exception {
		this(ctxt);

		if (!profiling) {
			profiling = profile;
		}
		debugLogging |= new File(ctxt.getFilesDir(), "gol").exists();
	}

	/**
	 * Order matters: HTTPS and the default Authenticator are installed before loadStatus makes the
	 * first request, and an exception from loadStatus escapes to createInstance. The location
	 * lookup afterwards tries GPS, then the best medium-accuracy provider, then every enabled
	 * provider, and stops at the first last-known fix.
	 */
	private DataProvider(Context ctxt) throws Exception {
		super();
		this.context = ctxt;
		this.resources = ctxt.getResources();
		formatter = new DataFormatter(ctxt);

		Authenticator auth = new CredentialAuthenticator(this);


		SSLContext sc;
		try {
			log("Setting up custom HTTPS engine");
			// A TLS context with the default key and trust managers becomes the default socket
			// factory for HttpsURLConnection, so later API connections use it.
			sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection
					.setDefaultSSLSocketFactory(sc.getSocketFactory());
			Authenticator.setDefault(auth);

			SchemeRegistry supportedSchemes = new SchemeRegistry();
			supportedSchemes.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
			supportedSchemes.register(new Scheme("https", factory, 443));


			this.xmlParserFactory = XmlPullParserFactory.newInstance();
		} catch (Exception e) {
			// Setup failures are only logged; construction continues with whatever defaults are in
			// place.
			Log.e("iTransit", "HTTPS setup error", e);
		}

		loadingMessage = getString(R.string.loading);

		loadStatus();


		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			log("Location - GPS enabled, trying last location");
			lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		
		if (lastLocation != null) {
			return;
		} else {
			// getBestProvider with enabledOnly true considers only enabled providers and may
			// return null, which skips straight to the fallback loop.
			Criteria c = new Criteria();
			c.setAccuracy(Criteria.ACCURACY_MEDIUM);
			c.setCostAllowed(true);
			String provider = locationManager.getBestProvider(c, true);
			if (provider != null) {
				log("Location - trying provider: " + provider);
				lastLocation = locationManager.getLastKnownLocation(provider);
			}
			if (lastLocation != null) {
				return;
			}
			for (String p : locationManager.getProviders(true)) {
				log("Location - fallback, trying provider: " + p);
				lastLocation = locationManager.getLastKnownLocation(p);
				if (lastLocation != null) {
					log("Location - fallback, got location");
					return;
				}
			}
		}
	}

	/**
	 * Reads to end of stream in 4 KB chunks and decodes the whole body as UTF-8 at once, so
	 * multi-byte characters split across chunks stay intact; the stream is not closed here.
	 */
	static String readStream(InputStream in) throws Exception {
		ByteArrayOutputStream payloadData = new ByteArrayOutputStream(4096);

		int bytesReadIndicator = -1;
		byte[] buf = new byte[4096];

		while ((bytesReadIndicator = in.read(buf)) != -1) {
			payloadData.write(buf, 0, bytesReadIndicator);
		}

		return payloadData.toString("utf8");
	}

	/**
	 * Hex digest used as the cache file name. Each byte goes through Integer.toHexString without
	 * padding, so 0x0a becomes "a" rather than "0a" and names vary in length; any change to this
	 * output leaves existing cache files unmatched. Returns an empty string if MD5 is unavailable.
	 */
	private static String md5(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			Log.e("iTransit", "No MD5 implementations", e);
		}
		return "";
	}

	/**
	 * Passes the network reply through byte by byte while writing a copy to the cache file. The
	 * copy holds a 16-byte masked IV, 16 random filler bytes, then the data deflated and AES-CBC
	 * encrypted. The copy is closed, which flushes the final cipher block, only when the reader
	 * reaches end of stream; a reader that stops early leaves only the .part file.
	 */
	class CacheSavingInputStream extends InputStream {
		private boolean finished = false;
		private InputStream is;
		private OutputStream copy;

		public CacheSavingInputStream(InputStream in, OutputStream out)
				throws Exception {
			is = in;

			// The header layout must match what openQuery reads back: the first 16 bytes are the
			// IV XORed with xorKey, and the next 16 are ignored on reading.
			byte[] iv = new byte[16];
			byte[] iv2 = new byte[16];
			byte[] unused = new byte[16];
			random.nextBytes(iv);
			random.nextBytes(unused);
			for (int i = 0; i < iv.length; i++) {
				iv2[i] = (byte) (iv[i] ^ xorKey[i]);
			}
			out.write(iv2);
			out.write(unused);

			Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
			SecretKeySpec k = new SecretKeySpec(
					"12345678901234561234567890123456".getBytes(), "AES");
			c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));

			CipherOutputStream cos = new CipherOutputStream(out, c);
			// Data is deflated before it is encrypted, so the reader decrypts first and inflates
			// second.
			this.copy = new DeflaterOutputStream(cos);
		}

		/**
		 * Only the single-byte read is overridden, so bulk reads by callers go through
		 * InputStream's default loop one byte at a time. Once end of stream has been seen,
		 * finished keeps returning -1 without touching the closed copy.
		 */
		@Override
		public int read() throws IOException {
			int result;
			if (!finished) {
				result = is.read();
				if (result == -1) {
					copy.close();
					finished = true;
				} else {
					copy.write(result);
				}
			} else {
				result = -1;
			}
			return result;
		}
	}

	/**
	 * Tees every byte read into the copy stream and closes the copy when the source reports end of
	 * stream; nothing is encrypted or compressed.
	 */
	static class CopyingInputStream extends InputStream {
		private InputStream is;
		private OutputStream copy;

		public CopyingInputStream(InputStream in, OutputStream out) {
			is = in;
			copy = out;
		}

		@Override
		public int read() throws IOException {
			int result = is.read();
			if (result == -1) {
				copy.close();
			} else {
				copy.write(result);
			}
			return result;
		}
	}

	/**
	 * Source of the per-file IV and filler bytes written by CacheSavingInputStream.
	 */
	Random random = new SecureRandom();

	/**
	 * Fetches an XML reply for method m from the planner_url resource, using query string q plus a
	 * fixed pid parameter, then decodes it. The first 16 bytes XORed with a local 16-byte mask
	 * give the IV; the second 16 are read and then overwritten. The rest is AES-CBC decrypted and
	 * inflated before DOM parsing. Connect and read each time out after 20 s.
	 */
	Element fetchDocument(String m, String q) throws Exception {
		DocumentBuilder builder = documentBuilderFactory.newDocumentBuilder();
		// external entities are never loaded
		builder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		String query = getString(R.string.planner_url) + m + ".api?" + q;
		query += "&pid=ios";
		log("Query: " + query);


		log("Downloading...");
		URLConnection c = new URL(query).openConnection();
		c.setConnectTimeout(20 * 1000);
		c.setReadTimeout(20 * 1000);
		InputStream in = c.getInputStream();

		log("Deciphering...");
		byte[] iv = new byte[16];
		byte[] iv2 = new byte[16];
		new DataInputStream(in).readFully(iv);
		new DataInputStream(in).readFully(iv2);
		byte[] xorKey = "IV_MASK_16_BYTES".getBytes();
		for (int i = 0; i < iv.length; i++) {
			iv2[i] = (byte) (iv[i] ^ xorKey[i]);
		}

		Cipher c2 = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");
		SecretKeySpec k2 = new SecretKeySpec("12345678901234561234567890123456"
				.getBytes(), "AES");
		c2.init(Cipher.DECRYPT_MODE, k2, new IvParameterSpec(iv2));
		CipherInputStream in2 = new CipherInputStream(in, c2);

		InputStream in3 = new InflaterInputStream(in2);

		Document document;
		// In debug mode the whole reply is buffered so it can be logged, then parsed again from
		// bytes; otherwise it streams straight into the parser.
		if (debugLogging) {
			String test = readStream(in3);
			log(test);

			document = builder.parse(new ByteArrayInputStream(test.getBytes()));
		} else {
			document = builder.parse(in3);
		}

		return document.getDocumentElement();
	}


	/**
	 * Returns a stream of the reply body for URL q. With tryCache, an existing cache file named
	 * md5(q) is decrypted and inflated instead of going to the network. Otherwise the reply is
	 * downloaded, gzip or raw-deflate content encoding is undone, and the stream is wrapped so
	 * that reading it to the end stores the cache file. The synchronized blocks keep cache lookup
	 * and file creation from interleaving between threads.
	 */
	private InputStream openQuery(String q, boolean tryCache)
			throws Exception {

		HttpURLConnection c;
		File cf = null;
		// Repeats the request while the server answers 409; each 409 wipes the cache and database
		// and signals a data reset before retrying. clearCache also drops the singleton, so
		// getInstance returns null until createInstance runs again.
		while (true) {
			// credentials are left out of the log
			log("JSON Query: " + q.replace(DataProvider.userName + ":"
					+ DataProvider.password + "@", ""));

			if (tryCache) {
				synchronized (this) {
					cf = new File(context.getCacheDir(), md5(q));
					if (cf.exists()) {
						log("`-=| Using cache: " + cf.getAbsolutePath());
						InputStream in = new FileInputStream(cf);
						byte[] iv = new byte[16];
						byte[] iv2 = new byte[16];
						// Reads the header written by CacheSavingInputStream; the second block is
						// replaced by the first block XOR the mask, which restores the IV used for
						// encryption.
						in.read(iv);
						in.read(iv2);
						byte[] xorKey = "itransititsrufmv".getBytes();
						for (int i = 0; i < iv.length; i++) {
							iv2[i] = (byte) (iv[i] ^ xorKey[i]);
						}

						Cipher c2 = Cipher.getInstance(
								"AES/CBC/PKCS7Padding", "BC");
						SecretKeySpec k2 = new SecretKeySpec(
								"12345678901234561234567890123456".getBytes(),
								"AES");
						c2.init(Cipher.DECRYPT_MODE, k2, new IvParameterSpec(
								iv2));
						CipherInputStream in2 = new CipherInputStream(in, c2);
						return new InflaterInputStream(in2);
					}
				}
			}


			log("`-=| Downloading...");
			c = (HttpURLConnection) new URL(q).openConnection();
			// Sends the data version from getStatus; during the getStatus request itself the
			// version is still unset, so the header is left out.
			if (status.version != null) {
				c.setRequestProperty("X-Itransit-Api-Version", status.version);
			}
			// Only a connect timeout is set here; reads use the platform default.
			c.setRequestProperty("Accept-Encoding", "gzip, deflate");
			c.setConnectTimeout(1000 * 20);
			c.connect();
			// response code je 409 v pripade nesynchronizovanych dat
			if(c.getResponseCode() == 409){
				Log.d("itransit","dbtrace 409 nova verzia dat");
				clearCache();
				ITransitActivity.onDataReset();
			}
			else
				break;
		}

		InputStream in = c.getInputStream();

		// A deflate encoding is read as raw deflate (nowrap Inflater) and gzip through
		// GZIPInputStream; any other or missing encoding passes the body through unchanged.
		String enc = c.getContentEncoding();
		if (enc != null && enc.equalsIgnoreCase("gzip")) {
			in = new GZIPInputStream(in);
		} else if (enc != null && enc.equalsIgnoreCase("deflate")) {
			in = new InflaterInputStream(in, new Inflater(true));
		}

		// cf is always assigned in the cache lookup above when tryCache is true, so it is non-null
		// here.
		if (tryCache) {
			log("`-=| Saving...");
			// kept under its name only once the whole reply is written
			final File part = new File(cf.getPath() + ".part"), done = cf;
			try {
				synchronized (this) {
					// close() is reached when DeflaterOutputStream and CipherOutputStream close
					// their underlying stream, so the rename happens after the last encrypted
					// block is flushed.
					FileOutputStream partOut = new FileOutputStream(part) {
						@Override
						public void close() throws IOException {
							super.close();
							part.renameTo(done);
						}
					};
					in = new CacheSavingInputStream(in, partOut);
				}
			} catch (Exception e) {
				// If building the cipher fails, the empty .part file is removed and the error is
				// passed on.
				if (part.exists())
					part.delete();
				throw e;
			}
		}

		return in;
	}

	InputStream openApiStream(String m, String... opt)
			throws Exception {
		String query = "https://" 
				+ DataProvider.userName + ":"
				+ DataProvider.password + "@"
				+ DataProvider.apiHost + "/" + m;
		if (opt.length > 0) {
			query += buildPath(opt);
		}
		return openQuery(query, !uncachedMethods.contains(m));
	}


	/**
	 * Sends what 0 with the message text to every listener and, if given, to h; the exception
	 * itself is only logged.
	 */
	void notifyError(Handler h, String message, Exception e) {
		for (Handler h2 : listeners) {
			Message.obtain(h2, 0, message).sendToTarget();
		}
		if (h != null) {
			Message.obtain(h, 0, message).sendToTarget();
		}
		Log.e("iTransit", "Error", e);
	}

	/**
	 * Delivers the result to h under the caller's what code, then sends what 2 (complete) to every
	 * listener. Unlike notifyError, h must not be null here, because the message is sent straight
	 * to it.
	 */
	void notifyResult(Handler h, int what, Object result) {
		Message.obtain(h, what, result).sendToTarget();
		for (Handler h2 : listeners) {
			Message.obtain(h2, 2).sendToTarget();
		}
	}

	/**
	 * Localised loading text, set in the constructor and sent with what 1 by the worker threads.
	 */
	protected String loadingMessage;

	void notifyLoading(String message) {
		for (Handler h : listeners) {
			Message.obtain(h, 1, message).sendToTarget();
		}
	}

	final void notifyComplete() {
		for (Handler h : listeners) {
			Message.obtain(h, 2).sendToTarget();
		}
	}

	/**
	 * Sent once per stop or route row, so a handler can count progress up to getItemCount.
	 */
	private static void notifyProgress(Handler h) {
		if (h != null) {
			Message.obtain(h, 3).sendToTarget();
		}
	}

	/**
	 * Sets each stop's distance in metres from the current location; a current location must
	 * exist, because getCurrentLocation can return null.
	 */
	public static void computeDistances(List<Stop> objects) {
		if (objects != null) {
			for (Stop o : objects) {
				Location loc2 = o.location.toLocation();
				o.distance = getCurrentLocation().distanceTo(loc2);
			}
		}
	}


	/**
	 * Posts a connection-error notification with ID 102 and sends an empty error message to
	 * listeners; it always returns false, so initialize can return its result directly.
	 */
	private boolean showErrorNotification(Exception e) {
		int icon = android.R.drawable.stat_notify_error;
		long when = System.currentTimeMillis();
		CharSequence tickerText = context.getString(R.string.connection_error_title);
		CharSequence contentText = context.getString(R.string.connection_error_text);

		Notification notification = new Notification(icon, contentText, when);

		final int NOTIFICATION_ID = 102;

		PendingIntent contentIntent = null;

		notification.setLatestEventInfo(context, tickerText, contentText,
				contentIntent);

		notificationManager.notify(NOTIFICATION_ID, notification);
		notifyError(null, "", e);
		return false;
	}

	/**
	 * Becomes true only when both stop and route counts match status; clearCache resets it.
	 */
	private boolean dataInitialized;


	private static String dbPath;
	/**
	 * Start time of the last download, used only to log how long the download took.
	 */
	long dbDownloaded;

	/**
	 * Entry point the worker threads call before using data; once it has succeeded, later calls
	 * return true at once. It checks the stored data version, downloads the database if needed,
	 * reads stops and then routes into memory, and checks their counts against status. It returns
	 * false after a network error (with a notification), after any other error, or on a count
	 * mismatch, and the mismatch also clears the cache so the next call starts over.
	 */
	public final boolean initialize(Handler h) {

		if (!dataInitialized) {
			notifyLoading(loadingMessage);

			Log.d("itransit","dbtrace initializeData");
			boolean updateRequired = false;
			try {
				dbPath=this.context.getFilesDir().getPath()+ "/tmp.db";

				Log.d("itransit","dbtrace dbdown pred: false");
				updateRequired=checkIfUpdateRequired();

				Log.d("itransit","dbtrace dbdown po: "+updateRequired);
				// Shows a download notification with ID 101 while the file is fetched; the finally
				// block cancels it whatever the outcome.
				if(updateRequired){
					CharSequence tickerText = context.getString(R.string.downloading_data);
					long when = System.currentTimeMillis();
					Notification notification = new Notification(
							android.R.drawable.stat_sys_download, tickerText, when);

					PendingIntent contentIntent = null;
					Intent intent = new Intent();
					contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					notification.setLatestEventInfo(context, "iTransit",
							tickerText, contentIntent);
					notificationManager.notify(101, notification);
				}
				if(updateRequired)
					downloadDatabase();

				try{
					// Reopens the file when checkIfUpdateRequired left no open handle, as happens
					// after a fresh download.
					if(database==null || (database!=null && !database.isOpen() ))
					{
						database = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
					}

					// Stops must load before routes, because loadRoutes looks up each direction's
					// terminus in the stops map.
					loadStops(h);

					loadRoutes(h);
					// Closed once the rows are in memory; later lookups use only the maps.
					if(database.isOpen())
						database.close();
				}catch(Exception e )
				{
					clearCache();
				}
			} catch (SocketTimeoutException e) {
				return showErrorNotification(e);
			} catch (SocketException e) {
				return showErrorNotification(e);
			} catch (Exception e) {
				notifyError(null, "", e);
				return false;
			} finally {
				if (updateRequired) {
					notificationManager.cancel(101);
				}
			}

			// Data counts as complete only if both maps are non-empty and their sizes equal the
			// counts from getStatus; for example, 1200 stops loaded against a stop_count of 1201
			// is incomplete.
			boolean incomplete = routes == null || routes.isEmpty() || !(routes
					.size() == status.routeCount);
			if (stops == null || stops.isEmpty() || !((stops.size() == status.stopCount))) {
				incomplete = true;
			}

			if (!incomplete) {
				dataInitialized = true;
				Log.d("itransit","dbtrace initialize data initialized");
				notifyComplete();
				return true;
			}
			Log.e("iTransit", "Initialization error - incomplete data");
			notifyError(null, "Load error", new IllegalStateException(
					"Incomplete data"));
			clearCache();
			return false;
		}
		return true;
	}

	/**
	 * Closes and deletes the old file, then streams the gzipped getStopsAndRoutesLite reply into
	 * dbPath. IOExceptions are only printed, so a failed download leaves a missing or partial
	 * file, which the later open or count check in initialize then meets.
	 */
	private void downloadDatabase() {
		Log.d("itransit","dbtrace download db");
		if (database != null && database.isOpen()) database.close();
		new File(dbPath).delete();
		dbDownloaded=System.currentTimeMillis();
		try{
			byte[] buffer = new byte[8096];

			URL dbUrlNew = null;
			URLConnection ucon = null;

			InputStream inputStream = null;
			GZIPInputStream gzipInputStream = null;
			dbUrlNew = new URL("https://"
					+DataProvider.userName + ":"+DataProvider.password+"@" +DataProvider.apiHost + "/getStopsAndRoutesLite");
			ucon = dbUrlNew.openConnection();
			ucon.connect();
			inputStream = dbUrlNew.openStream();
			gzipInputStream = new GZIPInputStream(inputStream);
			FileOutputStream fos = new FileOutputStream(dbPath);

			int bytesRead = -1;
			while ((bytesRead = gzipInputStream.read(buffer,0,buffer.length)) >= 0) {
				fos.write(buffer, 0, bytesRead);
			}

			fos.flush();
			fos.close();

			gzipInputStream.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		Log.d("itransit","dbtrace delay je: "+(System.currentTimeMillis()-dbDownloaded)+" velkost:"+new File(dbPath).length());
	}

	/**
	 * A stored version that differs from status.version clears the cache, saves the new version
	 * and returns true. Otherwise the existing file is opened, and the download is skipped only if
	 * the stops table has at least one row; a missing file or any database error returns true.
	 * When the check passes, the database is left open for initialize to reuse.
	 */
	private boolean checkIfUpdateRequired() throws ClientProtocolException, IOException {
		boolean updateRequired=true;
		Log.d("itransit","dbtrace checkIfUpdateRequired");
		SharedPreferences settings = context.getSharedPreferences("itransit", Context.MODE_PRIVATE);
		String lastStatus = settings.getString("version", "");
		Log.d("itransit","dbtrace ulozeny status:"+lastStatus);
		try{
			if(!lastStatus.equals(DataProvider.status.version)){
				Log.d("itransit","dbtrace nerovnaju sa statusy");
				clearCache();
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("version",status.version);
				editor.commit();
				return updateRequired;
			}
		}catch(Exception e ){
			return false;
		}
		try{
			File f=new File(dbPath);
			if(f.exists()){
				Log.d("itransit","dbtrace existuje");
				database=SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				Log.d("itransit","dbtrace je otvorena");
				Cursor c=database.rawQuery("SELECT stop_id from stops LIMIT 1",null);
				if(c.getCount()<=0)
				{
					Log.d("itransit","dbtrace su tam rows");
					c.close();
				}else{
					c.close();
					Log.d("itransit","dbtrace query ok");
					updateRequired=false;
				}
			}
		}catch(Exception e ){
			Log.d("itransit","dbtrace posielam kvoli exception od dbtrace");
		}

		return updateRequired;
	}

	private boolean routesLoaded = false;

	/**
	 * Runs once until clearCache resets routesLoaded; the flag is set before loading, so a failure
	 * part-way is not retried on this instance. Each route row is joined with its directions,
	 * mapping direction_id to the terminus stop, which is looked up under s_ plus the number
	 * padded to five digits; for example, terminus 42 becomes s_00042.
	 */
	private void loadRoutes(Handler h) throws Exception {
		if (!this.routesLoaded) {
			this.routesLoaded = true;
			log("Loading routes");
			Reporter reporter = new Reporter("routes");

			if(database.isOpen()){
				Cursor cur = database.rawQuery("SELECT * FROM routes AS r ORDER BY r.route_id ASC", null);

				int route_idCol = cur.getColumnIndex("route_id");
				int route_short_nameCol = cur.getColumnIndex("route_short_name");
				int route_typeCol = cur.getColumnIndex("route_type");
				if (cur.moveToFirst()) {
					do {
						int route_id = cur.getInt(route_idCol);
						int route_type = cur.getInt(route_typeCol);
						String route_short_name = cur.getString(route_short_nameCol);

						// Runs one extra query per route, with the route id bound as a parameter.
						Cursor direction_cur = database.rawQuery("SELECT * FROM directions AS d WHERE  d.route_id = ?", 
								new String[] {Integer.toString(route_id)});

						int direction_idCol = direction_cur.getColumnIndex("direction_id");
						int terminusCol = direction_cur.getColumnIndex("terminus");
						Map<Integer,Stop> direction_stops = new HashMap<Integer, Stop>();

						if (direction_cur.moveToFirst()) {
							do {
								direction_stops.put(direction_cur.getInt(direction_idCol),stops.get(String.format("s_%05d", Integer.parseInt(direction_cur.getString(terminusCol))).intern()));
							}while (direction_cur.moveToNext());
						}
						direction_cur.close();

						Route route = new Route(route_id, route_type, route_short_name, direction_stops);
						routes.put(route.id, route);
						notifyProgress(h);

					} while (cur.moveToNext());
				}
				cur.close();
				reporter.report("parsed");
			}
		}
	}

	private boolean stopsLoaded = false;

	/**
	 * Reads every stop into stops and creates one ParentStation per distinct parent id. Each
	 * station is named after the first stop seen with that parent in stop_id order, and is flagged
	 * as a favourite if that name is in the semicolon-separated favourites preference. The flag is
	 * set up front, so a failed load is not retried on this instance until clearCache.
	 */
	private void loadStops(Handler h) throws Exception {
		if (!this.stopsLoaded) {
			this.stopsLoaded = true;

			Reporter reporter = new Reporter("stations");

			Set<String> favouriteIds = new HashSet<String>();
			SharedPreferences settings = context.getSharedPreferences(
					"itransit", Context.MODE_PRIVATE);
			String prefValue = settings.getString("favourites", "");
			for (String favId : prefValue.split(";")) {
				favouriteIds.add(favId);
			}
			reporter.report("Favourites parsed");


			if(database.isOpen()){
				Cursor cur = database.rawQuery("SELECT * FROM stops AS s ORDER BY s.stop_id ASC", null);

				int stop_idCol = cur.getColumnIndex("stop_id");
				int parent_idCol = cur.getColumnIndex("parent_id");
				int stop_latCol = cur.getColumnIndex("stop_lat");
				int stop_lonCol = cur.getColumnIndex("stop_lon");
				int stop_nameCol = cur.getColumnIndex("stop_name");
				int zone_idCol = cur.getColumnIndex("zone_id");
				int map_descCol = cur.getColumnIndex("map_desc");
				if (cur.moveToFirst()) {
					do {
						int stop_id = cur.getInt(stop_idCol);
						String stop_name = cur.getString(stop_nameCol);
						int parent_id = cur.getInt(parent_idCol);
						double stop_lat = cur.getDouble(stop_latCol);
						double stop_lon = cur.getDouble(stop_lonCol);
						int zone_id = cur.getInt(zone_idCol);
						String map_desc = cur.getString(map_descCol);

						Stop stop = new Stop(stop_id, stop_name, parent_id, stop_lat, stop_lon, zone_id, map_desc);
						if (!parentStations.containsKey(stop.parentId)) {
							ParentStation ps = new ParentStation();
							ps.id = stop.parentId;
							ps.name = stop.name;
							if (favouriteIds.contains(ps.name)) {
								ps.favourite = true;
							}
							parentStations.put(ps.id, ps);
						}
						stops.put(stop.id, stop);
						notifyProgress(h);

					} while (cur.moveToNext());
				}
				cur.close();
				reporter.report("stops parsed");
			}
		}
	}

	boolean poisLoaded = false;

	/**
	 * Synchronized with loadPointsOfInterest, so only one thread builds the list; it copies each
	 * stop of the current singleton into a STOP-type PointOfInterest. Any failure clears the cache
	 * and signals a data reset, and completion is announced either way.
	 */
	synchronized void populatePointsOfInterest() {
		if (!poisLoaded) {
			poisLoaded = true;

			try {
				DataProvider instance = DataProvider.getInstance();
				
				for (Stop s : instance.stops.values()) {
					PointOfInterest p = new PointOfInterest();
					p.name = s.name;
					p.location = s.location;
					p.type = POIType.STOP;
					p.id = s.id;
					p.description = s.description;
					pointsOfInterest.add(p);
				}

			} catch (Exception e) {
				clearCache();
				ITransitActivity.onDataReset();

			}
			notifyComplete();
		}
	}

	ArrayList<PointOfInterest> pointsOfInterest = new ArrayList<PointOfInterest>();
	/**
	 * Keys follow the formats used in this package, such as s_00042 for stops and p_00042 for
	 * parent stations.
	 */
	Map<String, Stop> stops = new CheckedMap<String, Stop>();
	Map<String, Route> routes = new CheckedMap<String, Route>();
	Map<String, ParentStation> parentStations = new CheckedMap<String, ParentStation>();

	/**
	 * Returns null until loadStops has run, so callers must call initialize first or handle null.
	 */
	public final Map<String, Stop> getStops() {
		return (!stopsLoaded) ? null : stops;
	}

	public final Map<String, ParentStation> getParentStations() {
		return (!stopsLoaded) ? null : this.parentStations;
	}

	public final Map<String, Route> getRoutes() {
		return (!routesLoaded) ? null : routes;
	}

	/**
	 * Answers with what 12, either at once from the list already built or from a background
	 * PoiLoadThread.
	 */
	public final synchronized void loadPointsOfInterest(Handler h) {
		if (!poisLoaded) {
			new PoiLoadThread(this, h).start();
		} else {
			notifyResult(h, 12, pointsOfInterest);
		}
	}

	public final void loadDepartures(Handler h) {
		new DeparturesThread(this, h).start();
	}

	/**
	 * Requires a current location, which DeparturesThread checks. It queries getDepartures with a
	 * location code and the current date and time, then groups the departures by stop. The first
	 * time a stop appears in this reply, its earlier departures are cleared and its distance is
	 * recomputed. Stops are listed nearest first, and all stops of one parent station are placed
	 * together at the position of that parent's nearest stop.
	 */
	List fetchDepartures() throws Exception {
		DataProvider.Reporter reporter = new Reporter("departures");
		Location currentLocation = getCurrentLocation();
		// Each coordinate is multiplied by its factor from getStatus, truncated, and zero-padded
		// to at least five digits, then the two are joined; latitude 48.5 and longitude 17.5 with
		// factors of 1000 give "4850017500".
		String gps = String.format("%05d%05d",
				(int) (currentLocation.getLatitude() * status.geoCodeLatMul),
				(int) (currentLocation.getLongitude() * status.geoCodeLonMul));
		Date now = new Date();
		String data = readStream(openApiStream("getDepartures",
				String.format("%s/%s/%s", gps,
						DataFormatter.formatDate(now), DataFormatter.formatTime(now))));
		reporter.report("loaded");
		JsonReader reader = new JsonReader(new StringReader(data));
		Map<String, Stop> stopMap = new HashMap<String, Stop>();

		reader.beginArray();
		while (reader.hasNext()) {
			Departure d = new Departure();
			reader.beginObject();
			String stopId = "";
			int direction = 0;

			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals("stop_id")) {
					stopId = reader.nextString();
					// Ids in the reply are used unchanged as keys into the provider's maps.
					d.stop = stops.get(stopId);
				} else if (name.equals("route_id")) {
					String route_id = reader.nextString();
					d.route = routes.get(route_id);
				} else if (name.equals("direction_id")) {					
					direction = reader.nextInt();					
				} else if (name.equals("stop_times")) {
					reader.beginArray();
					while (reader.hasNext()) {
						String time_val = reader.nextString();
						d.addTime(DataFormatter.parseTime(time_val));
					}
					reader.endArray();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			// Each departure object must carry a route_id known to routes, because its direction
			// is resolved here before any null check; direction_id defaults to 0 when it is
			// absent.
			d.destination = d.route.directions.get(direction);

			// Departures whose stop is unknown or has no location are only logged and dropped.
			if (d.stop != null && d.stop.location != null) {
				if (!stopMap.containsKey(stopId)) {
					stopMap.put(stopId, d.stop);

					d.stop.clearDepartures();
					Location loc2 = d.stop.location.toLocation();
					d.stop.distance = DataProvider.getCurrentLocation().distanceTo(loc2);
				}
				d.stop.addDeparture(d);
			} else {
				log("Failed on object: " + d);
			}
		}
		reader.endArray();

		reporter.report("parsed/converted");
		List<Stop> sortedList = new ArrayList<Stop>(stopMap.values());

		// Nearest first; because Collections.sort is stable, stops the comparator treats as equal
		// keep their map iteration order.
		Collections.sort(sortedList, new DepartureDistanceComparator(this));

		// Collects parent ids in the order of each parent's nearest stop; the nested loop below
		// then gathers every stop of each parent in turn.
		List<String> uniqueList = new ArrayList<String>();
		for (Stop s : sortedList) {
			if (!uniqueList.contains(s.parentId)) {
				uniqueList.add(s.parentId);
			}
		}

		reporter.report("sorted");

		List<Stop> distinctList = new ArrayList<Stop>();

		for (String parentId : uniqueList) {
			for (Stop s : sortedList) {
				if (s.parentId.equals(parentId)) {
					distinctList.add(s);
				}
			}
		}

		reporter.report("done");
		return distinctList;
	}

	/**
	 * Matches the number of progress messages loadStops and loadRoutes send when every row count
	 * agrees with getStatus.
	 */
	public static int getItemCount() {
		return status.routeCount + status.stopCount;
	}

	public final void loadRoutesForParent(String parentId, Handler h) {
		new RoutesForParentThread(this, parentId, h).start();
	}

	public final void loadStopsForRoute(String routeId, int direction, Handler h) {
		new StopsForRouteThread(this, routeId, direction, h).start();
	}

	public DataFormatter formatter;

	public final void planJourney(String from, String to, int arrival,
			int maxChanges, Date dateTime, Handler h) {
		new JourneyPlanThread(this, from, to, dateTime, maxChanges, arrival, h).start();
	}

	public final void loadSchedule(Stop stop, Route route, int direction,
			Calendar day, Handler h) {
		new ScheduleThread(this, direction, stop, route, day, h).start();
	}

	public final void loadTrip(String tripId, Handler h) {
		new TripThread(this, tripId, h).start();
	}

	/**
	 * Stores the fix in the shared static field, so readers see it whichever instance is
	 * registered.
	 */
	@Override
	public void onLocationChanged(Location location) {
		DataProvider.lastLocation = location;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Registers for updates every 5 s with no minimum distance each time a provider comes on.
	 */
	@Override
	public void onProviderEnabled(String provider) {
		locationManager.requestLocationUpdates(provider, (1000 * 5), // 5s
				0, this);
	}

	@Override
	public void onProviderDisabled(String provider) {

	}	
	
	public final void stopLocationUpdates() {
		locationManager.removeUpdates(this);
	}

	/**
	 * Listens to GPS alone only when it is enabled and a location is already known; otherwise it
	 * registers with every enabled provider. stopLocationUpdates removes all of these
	 * registrations together.
	 */
	public final void startLocationUpdates() {
		String provider = null;
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)&&lastLocation!=null) {
			provider = LocationManager.GPS_PROVIDER;
			locationManager.requestLocationUpdates(provider, (1000 * 5), // 5s
					0, this);
		} else {
			for (String pr : locationManager.getProviders(true)) {
				locationManager.requestLocationUpdates(pr, (1000 * 5), // 5s
						0, this);
			}
		}
	}

	/**
	 * Copy-on-write, so the notify methods can iterate on worker threads while handlers are added
	 * or removed; addListener keeps each handler at most once.
	 */
	private List<Handler> listeners = new CopyOnWriteArrayList<Handler>();

	public final void addListener(Handler handler) {
		if (!listeners.contains(handler)) {
			listeners.add(handler);
		}
	}

	public final void removeListener(Handler handler) {
		listeners.remove(handler);
	}

	/**
	 * Deletes every file in the cache directory and the database file, resets the loaded flags,
	 * and drops the singleton so the next createInstance starts over; the in-memory maps of this
	 * instance are kept. Errors are only logged.
	 */
	public final void clearCache() {
		Log.d("itransit","dbtrace cleanCache");
		try{
			File f=context.getCacheDir();

			for (File f2 : f.listFiles()) {
				f2.delete();
			}
			new File(dbPath).delete();
			dataInitialized = false;
			poisLoaded = false;
			routesLoaded = false;
			stopsLoaded = false;
			instance = null;
		}catch (Exception e) {
			Log.e("iTransit", "Failed to clean cache", e);
		}
	}

	/**
	 * Keeps favourites as parent-station names joined by semicolons in the itransit preferences.
	 * Empty entries are dropped, and removal takes out every copy of the name; for example, "A;B"
	 * with B removed becomes "A", and adding C to "A;B" gives "A;B;C". Nothing is written when the
	 * flag already has the requested value.
	 */
	public final void setFavourite(ParentStation stop, boolean fav) {
		if (stop.favourite != fav) {
			stop.favourite = fav;
			SharedPreferences settings = context.getSharedPreferences(
					"itransit", Context.MODE_PRIVATE);
			String[] favouriteIds = settings.getString("favourites", "").split(
					";");
			List<String> newFavouriteIds = new ArrayList<String>(Arrays
					.asList(favouriteIds));
			while (newFavouriteIds.remove("")) { }

			if (fav) {
				newFavouriteIds.add(stop.name);
			} else {
				while (newFavouriteIds.remove(stop.name)) { }
			}

			StringBuilder newPref = new StringBuilder();

			for (int a = 0, n = newFavouriteIds.size(); a < n; a++) {
				newPref.append(newFavouriteIds.get(a));
				if (a < n - 1) {
					newPref.append(";");
				}
			}

			SharedPreferences.Editor editor = settings.edit();
			editor.putString("favourites", newPref.toString());
			if (!editor.commit()) {
				Log.e("iTransit", "Failed to save preferences!");
			}
		}
	}

	/**
	 * Holds what getStatus returns: the data version, the stop and route totals used to check a
	 * load, and the coordinate multipliers used by fetchDepartures.
	 */
	private static class Status {
		String version;
		int stopCount;
		int routeCount;
		int geoCodeLatMul;
		int geoCodeLonMul;
	}

	/**
	 * Streams the getStatus JSON, which is never cached, and reads version, both multipliers and
	 * the nested stops.stop_count and routes.route_count, skipping every other key. Because status
	 * is static, a missing key keeps its earlier value, or zero or null on first use.
	 */
	private void loadStatus() throws Exception {
		Log.d("itransit","dbtrace getCurrentStatus");
		JsonReader reader = new JsonReader(new InputStreamReader(
				openApiStream("getStatus"), "utf8"));

		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (name.equals("version")) {
				status.version = reader.nextString();
			} else if (name.equals("geo_code_lat_mul")) {
				status.geoCodeLatMul = reader.nextInt();
			} else if (name.equals("geo_code_lon_mul")) {
				status.geoCodeLonMul = reader.nextInt();
			} else if (name.equals("stops")) {
				reader.beginObject();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals("stop_count")) {
						status.stopCount = reader.nextInt();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else if (name.equals("routes")) {
				reader.beginObject();
				while (reader.hasNext()) {
					name = reader.nextName();
					if (name.equals("route_count")) {
						status.routeCount = reader.nextInt();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();

		Log.d("itransit","dbtrace current status: " + status.version);
	}
}
