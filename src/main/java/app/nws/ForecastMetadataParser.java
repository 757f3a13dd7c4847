/*
 * Builds location text and forecast grid settings from the JSON of a point-metadata response. The
 * two describe methods and applyForecastMetadata each parse the document, reach
 * properties.relativeLocation, and pass it to formatRelativeLocation, which returns either "City,
 * ST" or a rounded distance-and-bearing phrase. applyForecastMetadata also copies grid, zone,
 * county, time zone, radar, link and office fields onto a Forecast. Parse failures are printed and
 * give null, or leave the Forecast unchanged or partly filled.
 */
package app.nws;

import com.solriria.weatherhere.model.Forecast;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.UnitConversions;

public class ForecastMetadataParser {

    /**
     * Adds a labelled line in front of the formatted location. Returns null when the JSON cannot
     * be parsed or lacks properties.relativeLocation.
     */
    public static String describeWithElevation(String json) {
        try {
            final JSONObject relativeLocationObject = new JSONObject(json).getJSONObject("properties").getJSONObject("relativeLocation");
            return "\nForecast Elev:\t\n" + formatRelativeLocation(relativeLocationObject);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String describeRelativeLocation(String json) {
        try {
            final JSONObject relativeLocationObject = new JSONObject(json).getJSONObject("properties").getJSONObject("relativeLocation");
            return formatRelativeLocation(relativeLocationObject);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String formatRelativeLocation(JSONObject relativeLocationObject) {
        try {
            final JSONObject relativeLocationProperties = relativeLocationObject.getJSONObject("properties");
            final String city = relativeLocationProperties.getString("city");
            final String state = relativeLocationProperties.getString("state");
            JSONObject distanceObject = relativeLocationProperties.optJSONObject("distance");
            JSONObject bearingObject = relativeLocationProperties.optJSONObject("bearing");
            // The distance phrase needs both objects and a value key in each. When any of these is
            // absent, or a value is JSON null and optDouble turns it into NaN, the plain "city,
            // state" form is used.
            if (null != distanceObject && null != bearingObject && distanceObject.has("value") && bearingObject.has("value")) {
                final double meters = distanceObject.optDouble("value");
                final double miles = UnitConversions.metersToMiles(meters);
                // Places under two miles away keep the plain name. If metersToMiles gives 3.4,
                // Math.round prints "3 miles", followed by the short compass point and the city.
                if (2 <= miles) {
                    final String bearing = UnitConversions.compassFromDegrees(bearingObject.optDouble("value"), UnitConversions.shortCompassPoints);
                    return Math.round(miles) + " miles " + bearing + " of " + city + ", " + state;
                }
            }
            return city + ", " + state;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void applyForecastMetadata(Forecast forecast, String json) {
        try {
            final JSONObject propertiesObject = new JSONObject(json).getJSONObject("properties");
            final String cwa = propertiesObject.getString("cwa");
            // The forecastOffice link becomes the Forecast URL and cwa becomes its office code.
            // cwa, relativeLocation and its properties are read with get and abort the method when
            // missing. Fields read with optString become null instead.
            final String forecastUrl = propertiesObject.optString("forecastOffice", null);
            final JSONObject relativeLocationObject = propertiesObject.getJSONObject("relativeLocation");
            final JSONObject relativeLocationProperties = relativeLocationObject.getJSONObject("properties");
            final String state = relativeLocationProperties.optString("state", null);
            // The setters run in this order. A missing gridY after gridX has been set leaves gridX
            // applied and no later field written.
            forecast.setGridX(propertiesObject.getInt("gridX"));
            forecast.setGridY(propertiesObject.getInt("gridY"));
            forecast.setGridDataUrl(propertiesObject.optString("forecastGridData", null));
            forecast.setForecastZone(propertiesObject.optString("forecastZone", null));
            forecast.setFireWeatherZone(propertiesObject.optString("fireWeatherZone", null));
            forecast.setCounty(propertiesObject.optString("county", null));
            forecast.setTimeZone(propertiesObject.optString("timeZone", null));
            forecast.setRadarStation(propertiesObject.optString("radarStation", null));
            forecast.setLocation(formatRelativeLocation(relativeLocationObject));
            forecast.setState(state);
            forecast.setUrl(forecastUrl);
            forecast.setOffice(cwa);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
