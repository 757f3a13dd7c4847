package app.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parsing and formatting of the service time stamps and of the times the app shows. Parsers
 * return null for input they cannot read, null included.
 */
public class DateParser {

  /**
   * The device's 12/24 hour setting, set by the application. Hour labels follow it.
   */
  public static boolean use24HourFormat;

  /**
   * ISO 8601 with an offset, "2011-05-20T16:00:00-05:00". Each call builds a new formatter, so
   * callers never share one SimpleDateFormat instance.
   */
  public static SimpleDateFormat getPrimaryFormat() {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
  }

  /**
   * The same without an offset; the time is then read in the device's zone.
   */
  public static SimpleDateFormat getSecondaryFormat() {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
  }

  public static SimpleDateFormat defaultFormat() {
    return getPrimaryFormat();
  }

  public static SimpleDateFormat isoFormat() {
    return getPrimaryFormat();
  }

  /**
   * Parses from position startFrom on. This sets leniency on the caller's formatter object.
   */
  public static Date parse(String text, DateFormat format, int startFrom) {
    try {
      format.setLenient(true);
      return format.parse(text, new ParsePosition(startFrom));
    } catch (Exception e) {
      // could not parse
      return null;
    }
  }

  /**
   * Tries the pattern with a zone first and falls back to the one without.
   */
  public static Date parseWithFormats(String text, SimpleDateFormat format, SimpleDateFormat backupFormat) {
    Date date = parse(text, format, 0);
    return date != null ? date : parse(text, backupFormat, 0);
  }

  public static Date parseDate(String text) {
    return parseWithFormats(text, getPrimaryFormat(), getSecondaryFormat());
  }

  /**
   * The observation time of the XML station feed, "Fri, 20 May 2011 16:53:00 -0500".
   */
  public static Date parseRfc822Date(String text) {
    return parse(text, new SimpleDateFormat("E, d MMM yyyy HH:mm:ss Z", Locale.US), 0);
  }

  /**
   * Returns the trailing UTC offset in whole hours, or 0 if there is none: "...T16:30:00-05:00"
   * gives -5. The offset is taken as written, daylight saving included, as the callers compare it
   * with offsets that include it.
   */
  public static int parseOffsetHours(String time) {
    try {
      if (time != null) {
        int zoneOffset = time.lastIndexOf("+");
        if (zoneOffset < 0)
          zoneOffset = time.lastIndexOf("-");
        if (zoneOffset >= 0) {
          if (zoneOffset > 0 && time.charAt(zoneOffset - 1) == '-')
            zoneOffset += 1;
          String sub = time.substring(zoneOffset);
          if (sub.length() >= 1) {
            int colonIndex = sub.indexOf(":");
            if (colonIndex >= 0)
              sub = sub.substring(0, colonIndex);
            // drop trailing minute zeros but keep the two hour digits: "-0500" gives "-05"
            int digitsStart = Character.isDigit(sub.charAt(0)) ? 0 : 1;
            while (sub.length() - digitsStart > 2 && sub.charAt(sub.length() - 1) == '0') {
              sub = sub.substring(0, sub.length() - 1);
            }
            return Integer.parseInt(sub);
          }
        }
      }
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Returns null for a null date or if formatting throws.
   */
  public static String formatDate(Date date, DateFormat format) {
    if (date == null) return null;
    try {
      return format.format(date);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * "2:15AM, May 03 2011 CDT" in the device's zone.
   */
  public static String format(Date date) {
    return formatDate(date, new SimpleDateFormat("h:mma, MMM dd yyyy z"));
  }

  /**
   * "4:00PM" in the given zone.
   */
  public static String format(Date date, TimeZone timeZone) {
    SimpleDateFormat output = new SimpleDateFormat("h:mma");
    output.setTimeZone(timeZone);
    return formatDate(date, output);
  }

  /**
   * Hour label and weekday, split by a comma: "10AM,Wednesday", or "10:00,Wednesday" under the
   * 24 hour setting. The date is shifted by offsetMillis before it is formatted in the device's
   * zone.
   */
  public static String formatLabel(Date date, int offsetMillis) {
    if (date == null) return null;
    return formatDate(new Date(date.getTime() + offsetMillis), labelFormat());
  }

  /**
   * As formatLabel, without a shift: the hour as the device's clock shows it.
   */
  public static String formatLabelUtc(Date date) {
    return formatDate(date, labelFormat());
  }

  private static SimpleDateFormat labelFormat() {
    return new SimpleDateFormat(use24HourFormat ? "HH:mm,EEEE" : "ha,EEEE");
  }

  /**
   * The date the given number of days from today, "May 20".
   */
  public static String dateForOffset(int days) {
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.DAY_OF_YEAR, days);
    return formatDate(calendar.getTime(), new SimpleDateFormat("MMM d"));
  }

  /**
   * The time of day of t, in milliseconds, as the device shows times.
   */
  public static String formatTime(long t, Context context) {
    return DateUtils.formatDateTime(context, t, DateUtils.FORMAT_SHOW_TIME);
  }

  public static String formatUpdateTime(long t, Context context) {
    return formatTime(t, context);
  }

  public static String formatDateTime(long t, Context context) {
    return DateUtils.formatDateTime(context, t, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
  }

  public static String formatTimestamp(long t, Context context) {
    return formatDateTime(t, context);
  }
}
