/*
 * Parses an hourly forecast XML document by plain string searching, filling an Hours object and
 * the Forecast's location, state, elevation and credit URL. loadInBackground runs parseForecast on
 * a new thread and posts onSuccess or onFailure through a Handler created on the calling thread.
 * The value helpers cut out one element's text and read up to 168 <value> entries, and
 * parseValidTimes reads the matching start times from the time layout keyed k-p1h-n1-0. Each
 * section of parseForecast has its own try, so a failure in one keeps the values set before it.
 * Hours then sanitizes the values and derives feels-like and snow totals.
 */
package app.nws;

import android.os.Handler;
import android.util.Log;

import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hours;

import app.util.GeoMath;
import app.util.WeatherTextUtils;

public class XmlForecastLoader {

    /**
     * Null or empty text, as left by a rewritten nil value, gives NaN.
     */
    private static double parseDoubleOrNaN(String value) {
        if (null == value || 0 == value.length()) {
            return Double.NaN;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            return Double.NaN;
        }
    }

    /**
     * Finds open, skips to the end of that start tag, and takes the text up to close. Self-closing
     * nil values are rewritten as empty pairs so they parse to NaN and keep their slot. Slots past
     * the last value stay 0.0, and a missing open, > or close returns null.
     */
    private static double[] parseHourlyValues(String xml, String open, String close) {
        final int start = xml.indexOf(open);
        if (0 > start) {
            return null;
        }
        // indexOf returns -1 when no > follows, so a valueStart of 0 signals failure.
        final int valueStart = xml.indexOf(">", start) + 1;
        if (1 > valueStart) {
            return null;
        }
        final int valueEnd = xml.indexOf(close, valueStart);
        if (0 > valueEnd) {
            return null;
        }
        String temperatures = xml.substring(valueStart, valueEnd);
        temperatures = temperatures.replace("<value xsi:nil=\"true\"/>", "<value></value>");

        final double[] hourlyTemps = new double[168];
        int pos = 0;
        int parsed = 0;
        while (parsed < hourlyTemps.length) {
            final int openValue = temperatures.indexOf("<value>", pos);
            if (0 > openValue) {
                break;
            }
            // A <value> with no closing tag makes substring throw; parseForecast catches that.
            final int closeValue = temperatures.indexOf("</value>", openValue);
            // Adding 7 skips the length of "<value>".
            final String temp = temperatures.substring(openValue + 7, closeValue);
            hourlyTemps[parsed] = parseDoubleOrNaN(temp);
            pos = closeValue;
            ++parsed;
        }

        return hourlyTemps;
    }

    /**
     * A missing layout key returns null, which Hours receives directly. A layout with no closing
     * </time-layout> makes substring throw, and because parseForecast calls this outside any try,
     * loadInBackground then posts onFailure.
     */
    private static String[] parseValidTimes(String xml) {
        final int layoutStart = xml.indexOf("<layout-key>k-p1h-n1-0</layout-key>");
        if (0 > layoutStart) {
            return null;
        }
        final int layoutEnd = xml.indexOf("</time-layout>", layoutStart);
        xml = xml.substring(layoutStart + 34, layoutEnd);

        final String[] timeArray = new String[168];
        int pos = 0;
        int parsedTimes = 0;
        while (parsedTimes < timeArray.length) {
            final int timeStart = xml.indexOf("<start-valid-time>", pos);
            if (0 > timeStart) {
                break;
            }
            final int timeEnd = xml.indexOf("</start-valid-time>", timeStart);
            // Adding 18 skips the length of "<start-valid-time>". Slots past the last time stay
            // null.
            timeArray[parsedTimes] = xml.substring(timeStart + 18, timeEnd);
            pos = timeEnd;
            ++parsedTimes;
        }

        return timeArray;
    }

    private static String[] parseHourlyStrings(String xml, String open, String close) {
        final int start = xml.indexOf(open);
        if (0 > start) {
            return null;
        }
        final int valueStart = xml.indexOf(">", start) + 1;
        if (1 > valueStart) {
            return null;
        }
        final int valueEnd = xml.indexOf(close, valueStart);
        if (0 > valueEnd) {
            return null;
        }
        String weather = xml.substring(valueStart, valueEnd);
        weather = weather.replace("<value xsi:nil=\"true\"/>", "<value></value>");

        final String[] weatherArray = new String[168];
        int pos = 0;
        int parsed = 0;
        while (parsed < weatherArray.length) {
            final int openValue = weather.indexOf("<value>", pos);
            if (0 > openValue) {
                break;
            }
            final int closeValue = weather.indexOf("</value>", openValue);
            weatherArray[parsed] = weather.substring(openValue + 7, closeValue);
            pos = closeValue;
            ++parsed;
        }
        return weatherArray;
    }

