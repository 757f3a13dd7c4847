package app.nws;

import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Period;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.UnitConversions;

/**
 * Reads the api.weather.gov gridpoint forecasts: the 12-hour periods into the daily forecast, and
 * the hourly periods or the raw grid data into one Period per hour.
 */
public class ForecastParser {

    private static final long HOUR = 3600000L;
    private static final Pattern DURATION = Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?)?");

    private static SimpleDateFormat isoFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
    }

    /**
     * Fills the days of the forecast from the 12-hour periods: day periods give the day names and
     * highs, night periods the lows. False when the periods do not make a usable forecast.
     */
    public static boolean applyPeriods(String json, Forecast forecast) {
        try {
            JSONObject properties = new JSONObject(json).getJSONObject("properties");
            JSONArray periods = properties.getJSONArray("periods");
            XmlForecastData data = new XmlForecastData();
            int n = periods.length();
            data.periodLabels = new String[n];
            data.weatherTypes = new String[n];
            data.textForecast = new String[n];
            data.icons = new String[n];
            List<String> days = new ArrayList<>(), highs = new ArrayList<>(), lows = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                JSONObject period = periods.getJSONObject(i);
                data.periodLabels[i] = period.getString("name");
                data.weatherTypes[i] = period.optString("shortForecast", null);
                data.textForecast[i] = period.optString("detailedForecast", null);
                data.icons[i] = period.optString("icon", null);
                String temperature = String.valueOf(period.getInt("temperature"));
                if (period.getBoolean("isDaytime")) {
                    days.add(data.periodLabels[i]);
                    highs.add(temperature);
                } else {
                    lows.add(temperature);
                }
            }
            data.dailyLabels = days.toArray(new String[0]);
            data.maxTemps = highs.toArray(new String[0]);
            data.minTemps = lows.toArray(new String[0]);
            JSONObject elevation = properties.optJSONObject("elevation");
            if (elevation != null && !elevation.isNull("value")) {
                data.height = String.valueOf(UnitConversions.metersToFeet(elevation.getDouble("value")));
            }
            forecast.populate(data);
            return forecast.isValid();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The hourly forecast periods. The wind and the chance of rain stay as text (the chance is the
     * label of the icon URL), for HourlyLoader to read.
     */
    public static Period[] parsePeriods(JSONObject json) throws JSONException {
        JSONArray periods = json.getJSONObject("properties").getJSONArray("periods");
        Period[] list = new Period[periods.length()];
        for (int i = 0; i < list.length; i++) {
            JSONObject period = periods.getJSONObject(i);
            list[i] = new Period();
            list[i].startTime = period.getString("startTime");
            list[i].temperature = period.getDouble("temperature");
            list[i].windSpeedText = period.getString("windSpeed");
            list[i].windDirectionText = period.getString("windDirection");
            list[i].precipProbabilityText = period.getString("icon");
            list[i].summary = period.getString("shortForecast");
        }
        return list;
    }

    /**
     * Spreads the grid's time series (each value valid for an ISO interval such as "PT3H") over
     * one Period per hour, from the current hour to the end of the temperature series, at most a
     * week. Values are in °F, mph, % and inches. Start times are written in the given time zone.
     */
    public static Period[] parseGridPeriods(JSONObject json, String timeZone) throws JSONException, ParseException {
        JSONObject properties = json.getJSONObject("properties");
        JSONArray temperatures = properties.getJSONObject("temperature").getJSONArray("values");
        long first = Math.max(validStart(temperatures.getJSONObject(0)), System.currentTimeMillis() / HOUR * HOUR);
        JSONObject last = temperatures.getJSONObject(temperatures.length() - 1);
        int count = (int) Math.max(0, Math.min(168, (validStart(last) + validHours(last) * HOUR - first) / HOUR));

        double[] temperature = series(properties, "temperature", first, count, false);
        double[] chance = series(properties, "probabilityOfPrecipitation", first, count, false);
        double[] speed = series(properties, "windSpeed", first, count, false);
        double[] direction = series(properties, "windDirection", first, count, false);
        double[] amount = series(properties, "quantitativePrecipitation", first, count, true);
        double[] gust = series(properties, "windGust", first, count, false);
        double[] dewPoint = series(properties, "dewpoint", first, count, false);
        double[] cloud = series(properties, "skyCover", first, count, false);
        double[] humidity = series(properties, "relativeHumidity", first, count, false);

        SimpleDateFormat format = isoFormat();
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        Period[] list = new Period[count];
        for (int i = 0; i < count; i++) {
            list[i] = new Period();
            list[i].startTime = format.format(new Date(first + i * HOUR));
            list[i].temperature = temperature[i];
            list[i].precipProbability = chance[i];
            list[i].windSpeed = speed[i];
            list[i].windDirection = direction[i];
            list[i].precipAmount = amount[i];
            list[i].windGust = gust[i];
            list[i].dewPoint = dewPoint[i];
            list[i].cloudCover = cloud[i];
            list[i].humidity = humidity[i];
        }
        return list;
    }

    /**
     * One value per hour from first on, NaN where the series has none. An amount (rain) is
     * divided over the hours of its interval; other values hold for each of its hours.
     */
    private static double[] series(JSONObject properties, String name, long first, int count, boolean amount) throws JSONException, ParseException {
        double[] hourly = new double[count];
        Arrays.fill(hourly, Double.NaN);
        JSONObject layer = properties.optJSONObject(name);
        if (layer == null) {
            return hourly;
        }
        String unit = layer.optString("uom");
        JSONArray values = layer.getJSONArray("values");
        for (int k = 0; k < values.length(); k++) {
            JSONObject value = values.getJSONObject(k);
            int hours = validHours(value);
            double v = convert(value.optDouble("value"), unit) / (amount ? hours : 1);
            int index = (int) ((validStart(value) - first) / HOUR);
            for (int i = Math.max(index, 0); i < Math.min(index + hours, count); i++) {
                hourly[i] = v;
            }
        }
        return hourly;
    }

    private static double convert(double value, String unit) {
        if (unit.endsWith("degC")) return UnitConversions.celsiusToFahrenheit(value);
        if (unit.endsWith("km_h-1")) return UnitConversions.kilometersToMilesPrecise(value);
        if (unit.endsWith("m_s-1")) return UnitConversions.mpsToMph(value);
        if (unit.endsWith(":mm")) return UnitConversions.millimetersToInches(value);
        return value;
    }

    private static long validStart(JSONObject value) throws JSONException, ParseException {
        String validTime = value.getString("validTime");
        return isoFormat().parse(validTime.substring(0, validTime.indexOf('/'))).getTime();
    }

    /**
     * The hours of an ISO duration such as "PT6H", "P1D" or "P1DT12H"; at least 1.
     */
    private static int validHours(JSONObject value) throws JSONException {
        String validTime = value.getString("validTime");
        Matcher m = DURATION.matcher(validTime.substring(validTime.indexOf('/') + 1));
        if (!m.matches()) {
            return 1;
        }
        int hours = (m.group(1) == null ? 0 : 24 * Integer.parseInt(m.group(1))) + (m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
        return Math.max(hours, 1);
    }
}
