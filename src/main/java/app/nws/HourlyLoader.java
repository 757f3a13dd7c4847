package app.nws;

import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hours;
import com.solriria.weatherhere.model.Icon;
import com.solriria.weatherhere.model.Period;

import org.json.JSONObject;

import app.util.UnitConversions;
import app.util.WeatherTextUtils;

/**
 * HourlyLoader
 *
 * Handles hourly forecast building from various sources.
 */
public class HourlyLoader {

    public static Hours buildHours(Period[] hourlies, boolean processOverviews, boolean justChance) {

        String[] times = new String[hourlies.length];
        double[] temps = new double[hourlies.length];
        double[] chances = new double[hourlies.length];
        double[] speeds = new double[hourlies.length];
        double[] directions = new double[hourlies.length];
        double[] amounts = new double[hourlies.length];
        double[] gusts = new double[hourlies.length];
        double[] dewPoints = new double[hourlies.length];
        double[] clouds = new double[hourlies.length];
        double[] humidity = new double[hourlies.length];
        String[] summaries = new String[hourlies.length];
        double[] waveHeights = new double[hourlies.length];
        double[] windWaveHeights = new double[hourlies.length];
        double[] swellHeights = new double[hourlies.length];

        for (int i = 0; i < hourlies.length; i++) {
            try {
                times[i] = hourlies[i].startTime;
                temps[i] = hourlies[i].temperature;

                if(justChance) {
                    chances[i] = Math.round(hourlies[i].precipProbability);
                    speeds[i] = hourlies[i].windSpeed;
                    directions[i] = hourlies[i].windDirection;
                    amounts[i] = hourlies[i].precipAmount;
                    gusts[i] = hourlies[i].windGust >= 20 ? hourlies[i].windGust : Double.NaN; // gusts below 20 are not shown
                    dewPoints[i] = hourlies[i].dewPoint;
                    clouds[i] = Math.round(hourlies[i].cloudCover);
                    humidity[i] = Math.round(hourlies[i].humidity);
                } else {
                    speeds[i] = parseRangeAverage(hourlies[i].windSpeedText);
                    directions[i] = UnitConversions.compassToDegrees(hourlies[i].windDirectionText);
                    chances[i] = parseIconLabel(hourlies[i].precipProbabilityText);
                    summaries[i] = hourlies[i].summary;
                    gusts[i] = Double.NaN;
                }
            } catch (NumberFormatException nfex) {
                // failures to parse are ignored
            }
        }

        Hours hours = new Hours(times, processOverviews);
        hours.setTemperatures(temps);
        hours.setPrecipProbabilities(chances);
        hours.setWindSpeeds(speeds);
        hours.setWindDirections(directions);
        hours.setPrecipAmounts(amounts);
        hours.setWindGusts(gusts);
        hours.setDewPoints(dewPoints);
        hours.setCloudCovers(clouds);
        hours.setHumidities(humidity);
        hours.setSummaries(summaries);
        hours.setWaveHeights(waveHeights);
        hours.setWindWaveHeights(windWaveHeights);
        hours.setSwellHeights(swellHeights);

        return hours;
    }

    /**
     * extract the numeric label of an icon path; for a split icon, average both labels
     * or use whichever one is present. 0 if none found
     *
     * @param label
     * @return
     */
    private static double parseIconLabel(String label) {
        double temp  = 0.0;
        double temp1 = temp;
        double temp2 = temp;

        try {
            if (!Icon.hasSubpath(label)) {
                String icon = Icon.extractPath(label);
                if (Icon.hasLabel(icon)) {
                    label = Icon.getLabel(icon);
                    temp1 = Double.parseDouble(label);
                    temp = temp1;
                }
                return temp;
            } else {
                String icon   = Icon.getFirstSegment(label);
                String subicon = Icon.stripRoot(label);

                if (Icon.hasLabel(icon) && Icon.hasLabel(subicon)) {
                    temp1 = Double.parseDouble(Icon.getLabel(icon));
                    temp2 = Double.parseDouble(Icon.getLabel(subicon));
                    temp = (temp1 + temp2) / 2.0;
                } else if (Icon.hasLabel(icon)) {
                    label = Icon.getLabel(icon);
                    temp  = Double.parseDouble(label);
                } else if (Icon.hasLabel(subicon)) {
                    label = Icon.getLabel(subicon);
                    temp = Double.parseDouble(label);
                }
            }
            return temp;
        } catch (NumberFormatException nfex) { nfex.printStackTrace(); }
        return 0.0;
    }

    /**
     * return the average of two numbers separated by " to ", the second possibly followed by text
     *
     * @param possibleRange string containing a range or a single value
     * @return average unless no " to " found, then the value found before a space
     */
    private static double parseRangeAverage(String possibleRange) {
        double result;

        int index = possibleRange.indexOf(" to ");
        if(index > 0) {
            double first = Double.parseDouble(possibleRange.substring(0, index));
            index += 4;
            double last  = Double.parseDouble(WeatherTextUtils.keepNumericChars(possibleRange.substring(index)));

            result = (first + last) / 2.0;
        } else {
            index = possibleRange.trim().indexOf(" ");

            if(index > 0) {
                String temp = possibleRange.substring(0, index);
                result = Double.parseDouble(temp);
            } else {
                result = Double.parseDouble(WeatherTextUtils.keepNumericChars(possibleRange));
            }
        }

        return result;
    }

    /**
     * extract values from a Forecast json response object
     *
     * @param forecast - forecast object to populate
     * @param jsonResponse
     * @param justChance
     */
    public static boolean loadFromForecastJson(Forecast forecast, String jsonResponse, boolean justChance) {
        // now process the based-on-forecast-text Hours
        try {
            JSONObject jsonObject = new JSONObject(jsonResponse);

            Period[] list = ForecastParser.parsePeriods(jsonObject);

            Hours hours = buildHours(list, justChance, false);
            hours.sanitizeValues();
            hours.computeFeelsLike();
            hours.computeSnowAccumulations();

            forecast.setHours(hours);

            if(forecast.hasHourly()) {
                return true;
            }
        } catch (Exception ex) { ex.printStackTrace(); }
        return false;
    }

    /**
     * populate hourly hours details from a typical grid data response
     *
     * @param forecast - forecast object to populate, must not be null
     * @param jsonResponse
     * @param processOverviews
     * @return true if details found and loaded
     */
    public static boolean loadFromGrid(Forecast forecast, String jsonResponse, boolean processOverviews) {
        try {
            analytics.ElapsedTimer timer = new analytics.ElapsedTimer();
            timer.start();

            // the grid data parser takes the forecast's time zone
            JSONObject jsonObject = new JSONObject(jsonResponse);
            Period[] list = ForecastParser.parseGridPeriods(jsonObject, forecast.getTimeZone());

            Hours hours = buildHours(list, processOverviews, true);
            hours.sanitizeValues();
            hours.computeFeelsLike();
            hours.computeSnowAccumulations();

            forecast.setHours(hours);

            android.util.Log.d("HourlyLoader", "loadFromGridData: " + timer.getElapsedMillis());

            if(forecast.hasHourly()) {
                return true;
            }
        } catch(Exception ex) { ex.printStackTrace(); }
        return false;
    }
}
