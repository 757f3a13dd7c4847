/*
 * Turns a legacy XML point forecast into a populated Forecast. loadAsync first scans the raw XML
 * text on the calling thread for the 12-hour period key and the daily maximum and minimum
 * temperature keys, storing them in static fields. It then parses the DOM on a new thread and runs
 * parseDocument, which reads those static keys. parseDocument fills the forecast series, hazard
 * zone identifiers and, only when the forecast has no observations yet, current conditions. The
 * callback is posted through a Handler made on the calling thread on every path, whether or not
 * parsing succeeds.
 */
package app.nws;

import android.os.Handler;

import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Icon;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import app.util.GeoMath;
import app.util.UnitConversions;
import app.util.WeatherTextUtils;
import app.util.XmlStationReader;

/**
 * LegacyForecastLoader
 */
public class LegacyForecastLoader {

    /**
     * Written by loadAsync and read by parseDocument on the worker thread, so loadAsync must run
     * first; parseDocument may swap the two daily keys.
     */
    private static String periodName12h;
    private static String dailyMaxKey;
    private static String dailyMinKey;

    /**
     * return average of supplied int-strings
     *
     * @param intStrings
     * @return
     */
    private static int averageInt(String[] intStrings) {
        // Uses integer division, so {"50","55"} gives 105 / 2 = 52. An empty array throws
        // ArithmeticException, and a null array or a non-integer entry also throws; the only
        // caller catches these.
        int result = 0;

        for(String is : intStrings) {
            result += Integer.parseInt(is);
        }

        return result / intStrings.length;
    }

    /**
     * return false if null, null-laced, or contains no label
     *
     * @param iconText
     * @return
     */
    private static boolean isValidLabel(String iconText) {
        // Needs a slash that is not the last character plus a dot somewhere, so "a/b.png" passes
        // and "a/b/" fails.
        return iconText != null && ! iconText.contains("NULL") &&
                iconText.contains("/") && iconText.endsWith("/") == false &&
                iconText.contains(".");
    }

