/*
 * Parses a forecast XML string into a Forecast on a worker thread, then posts a callback to the
 * thread that called load. load first cuts two time-layout keys out of the raw text. A background
 * thread then builds a DOM and, while holding the class lock, stores those keys in the static
 * fields and runs parseDocument, which reads them from there. parseDocument fills forecast data,
 * zone offset, hazards and current conditions. The callback is posted whether parsing worked or
 * not, so callers must inspect the Forecast themselves.
 */
package com.solriria.weatherhere.forecast;

import android.os.Handler;

import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.util.TimeFormater;
import com.solriria.weatherhere.util.XmlParser;

import java.io.StringReader;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLLoader {

    /**
     * Layout keys for the 12-hour and 24-hour period names. They are written and read only under
     * the XMLLoader class lock, so two loads running at once cannot swap each other's keys
     * mid-parse.
     */
    private static String periodNames;
    private static String  periodNamesDay;

    /**
     * Needs a Looper on the calling thread, because the Handler made here binds to it and delivers
     * callback there. Returns at once, and parsing finishes later on its own thread.
     */
    public static void load(final Forecast forecast, final String xml, final Runnable callback) {
        final Handler handler = new Handler();
        final String names;
        final String namesDay;

        // get the name of the period (helps distinguish them)
        try {
            // Reads the 12-hour key from element text: start points at the '>' before k-p12h-n,
            // start + 1 skips it, and end stops at the next '<'.
            int start = xml.indexOf(">k-p12h-n");
            int end = xml.indexOf('<', start);
            names = xml.substring(start + 1, end);

            // this should be in first part of forecast xml
            end = xml.indexOf("Daily Maximum Temperature");
            start = xml.substring(0, end).lastIndexOf("k-p24h-n");
            end = xml.indexOf('\"', start);
            namesDay = xml.substring(start, end);
        } catch (final Exception e) {
            WeatherActivity.log("failed to get period names, can't parse XML");
            e.printStackTrace();
            // Without the keys no layout can be matched, so nothing is parsed but the callback is
            // still delivered.
            handler.post(callback);
            return;
        }

        /**
         * Process the xml in a separate thread to prevent the GUI from lagging.
         */
        final Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // keep the parser from resolving external entities
                    try {
                        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (final ParserConfigurationException e) {
                        // feature not supported by this parser
                    }
                    final DocumentBuilder db = dbf.newDocumentBuilder();
                    final StringReader sr = new StringReader(xml);
                    final InputSource is = new InputSource(sr);
                    final Document d = db.parse(is);
                    sr.close();
                    // The lock covers parseDocument as well as the writes, because parseDocument
                    // reads the static keys instead of taking them as arguments.
                    synchronized (XMLLoader.class) {
                        periodNames = names;
                        periodNamesDay = namesDay;
                        parseDocument(d, forecast);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                }
                handler.post(callback);
            }
        });
        thread.start();
    }

    /**
     * Each of the four sections has its own try block, so an exception in one is printed or logged
     * and the next section still runs.
     */
    private static void parseDocument(final Document doc, final Forecast forecast) {

        final XmlParser parser = new XmlParser(doc);
        try {
            final ForecastData data = new ForecastData();

            data.desc = parser.getValue("description");
            data.area_desc = parser.getValue("area-description");
            data.regionalPage = parser.getValue("credit");

            data.elevation = parser.getValue("height");

            data.minTemps = parser.getInfo("Daily Minimum Temperature");
            data.maxTemps = parser.getInfo("Daily Maximum Temperature");

            data.periods = parser.getInfo(periodNames);
            data.dayPeriods = parser.getInfo(periodNamesDay);
            // Date-like entries are dropped before colons become spaces. Both helpers edit the
            // arrays in place.
            data.periods = removeNonDayNames(data.periods);
            data.dayPeriods = removeNonDayNames(data.dayPeriods);
            data.periods = removeColonFromNames(data.periods);
            data.dayPeriods = removeColonFromNames(data.dayPeriods);
            data.chanceRain = parser.getInfo("12 Hourly Probability of Precipitation");
            data.descShort = parser.getInfo("Weather Type, Coverage, Intensity");
            // Two spellings of the weather and icon labels are tried, and the second is read only
            // when the first gives null.
            if (data.descShort == null) {
                data.descShort = parser.getInfo("Weather Type, Coverage, and Intensity");
            }
            data.descLong = parser.getInfo("Text Forecast");
            data.icons = parser.getInfo("Conditions Icon");
            if (data.icons == null) {
                data.icons = parser.getInfo("Conditions Icons");
            }
            forecast.addForecastData(data);
        } catch (final Exception e) {

            e.printStackTrace();
        }

        try {
            forecast.setZoneOffset(parser.getValue("start-valid-time"));
        } catch (final Exception e) {
            e.printStackTrace();
        }

        try {
            // An existing hazard set on the Forecast is kept, and hazardTextURL is then not read.
            // Otherwise the pieces are joined with no separator.
            if (!forecast.hasHazards()) {
                String hazardURL = "";
                final String[] hazardParts = parser.getValues("hazardTextURL");
                for (final String line : hazardParts) {
                    hazardURL += line;
                }
                final Hazards hazards = new Hazards(hazardURL);
                forecast.setHazards(hazards);
            }
        } catch (final Exception e) {
            WeatherActivity.log("Error loading hazard data from xml");
        }

        // current weather
        try {
            final Day current = forecast.getCurrentDay();

            final String timeStamp = parser.getCurrentValue("current");
            final Date date = TimeFormater.parseDWMLTime(timeStamp);
            if (date != null) {
                // if the forecast is over 2 1/2 hrs old, reject it
                final Date twoAndAHalfHours = new Date((long) (System.currentTimeMillis() - (1000L * 60L * 60L * 2.5)));
                if (date.before(twoAndAHalfHours)) {
                    WeatherActivity.log("date to old from xml forecast");
                    return;
                }
                current.setUpdateTime(TimeFormater.formatDate(date));
            }
            log(current.getUpdateTime());

            // Keeps the text before <units>. If that tag is absent, indexOf gives -1, substring
            // throws, and the remaining current fields stay unset.
            String currentTemp = parser.getCurrentValue("apparent");
            currentTemp = currentTemp.substring(0, currentTemp.indexOf("<units>"));
            current.setCurrentTemp(currentTemp);

            final String icon = parser.getCurrentValue("conditions-icon");
            // An icon already on the day wins. A new one is taken only when none exists and the
            // URL passes isGoodIconURL.
            if (current.icon == null && isGoodIconURL(icon)) {
                current.icon = icon;
                WeatherActivity.log("icon " + icon);
            }
            current.setCurrentDesc(parser.getCurrentValue("Weather Type, Coverage, Intensity"));
            current.setWindSpeed(parser.getCurrentValue("sustained"));
            current.setDewpoint(parser.getCurrentValue("dew point"));
            current.setHumidity(parser.getCurrentValue("humidity"));
            current.setBarometer(parser.getCurrentValue("pressure"));
            current.setWindDirection(parser.getCurrentValue("direction"));
            current.setWindGusts(parser.getCurrentValue("gust"));
            current.setVisibility(parser.getCurrentValue("visibility"));
        } catch (final Exception e) {
            WeatherActivity.log("Error loading current conditions from xml");
        }
    }

    /**
     * Replaces each colon with a space in place, so a:b becomes a b, and returns the same array.
     * Null entries are skipped, and a null array comes back null.
     */
    private static String[] removeColonFromNames(final String[] periods) {
        String[] newPeriods;
        if (periods == null) {
            return periods;
        }
        for (int i = 0; i < periods.length; i++) {
            if (periods[i] != null && periods[i].contains(":")) {
                periods[i] = periods[i].replace(":", " ");
            }
        }
        newPeriods = periods;
        return newPeriods;
    }

    /**
     * Compacts the entries not starting with 20 to the front and returns a trimmed copy. For {20x,
     * Mon, Tue}, pos ends at 2, the input becomes {Mon, Tue, Tue} and {Mon, Tue} is returned. If
     * every entry starts with 20, the untouched input is returned whole.
     */
    private static String[] removeNonDayNames(final String[] periods) {
        String[] newPeriods;
        if (periods == null) {
            return periods;
        }
        // drop entries that are dates
        int pos = 0;
        for (int i = 0; i < periods.length; i++) {
            if (!periods[i].startsWith("20")) {
                periods[pos++] = periods[i];
            }
        }
        if (pos < 1) {
            newPeriods = periods;
        } else {
            newPeriods = new String[pos];
            System.arraycopy(periods, 0, newPeriods, 0, newPeriods.length);
        }
        return newPeriods;
    }

    /**
     * Needs a slash not at the end, a dot, and no NULL text: a/b.png passes, while a/ and
     * a/NULL.png fail.
     */
    public static boolean isGoodIconURL(final String url) {
        return url != null && !url.contains("NULL") && url.contains("/") && !url.endsWith("/") && url.contains(".");
    }

    public static void log(final String[] items) {
        if (items == null) WeatherActivity.log("item - null"); else
            for (final String item : items)
                WeatherActivity.log("item - " + item);
    }

    public static void log(final String item) {
        WeatherActivity.log("item - " + item);
    }

}
