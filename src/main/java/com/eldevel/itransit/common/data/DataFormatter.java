package com.eldevel.itransit.common.data;

import android.content.Context;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates and times as the API and the screens write them.
 */
public class DataFormatter {
	private final Context context;

	public DataFormatter(Context context) {
		this.context = context;
	}

	/** The date as the API paths take it, e.g. 20261216. */
	public static String formatDate(Date date) {
		return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
	}

	/** The time of day, e.g. 08:05. */
	public static String formatTime(Date date) {
		return new SimpleDateFormat("HH:mm", Locale.US).format(date);
	}

	public static String formatJourneyTime(Date date) {
		return formatTime(date);
	}

	public static String formatJourneyDate(Date date) {
		return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(date);
	}

	/**
	 * A time "HH:mm" of today; hours of 24 and more fall on the next day, e.g. 24:10 is 00:10
	 * tomorrow.
	 */
	public static Date parseTime(String time) {
		String[] parts = time.split(":");
		int hours = Integer.parseInt(parts[0]);
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, hours / 24);
		c.set(Calendar.HOUR_OF_DAY, hours % 24);
		c.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** Whole minutes from the first to the second, negative when the second is earlier. */
	public static int minutesBetween(Date from, Date to) {
		return (int) ((to.getTime() - from.getTime()) / 60000);
	}

	public static int minutesBetween(Calendar from, Calendar to) {
		return minutesBetween(from.getTime(), to.getTime());
	}

	/** The text without its accents, e.g. "Ústí" gives "Usti". */
	public static String normalize(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	public static int parseNumber(String text) {
		return Integer.parseInt(text.trim());
	}

	/** e.g. 35 min, 1 h 05 min */
	public final String formatDuration(int minutes) {
		return minutes < 60 ? minutes + " min"
				: String.format(Locale.US, "%d h %02d min", minutes / 60, minutes % 60);
	}

	/**
	 * The time left until a departure: "now", minutes within the hour, then the time of day in
	 * the device's format.
	 */
	public final String formatDeparture(Date departure) {
		int minutes = minutesBetween(new Date(), departure);
		if (minutes <= 0) {
			return "now";
		}
		return minutes < 60 ? minutes + " min"
				: android.text.format.DateFormat.getTimeFormat(context).format(departure);
	}
}