    /**
     * Unlike parseHourlyValues, this searches for open again before each value, so each occurrence
     * of the element contributes only its first <value>.
     */
    private static double[] parseMarineValues(String xml, String open) {
        if (!xml.contains(open)) {
            return null;
        }
        final double[] values = new double[168];
        int pos = 0;
        int parsed = 0;
        while (parsed < values.length) {
            final int typeStart = xml.indexOf(open, pos);
            if (0 > typeStart) {
                break;
            }
            final int openValue = xml.indexOf("<value>", typeStart);
            if (0 > openValue) {
                break;
            }
            final int closeValue = xml.indexOf("</value>", openValue);
            final String value = xml.substring(openValue + 7, closeValue);
            values[parsed] = parseDoubleOrNaN(value);
            pos = closeValue;
            ++parsed;
        }
        return values;
    }

    public static void loadInBackground(final Forecast forecast, final String xml, final Runnable onSuccess, final Runnable onFailure, final boolean hourly) {
        final Handler handler = new Handler();
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    parseForecast(xml, forecast, hourly);
                    // onSuccess is posted only when forecast.hasHourly() is true after parsing.
                    if (!forecast.hasHourly()) {
                        handler.post(onFailure);
                    } else {
                        handler.post(onSuccess);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.post(onFailure);
                }
            }
        });
        t.start();
    }

    private static void parseForecast(String xml, Forecast forecast, boolean hourly) {
        Hours hours = new Hours(parseValidTimes(xml), hourly);
        try {
            String description = WeatherTextUtils.extractTagText(xml, "area-description");
            // When area-description is absent, the text after the first comma of description is
            // taken as the state. The description is cut back to the part before the comma only
            // when that state text also appears earlier. For example, "City, ST" sets state "ST"
            // and stays whole, while "ST City, ST" becomes "ST City".
            if (null == description) {
                description = WeatherTextUtils.extractTagText(xml, "description");
                if (null != description) {
                    final int stateIndex = description.indexOf(",") + 1;
                    if (0 < stateIndex && stateIndex < description.length()) {
                        final String state = description.substring(stateIndex).trim();
                        forecast.setState(state);
                        final int location = description.indexOf(state);
                        if (0 <= location && location < stateIndex - 1) {
                            final int end = stateIndex - 1;
                            description = description.substring(0, end);
                        }
                    }
                }
            }
            if (null != description) {
                forecast.setLocation(description);
            }
            final String elevation = WeatherTextUtils.extractTagText(xml, "height");
            if (null != elevation) {
                forecast.setElevation(GeoMath.parseDoubleOrNaN(elevation));
            }
            final String url = WeatherTextUtils.extractTagText(xml, "credit");
            forecast.setUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Opening markers are plain substrings matched at their first occurrence, and the
            // closing tag ends the block. For example, "sustained" reads the sustained wind-speed
            // block up to </wind-speed>.
            hours.setTemperatures(parseHourlyValues(xml, "temperature type=\"hourly\"", "</temperature>"));
            hours.setPrecipProbabilities(parseHourlyValues(xml, "probability-of-precipitation", "</probability-of-precipitation>"));
            hours.setWindSpeeds(parseHourlyValues(xml, "sustained", "</wind-speed>"));
            hours.setPrecipAmounts(parseHourlyValues(xml, "hourly-qpf", "</hourly-qpf>"));

            // The inner try keeps the four series above set if any of these further series fails.
            try {
                hours.setDewPoints(parseHourlyValues(xml, "dew point", "</temperature>"));
                hours.setWindGusts(parseHourlyValues(xml, "type=\"gust\"", "</wind-speed>"));
                hours.setWindDirections(parseHourlyValues(xml, "direction", "</direction>"));
                hours.setCloudCovers(parseHourlyValues(xml, "cloud-amount", "</cloud-amount>"));
                hours.setHumidities(parseHourlyValues(xml, "humidity", "</humidity>"));
                hours.setSummaries(parseHourlyStrings(xml, "weather", "</weather>"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Marine values are looked for only between the first water-state marker and its
            // closing tag, with nil values rewritten in the same way.
            final int start = xml.indexOf("water-state");
            if (0 <= start) {
                final int end = xml.indexOf("</water-state>", start);
                if (0 <= end) {
                    Log.d("LegacyHourlyLoader", "loading marine data");
                    String marine = xml.substring(start, end);
                    marine = marine.replace("<value xsi:nil=\"true\"/>", "<value></value>");
                    hours.setWaveHeights(parseMarineValues(marine, "waves type=\"significant\""));
                    hours.setWindWaveHeights(parseMarineValues(marine, "<waves type=\"wind\""));
                    hours.setSwellHeights(parseMarineValues(marine, "<swell type=\"wind\""));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These run whichever sections above failed, so Hours is always sanitized and derived
        // before it is stored on the Forecast.
        hours.sanitizeValues();
        hours.computeFeelsLike();
        hours.computeSnowAccumulations();

        forecast.setHours(hours);
    }
}