    /**
     * parse a legacy xml forecast on a background thread, then post the callback
     *
     * @param forecast - non-null forecast object to populate
     * @param data
     * @param callback
     */
    public static void loadAsync(final Forecast forecast, final String data, final Runnable callback) {
        final String xml = data;
        // A Handler built with no arguments binds to the calling thread's Looper, so the callback
        // later runs on the calling thread, which must have a Looper.
        final Handler handler = new Handler();

        try {
            String conditionsTag = ">k-p12h-n";

            int keyPoint = xml.indexOf(conditionsTag);
            int endTagPoint = xml.indexOf('<', keyPoint);
            // The key is the element text that follows ">" and runs up to the next "<".
            periodName12h = xml.substring(keyPoint + 1, endTagPoint);

            String maxKey = "Daily Maximum Temperature";
            // Takes the last "k-p24h-n" before the first "Daily Maximum Temperature" and reads up
            // to the next double quote (char 34). If the label is missing, indexOf returns -1 and
            // substring(0, -1) throws, which sends control to the catch below.
            int bestDailySpot = xml.substring(0, xml.indexOf(maxKey)).lastIndexOf("k-p24h-n");
            int closeQuote = xml.indexOf(34, bestDailySpot); // quote
            dailyMaxKey = xml.substring(bestDailySpot, closeQuote);

            String minKey = "Daily Minimum Temperature";
            bestDailySpot = xml.substring(0, xml.indexOf(minKey)).lastIndexOf("k-p24h-n");
            closeQuote = xml.indexOf(34, bestDailySpot); // quote
            dailyMinKey = xml.substring(bestDailySpot, closeQuote);

        } catch(Exception ex) { // post the callback anyway
            android.util.Log.d("LegacyForecastLoader", "failed to get period names, can't parse XML");
            ex.printStackTrace();
            // Posting here keeps the promise that the callback runs even when no parse thread is
            // started.
            handler.post(callback);
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();

                    // escaped ampersands are replaced with a placeholder before parsing
                    String doctoredResponse = xml.replaceAll("&amp;", "replacedAmpersand");
                    // The placeholder is later turned back into "&" for the icon values and the
                    // hazard URL.
                    StringReader stringReader = new StringReader(doctoredResponse);

                    InputSource is = new InputSource(stringReader);
                    Document document = db.parse(is);
                    stringReader.close();

                    parseDocument(document, forecast, xml);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sits outside the try, so the callback is posted after both success and failure.
                handler.post(callback);
            }
        }).start();
    }

    /**
     * Work is split into separate try blocks so that a failure while reading forecast series does
     * not stop the zone offset, hazard or observation steps that follow.
     */
    private static void parseDocument(Document document, Forecast forecast, String xml) {
        XmlStationReader xreader = new XmlStationReader(document);

        try {
            XmlForecastData xmlFcstData = new XmlForecastData();

            xmlFcstData.description  = xreader.getText("description");
            xmlFcstData.areaDescription = xreader.getText("area-description");
            xmlFcstData.credit = xreader.getText("credit");
            xmlFcstData.height = xreader.getText("height");

            // Read from the raw XML text rather than the DOM: it is whatever lies between
            // 'dataSource="' and "Netcdf".
            xmlFcstData.dataSource = WeatherTextUtils.extractBetween(xml, "dataSource=\"", "Netcdf", 0);

            String tempmin = "Daily Minimum Temperature";
            String tempmax = "Daily Maximum Temperature";
            xmlFcstData.minTemps = xreader.getValues(tempmin);
            xmlFcstData.maxTemps = xreader.getValues(tempmax);

            try {
                // If the average minimum is above the average maximum, for example 70 against 50,
                // both the arrays and the static keys are swapped. dailyLabels below is then read
                // from the key that now names the maximum series. Any exception from averageInt
                // leaves both unchanged.
                if(averageInt(xmlFcstData.minTemps) > averageInt(xmlFcstData.maxTemps)) { // minimums above maximums: swap temps and keep keys paired
                    String tempKey  = dailyMaxKey;
                    dailyMaxKey = dailyMinKey;
                    dailyMinKey = tempKey;

                    String[] tempTemps = xmlFcstData.maxTemps;
                    xmlFcstData.maxTemps = xmlFcstData.minTemps;
                    xmlFcstData.minTemps = tempTemps;
                }
            } catch (Exception ex) { ex.printStackTrace(); }

            xmlFcstData.periodLabels = xreader.getValues(periodName12h);
            xmlFcstData.dailyLabels = xreader.getValues(dailyMaxKey);

            // drop entries that start with "20" (dates)
            xmlFcstData.periodLabels = removeDateEntries(xmlFcstData.periodLabels);
            // removeDateEntries calls startsWith on each element, so a null element throws. The
            // outer catch then skips forecast.populate.
            xmlFcstData.dailyLabels = removeDateEntries(xmlFcstData.dailyLabels);

            // colons are replaced by spaces
            xmlFcstData.periodLabels = replaceColons(xmlFcstData.periodLabels);
            xmlFcstData.dailyLabels = replaceColons(xmlFcstData.dailyLabels);

            xmlFcstData.precipChances = xreader.getValues("12 Hourly Probability of Precipitation");

            xmlFcstData.weatherTypes = xreader.getValues("Weather Type, Coverage, Intensity");

            if(xmlFcstData.weatherTypes == null) {
                // Falls back to a second spelling of the series name when the first yields null.
                xmlFcstData.weatherTypes = xreader.getValues("Weather Type, Coverage, and Intensity");
            }

            xmlFcstData.textForecast = xreader.getValues("Text Forecast");
            xmlFcstData.icons = xreader.getValues("Conditions Icon");
            if(xmlFcstData.icons == null) {
                xmlFcstData.icons = xreader.getValues("Conditions Icons");
            }

            // recreate ampersands
            if(xmlFcstData.icons != null && xmlFcstData.icons.length > 0) {
                for(int fixSpot = 0; fixSpot < xmlFcstData.icons.length; fixSpot++) {
                    xmlFcstData.icons[fixSpot] = xmlFcstData.icons[fixSpot].replaceAll("replacedAmpersand", "&");
                }
            }

            // Reached only when no earlier step in this block threw.
            forecast.populate(xmlFcstData);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        try {
            String startTime = xreader.getText("start-valid-time");
            forecast.parseZoneOffset(startTime);

        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // try and load any legacy hazard info into the forecast ...
        try {
            String hazardUrl = xreader.getText("hazardTextURL");
            // Ampersands must be restored before the parameter extraction below, because "&" is
            // the end delimiter for each value.
            hazardUrl = hazardUrl == null ? null : hazardUrl.replace("replacedAmpersand", "&");
            hazardUrl = (hazardUrl != null) ? hazardUrl.replace("http:", "https:") : null;
            logItem(hazardUrl);
            forecast.setHazardTextUrl(hazardUrl);

            // Each identifier is the text between its "name=" parameter and the next "&".
            String desk = WeatherTextUtils.extractBetween(hazardUrl, "warnzone=", "&", 0);
            forecast.setForecastZone(desk);

            desk = WeatherTextUtils.extractBetween(hazardUrl, "warncounty=", "&", 0);
            forecast.setCounty(desk);

            desk = WeatherTextUtils.extractBetween(hazardUrl, "firewxzone=", "&", 0);
            forecast.setFireWeatherZone(desk);

            logItem(NwsUrls.wwaShowUrl(forecast));
        } catch(Exception ex) {
            android.util.Log.d("LegacyForecastLoader", "Error loading hazard data from xml");
            ex.printStackTrace();
        }

        // current conditions are only read when the forecast has no observations
        if(forecast.hasObservations()) { return; }

        try {
            // Station and observations are attached before they are filled, so values set before a
            // failure in this block stay on the forecast.
            Station station = new Station();
            Observations observations = new Observations();
            station.setObservations(observations);
            forecast.setStation(station);

            String curr = xreader.getValue("current");
            observations.setObservedAt(curr);
            android.util.Log.d("LegacyForecastLoader", "parseDocument: " + curr);

            String app = xreader.getValue("apparent");
            // Cuts the value before "<units>". If that marker is absent, substring(0, -1) throws
            // and the rest of the observations are skipped.
            app = app.substring(0, app.indexOf("<units>"));
            if(WeatherTextUtils.isMeaningful(app)) {
                observations.setTemperature(GeoMath.parseDoubleOrNaN(WeatherTextUtils.keepNumericChars(app)));
            }

            // Read from the raw XML with the current-observations data marker as the anchor, not
            // through the DOM reader.
            String summ = WeatherTextUtils.extractAfter(xml, "<weather-conditions weather-summary=\"", "\"", "<data type=\"current observations\">");
            observations.setSummary(summ);

            String icon = xreader.getValue("conditions-icon");
            // The XML icon is used only when the icon has no source yet and the label is valid.
            // Otherwise a code derived from the summary is tried, under the same two conditions.
            if(! observations.getIcon().hasSource() && isValidLabel(icon)) {
                observations.getIcon().setSource(icon);
            } else {
                icon = Icon.codeForDescription(observations.getSummary());
                if(! observations.getIcon().hasSource() && isValidLabel(icon)) {
                    observations.getIcon().setSource(icon);
                }
            }

            String sust = xreader.getValue("sustained");
            if(WeatherTextUtils.isMeaningful(sust)) {
                // A value with both "G" and "MPH" is cut before the "G" and kept unscaled, so
                // "15G25 MPH" gives 15. Any other value is passed through applyWindFactor.
                if(sust.contains("G") && sust.contains("MPH")) {
                    sust = sust.substring(0, sust.indexOf("G"));
                    observations.setWindSpeed(GeoMath.parseDoubleOrNaN(WeatherTextUtils.keepNumericChars(sust)));
                } else {
                    observations.setWindSpeed(UnitConversions.applyWindFactor(GeoMath.parseDoubleOrNaN(WeatherTextUtils.keepNumericChars(sust))));
                }
            }

            String areab = xreader.getValue("area-description");
            station.setRegion(areab);

            String loc = WeatherTextUtils.extractAfter(xml, "<point latitude=\"", "\"", "<data type=\"current observations\">");
            double lat = GeoMath.parseDoubleOrNaN(loc);
            String lon = WeatherTextUtils.extractAfter(xml, "longitude=\"", "\"", "<data type=\"current observations\">");
            double lng = GeoMath.parseDoubleOrNaN(lon);
            station.setLatitude(lat);
            station.setLongitude(lng);

            String dew = xreader.getValue("dew point");
            if(WeatherTextUtils.isMeaningful(dew)) {
                // Unlike parseDoubleOrNaN, parseDouble throws on text it cannot read. That
                // exception ends the block and leaves the later fields unset.
                observations.setDewPoint(Double.parseDouble(WeatherTextUtils.stripToNumber(dew)));
            }

            String hume = xreader.getValue("humidity");
            if(WeatherTextUtils.isMeaningful(hume)) {
                observations.setHumidity(Double.parseDouble(WeatherTextUtils.stripToNumber(hume)));
            }

            String pressure = xreader.getValue("pressure");
            if(WeatherTextUtils.isMeaningful(pressure)) {
                observations.setBarometricPressure(Double.parseDouble(WeatherTextUtils.stripToNumber(pressure)));
            }

            String dir = xreader.getValue("direction");
            if(WeatherTextUtils.isMeaningful(dir)) {
                // Text that mentions "degree" is read as a number of degrees; anything else is
                // treated as a compass direction.
                if(dir.toLowerCase().contains("degree")) {
                    observations.setWindDirection(GeoMath.parseDoubleOrNaN(WeatherTextUtils.keepNumericChars(dir)));
                } else {
                    observations.setWindDirection(UnitConversions.compassToDegrees(dir));
                }
            }

            String gust = xreader.getValue("gust");
            if(WeatherTextUtils.isMeaningful(gust)) {
                if(gust.contains("G") && gust.contains("MPH")) {
                    gust = gust.substring(0, gust.indexOf("G"));
                    observations.setGust(GeoMath.parseDoubleOrNaN(WeatherTextUtils.keepNumericChars(gust)));
                } else {
                    observations.setGust(UnitConversions.applyWindFactor(GeoMath.parseDoubleOrNaN(WeatherTextUtils.keepNumericChars(gust))));
                }
            }

            String visi = xreader.getValue("visibility");
            if(WeatherTextUtils.isMeaningful(visi)) {
                // Visibility is read as miles and stored in feet.
                observations.setVisibility(UnitConversions.milesToFeet(Double.parseDouble(WeatherTextUtils.stripToNumber(visi))));
            }

        } catch(Exception ex) {
            // The exception is only logged here, and any fields filled before it remain set.
            android.util.Log.d("LegacyForecastLoader", "Error loading current conditions from xml");
        }
    }

    /**
     * replace colons with spaces in a string array
     *
     * @param labels
     * @return the input string array, with colons replaced by spaces
     */
    private static String[] replaceColons(String[] labels) {
        // A null array passes through as null.
        if(labels == null) { return null; }

        for(int i = 0; i < labels.length; i++) {
            if(labels[i] != null && labels[i].contains(":")) {
                labels[i] = labels[i].replace(":", " ");
            }
        }

        return labels;
    }

    /**
     * remove date entries by compacting labels to front.
     *
     * @param labels
     * @return
     */
    private static String[] removeDateEntries(String[] labels) {
        if(labels == null) { return null; }

        int keepers = 0;

        // Compacts in place, so the caller's array is changed. For example
        // {"20x","Tonight","Monday"} becomes {"Tonight","Monday","Monday"}, and the trimmed copy
        // {"Tonight","Monday"} is returned.
        for(int i = 0; i < labels.length; i++) { // squish entries not starting with "20" to front
            if(! labels[i].startsWith("20")) {
                labels[keepers] = labels[i];
                keepers++;
            }
        }

        // When every entry starts with "20", nothing was moved, so the original array is returned
        // unchanged.
        if(keepers < 1) { return labels; } // don't return a dangling empty array

        String[] clean = new String[keepers];
        System.arraycopy(labels, 0, clean, 0, keepers);

        return clean;
    }

    /**
     * write item to the debug log
     *
     * @param item
     */
    public static void logItem(String item) {
        // String concatenation turns a null item into "item - null" rather than throwing.
        android.util.Log.d("LegacyForecastLoader", "item - " + item);
    }
}
