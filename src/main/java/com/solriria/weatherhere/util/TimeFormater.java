/*
 * Converts weather-feed time strings into display text. Strings are read either through
 * android.text.format.Time, after appending a UTC marker and switching to the device zone, or
 * through SimpleDateFormat patterns passed to parseDate with a start offset, which returns null on
 * a failed match instead of throwing. Several parsers try a primary pattern and then a simpler
 * fallback, and overwrite the year with the current one because the source text has none. Output
 * goes through formatDate, which yields null for a null Date, so failures reach callers as null
 * rather than exceptions.
 */
package com.solriria.weatherhere.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TimeFormatException;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeFormater {

	/**
	 * Returns something like 5:30am, in the current time zone
	 */
	public static String getTime(String t) {
		String time;
		// Appending Z makes the text read as UTC, so the zone switch below shifts it into the
		// device zone; a parse failure gives null and the text N/A.
		Time temp = getTimeObject(t + "Z");
		if (temp == null)
			time = "N/A";
		else {
			temp.switchTimezone(Time.getCurrentTimezone());
			time = getTime(temp);
		}
		return time;
	}

	/**
	 * Same flow as getTime(String), but a failed parse gives an empty string instead of N/A.
	 */
	public static String getDate(String t) {
		String time;
		Time temp = getTimeObject(t + "Z");
		if (temp == null)
			time = "";
		else {
			temp.switchTimezone(Time.getCurrentTimezone());
			time = getDate(temp);
		}
		return time;
	}

	public static String getDateAndTime(String t) {
		// The string is parsed twice, once for each part; bad input yields "N/A " with a trailing
		// space.
		return getTime(t) + " " + getDate(t);
	}

	/**
	 * returns string of the time of day
	 * 
	 * @param t in millisecond
	 */
	public static String getTime(long t, Context c) {
		return DateUtils.formatDateTime(c, t, DateUtils.FORMAT_SHOW_TIME);
	}
	
	public static String getDateAndTime(long t, Context c) {
		return DateUtils.formatDateTime(c, t, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
	}
	
	public static String getTimeFrom(long t) {
		// Minute resolution means spans shorter than a minute are not reported in seconds.
		return DateUtils.getRelativeTimeSpanString(t, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/**
	 * Builds a 12-hour clock by hand: hour 0, minute 5 gives "12:05am"; hour 15, minute 30 gives
	 * "3:30pm"; hour 12 keeps 12 and takes pm.
	 */
	private static String getTime(Time t) {
		if (t == null)
			return "";

		String time = "";
		if (t.hour == 0)
			time += 12;
		else if (t.hour < 10)
			time += "0" + t.hour;
		else if (t.hour > 12)
			time += t.hour - 12;
		else
			time += t.hour;
		time += ":";
		if (t.minute < 10)
			time += "0" + t.minute;
		else
			time += t.minute;
		if (t.hour >= 12)
			time += "pm";
		else
			time += "am";

		return time;
	}

	private static String getDate(Time t) {
		if (t == null)
			return "";

		// Time.month is zero-based, so adding one maps it onto the 1 to 12 range of
		// convertToMonthName; month 4 becomes 5, i.e. "May".
		String date = convertToMonthName(t.month + 1);
		date += " " + t.monthDay + ",";
		date += " " + t.year;
		return date;
	}

	/**
	 * Any value outside 1 to 12 yields an empty name.
	 */
	private static String convertToMonthName(int month) {
		String name = "";
		switch (month) {
		case (1):
			name = "Jan";
			break;
		case (2):
			name = "Feb";
			break;
		case (3):
			name = "Mar";
			break;
		case (4):
			name = "Apr";
			break;
		case (5):
			name = "May";
			break;
		case (6):
			name = "Jun";
			break;
		case (7):
			name = "Jul";
			break;
		case (8):
			name = "Aug";
			break;
		case (9):
			name = "Sep";
			break;
		case (10):
			name = "Oct";
			break;
		case (11):
			name = "Nov";
			break;
		case (12):
			name = "Dec";
			break;
		default:
			name = "";
		}
		return name;
	}

	public static Time getTimeObject(String time) {
		try {
			Time t = new Time();
			// Malformed input throws TimeFormatException, which is logged and turned into null.
			t.parse(time);
			return t;
		} catch (TimeFormatException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static SimpleDateFormat getDWMLFormat() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzz");
	}

	public static SimpleDateFormat getDWMLBackupFormat() {
		// With no zone field, the text is read in the JVM default time zone.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}

	public static SimpleDateFormat getCurrentXMLFormat() {
		// Locale.US lets English day and month names parse whatever the device locale is.
		return new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.US);
	}

	public static Date getCurrentXMLTime(String time) {
		try {
			SimpleDateFormat f = getCurrentXMLFormat();
			return parseDate(time, f, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Date parseDWMLTime(String time) {
		return parseDWMLTime(time, getDWMLFormat(), getDWMLBackupFormat());
	}

	public static Date parseDWMLTime(String time, SimpleDateFormat f, SimpleDateFormat f2) {
		Date date = null;
		try {
			date = parseDate(time, f, 0);
			// A null here means the zoned pattern did not match, so the zoneless backup pattern is
			// tried.
			if (date == null) {
				date = parseDate(time, f2, 0);
			}
			return date;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Parses the time starting at the given position and sets it to the current year
	 */
	public static Date getDateFromQuickForecast(String time, int position) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("dd MMM hh:mm zzz", Locale.US);
			f.setLenient(true);
			Calendar c = Calendar.getInstance();
			// The patterns have no year field, so the parsed date lands in 1970; the current year
			// is captured here and written over it afterwards.
			int year = c.get(Calendar.YEAR);
			Date date = parseDate(time, f, position);
			if (date == null) {
				f.applyPattern("MMM dd, hh:mm a zzz");
				parseDate(time, f, position);
			}
			// Parses again with whichever pattern f now holds; if that fails, setTime receives
			// null, and the resulting exception makes the method return null.
			c.setTime(f.parse(time, new ParsePosition(position)));
			c.set(Calendar.YEAR, year);
			return c.getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the trailing UTC offset in milliseconds, or 0 if there is none. For
	 * "...T16:30:00-05:00", sub becomes "-05", which is -5, giving -18000000.
	 */
	public static int getTimeZone(String time) {
		try {
			if (time != null) {
				int zoneOffset = time.lastIndexOf("+");
				if (zoneOffset < 0)
					zoneOffset = time.lastIndexOf("-");
				if (zoneOffset >= 0) {
					// When the last minus directly follows another minus, the substring starts
					// after it, so the digits are read without a sign.
					if (zoneOffset > 0 && time.charAt(zoneOffset - 1) == '-')
						zoneOffset += 1;
					// A string with no offset still finds a date hyphen: "...-03T16:30:00" gives
					// sub "03T16", which fails to parse, so 0 is returned.
					String sub = time.substring(zoneOffset);
					if (sub.length() >= 1) {
						int colinIndex = sub.indexOf(":");
						if (colinIndex >= 0)
							sub = sub.substring(0, colinIndex);
						// drop trailing minute zeros but keep the two hour digits
						int digitsStart = Character.isDigit(sub.charAt(0)) ? 0 : 1;
						// "-0500" is trimmed to "-050" and then "-05", which parses as -5 hours.
						while (sub.length() - digitsStart > 2 && sub.charAt(sub.length() - 1) == '0') {
							sub = sub.substring(0, sub.length() - 1);
						}
						int timeZone = Integer.parseInt(sub);
						// Only whole hours are kept.
						return timeZone * 60 * 60 * 1000;
					}
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * parses the time that follows "Last Update on" (or the start of the string) and formats it
	 */
	public static String parseHTMLTime(String time) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("d MMM h:mm a zzz", Locale.US);
			// 14 is the length of "Last Update on", so parsing starts just past the phrase.
			int index = time.indexOf("Last Update on");
			if (index >= 0)
				index += 14;
			else
				index = 0;
			Date date = parseDate(time, f, index);
			if (date == null) {
				f.applyPattern("d MMM h:mm a");
				date = parseDate(time, f, index);
			}
			if (date != null) {
				Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				c.setTime(date);
				c.set(Calendar.YEAR, year);
				date = c.getTime();
			}
			// If both patterns fail, date stays null and formatDate returns null.
			return formatDate(date);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * get time this way: [hour][am/pm],[full day of week] example:
	 * 
	 * "10AM,Wednesday"
	 */
	public static String getTimeAndDayOfWeek(Date d) {
		// Uses the default locale and zone, so day names follow the device language.
		return formatDate(d, new SimpleDateFormat("ha,EEEE"));
	}

	/**
	 * @return something like "4:00PM, May 20 2011" in the given time zone
	 */
	public static String formatDate(Date d, TimeZone t) {
		SimpleDateFormat output = new SimpleDateFormat("h:mma, MMM dd yyyy");
		output.setTimeZone(t);
		return formatDate(d, output);
	}

	public static String formatTime(Date d, TimeZone timeZone) {
		SimpleDateFormat output = new SimpleDateFormat("h:mma");
		output.setTimeZone(timeZone);
		return formatDate(d, output);
	}

	/**
	 * formats date to format: 2:15AM, May 03 2011 (current time zone)
	 */
	public static String formatDate(Date d) {
		return formatDate(d, new SimpleDateFormat("h:mma, MMM dd yyyy z"));
	}

	/**
	 * Any exception from format is swallowed and leaves null, the same result as a null Date.
	 */
	public static String formatDate(Date d, SimpleDateFormat output) {
		String time = null;
		if (d != null) {
			try {
				time = output.format(d);
			} catch (Exception e) {

			}
		}
		return time;
	}

	public static Date parseDate(String instring, SimpleDateFormat pattern, int startFrom) {
		Date d = null;
		try {
			// Lenient mode rolls out-of-range fields over, so 32 Jan becomes 1 Feb; it also
			// changes the caller's formatter. The ParsePosition overload returns null on a
			// mismatch, which the fallback chains test for.
			pattern.setLenient(true);
			d = pattern.parse(instring, new ParsePosition(startFrom));
		} catch (Exception e) {
			// could not parse
			e.printStackTrace();
		}
		return d;
	}
}
