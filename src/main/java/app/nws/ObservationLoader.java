/*
 * Fetches a weather station's latest observation from up to three feeds and maps each one into a
 * Station holding Observations, converting units through UnitConversions. getStationJsonFirst and
 * getStationXmlFirst try the feeds in turn, moving to the next while hasFreshObservation reports
 * the current result as missing or over two hours old. pickBestStation and mergeStationInfo
 * refetch candidates by name and copy the fetched data into them. The background helpers do this
 * work on a new thread and post the callback through a Handler built on the calling thread, so
 * that thread needs a Looper. Station choices are remembered in two SharedPreferences files keyed
 * by "lat,lon" strings, one for saved locations and one for all other locations.
 */
package app.nws;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.solriria.weatherhere.WeatherApplication;
import com.solriria.weatherhere.forecast.StationLoader;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

import analytics.Analytics;
import analytics.IOManager;
import app.util.DateParser;
import app.util.GeoMath;
import app.util.UnitConversions;
import app.util.XmlStationReader;

public class ObservationLoader {

    /**
     * Public switch read by getStation and loadObservationsInBackground; it decides whether the
     * Mesowest feed may be tried last.
     */
    public static boolean allowMesowest = true;

    /**
     * Linear scan over the preference keys, each a "lat,lon" string measured by
     * GeoMath.distanceToLocation. Because the test is <=, a tie goes to the key seen later. An
     * empty map gives null.
     */
    private static String findNearestStationId(Map<String, ?> all, Location bestLocation) {
        String saved = null;
        double savedDistance = Double.MAX_VALUE;
        for (String key : all.keySet()) {
            final double distance = GeoMath.distanceToLocation(key, bestLocation);
            if (distance <= savedDistance) {
                savedDistance = distance;
                saved = key;
            }
        }
        return saved;
    }

    /**
     * Reads the date_time of the reading under key, or under key_value_1 when the plain key is
     * absent. A trailing Z is rewritten as -0000, so "...:00Z" becomes "...:00-0000". Any failure,
     * such as neither key being present, gives null.
     */
    private static String getObservationTime(JSONObject textObject, final String key) {
        try {
            final String dateString;
            if (textObject.has(key)) {
                dateString = textObject.getJSONObject(key).optString("date_time");
            } else {
                dateString = textObject.getJSONObject(key + "_value_1").optString("date_time");
            }
            if (dateString.endsWith("Z")) {
                return dateString.substring(0, dateString.length() - 1) + "-0000";
            }
            return dateString;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The value is returned only when unitCode equals "wmoUnit:" plus units or merely contains
     * units. Because containment is also accepted, a short unit such as "m" matches any code
     * holding that text. A null or non-numeric value, or a missing unitCode, gives NaN.
     */
    private static double getUnitValue(JSONObject unit, String units) {
        try {
            double value = unit.optDouble("value");
            final String unitCode = unit.getString("unitCode");
            if (unitCode.equals("wmoUnit:" + units) || unitCode.contains(units)) {
                if (!Double.isNaN(value)) {
                    return value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Double.NaN;
    }

    /**
     * Mesowest keeps readings and unit names apart. The number comes from observations[unit].value
     * (or unit_value_1) and the label from units[unit]. The number is returned only when the label
     * equals expectedUnits exactly; anything else, including a missing entry, gives NaN.
     */
    private static double getMesowestValue(JSONObject observations, JSONObject units, String unit, String expectedUnits) {
        try {
            final double value;
            if (observations.has(unit)) {
                value = observations.getJSONObject(unit).getDouble("value");
            } else {
                value = observations.getJSONObject(unit + "_value_1").optDouble("value");
            }
            final String unitName = units.getString(unit);
            if (unitName.equals(expectedUnits)) {
                if (!Double.isNaN(value)) {
                    return value;
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return Double.NaN;
    }

    /**
     * Collects every stored key within the given radius as GeoMath.distanceToLocation measures it.
     * saveStationChoice uses the list to clear older choices near a new one.
     */
    private static ArrayList<String> findStationsWithin(Map<String, ?> all, Location bestLocation, int miles) {
        final ArrayList<String> nearby = new ArrayList<String>();
        for (String key : all.keySet()) {
            final double distance = GeoMath.distanceToLocation(key, bestLocation);
            if (distance <= miles) {
                nearby.add(key);
            }
        }
        return nearby;
    }

    /**
     * Prefers a metres-per-second reading and falls back to km/h, converting either one to mph.
     * When neither unit code matches, the km/h branch passes NaN to the conversion.
     */
    private static double getWindSpeed(JSONObject jsonObject) {
        final double metersPerSecond = getUnitValue(jsonObject, "m_s-1");
        if (Double.isNaN(metersPerSecond)) {
            final double kmPerHour = getUnitValue(jsonObject, "km_h-1");
            final double milesPerHour = UnitConversions.kilometersToMilesPrecise(kmPerHour);
            return milesPerHour;
        }
        final double milesPerHour = UnitConversions.mpsToMph(metersPerSecond);
        return milesPerHour;
    }

    /**
     * For a location whose provider starts with "Saved", an exact "lat,lon" entry in
     * stationSettingsSaved is tried first. Any other location, or a saved one with no exact entry,
     * falls back to the nearest key in stationSettings. That key is accepted only when it is under
     * 20 away: a nearest key 12 away returns its station id, one 25 away returns null.
     */
    public static String getSavedStationId(Location l, Context context) {
        final String saved = l.getLatitude() + "," + l.getLongitude();
        if (l.getProvider().startsWith("Saved")) {
            SharedPreferences settingsSaved = context.getSharedPreferences("stationSettingsSaved", Context.MODE_PRIVATE);
            if (settingsSaved.contains(saved)) {
                return settingsSaved.getString(saved, null);
            }
        }

        SharedPreferences settings = context.getSharedPreferences("stationSettings", Context.MODE_PRIVATE);
        Map<String, ?> all = settings.getAll();
        String key = findNearestStationId(all, l);
        if (null == key) {
            return null;
        }
        final double distance = GeoMath.distanceToLocation(key, l);
        if (distance < 20) {
            return settings.getString(key, null);
        } else {
            return null;
        }
    }

    /**
     * StationLoader.stationsEnabled picks the feed order. The second feed is always allowed, and
     * Mesowest only when allowMesowest is set.
     */
    public static Station getStation(String station, Location bestLocation) {
        return StationLoader.stationsEnabled ? getStationJsonFirst(station, bestLocation, true, allowMesowest) : getStationXmlFirst(station, bestLocation, true, allowMesowest);
    }

    /**
     * Each later feed replaces info, even with null, whenever the current result lacks a fresh
     * timestamp. So with every feed enabled and every result stale, the Mesowest result is
     * returned. The requested id then overwrites any parsed name. Distance is filled only if the
     * parser left none and a location is given.
     */
    public static Station getStationJsonFirst(String station, Location bestLocation, boolean includeXml, boolean includeMesowest) {
        Station info = parseNoaaStation(IOManager.fetchWebPage(NwsUrls.stationLatestObservationUrl(station)));
        if (includeXml && !hasFreshObservation(info)) {
            info = parseXmlStation(IOManager.fetchXml(NwsUrls.currentObsXmlUrl(station)));
        }
        if (includeMesowest && !hasFreshObservation(info)) {
            info = parseMesowestStation(IOManager.fetchWebPage(NwsUrls.synopticLatestStationUrl(station)));
        }
        if (null != info) {
            info.setName(station);
            if (null != bestLocation && !info.hasDistance()) {
                info.updateDistance(bestLocation);
            }
        }
        return info;
    }

    /**
     * Same chain as getStationJsonFirst, but the XML feed is tried first and the JSON feed second.
     */
    public static Station getStationXmlFirst(String station, Location bestLocation, boolean includeJson, boolean includeMesowest) {
        Station info = parseXmlStation(IOManager.fetchXml(NwsUrls.currentObsXmlUrl(station)));
        if (includeJson && !hasFreshObservation(info)) {
            info = parseNoaaStation(IOManager.fetchWebPage(NwsUrls.stationLatestObservationUrl(station)));
        }
        if (includeMesowest && !hasFreshObservation(info)) {
            info = parseMesowestStation(IOManager.fetchWebPage(NwsUrls.synopticLatestStationUrl(station)));
        }
        if (null != info) {
            info.setName(station);
            if (null != bestLocation && !info.hasDistance()) {
                info.updateDistance(bestLocation);
            }
        }
        return info;
    }

    /**
     * Parses an observation GeoJSON feature, where coordinates are in [longitude, latitude] order.
     * A JSONException stops filling at the failing field but still returns the partly filled
     * Station. For example, a missing windGust leaves humidity and every later field unset, so
     * callers judge the result by hasFreshObservation or hasObservations rather than by null.
     */
    public static Station parseNoaaStation(String jsonString) {
        if (null == jsonString) {
            return null;
        }
        Analytics.logSelectContent("ObservationLoader", "station", "json");
        Station info = new Station();
        Observations observations = new Observations();
        info.setObservations(observations);
        try {
            final JSONObject jsonObject = new JSONObject(jsonString);
            final JSONObject geometry = jsonObject.optJSONObject("geometry");
            if (null != geometry) {
                final JSONArray coordinates = geometry.optJSONArray("coordinates");
                if (null != coordinates && 2 == coordinates.length()) {
                    info.setLongitude(coordinates.getDouble(0));
                    info.setLatitude(coordinates.getDouble(1));
                }
            }
            final JSONObject propertiesObject = jsonObject.getJSONObject("properties");
            final String region = propertiesObject.optString("name");
            info.setRegion(region);

            // The timestamp is stored as given. hasFreshObservation later parses it with
            // DateParser.parseDate to test its age.
            final String observedAt = propertiesObject.getString("timestamp");
            observations.setObservedAt(observedAt);
            final JSONObject temperatureObject = propertiesObject.getJSONObject("temperature");
            final double temperatureF = getTemperature(temperatureObject);
            observations.setTemperature(temperatureF);

            final String summary = propertiesObject.getString("textDescription");
            observations.setSummary(summary);
            // Beta builds mark which feed produced the summary.
            if (WeatherApplication.isBeta) {
                observations.setSummary("NOAA - " + observations.getSummary());
            }
            final String icon = propertiesObject.getString("icon");
            observations.getIcon().setSource(icon);

            final JSONObject windSpeedObject = propertiesObject.getJSONObject("windSpeed");
            final double windSpeed = getWindSpeed(windSpeedObject);
            observations.setWindSpeed(windSpeed);

            final JSONObject windDirectionObject = propertiesObject.getJSONObject("windDirection");
            final double windDegrees = getUnitValue(windDirectionObject, "degree_(angle)");
            observations.setWindDirection(windDegrees);

            final JSONObject windGustObject = propertiesObject.getJSONObject("windGust");
            final double windGust = getWindSpeed(windGustObject);
            observations.setGust(windGust);

            final JSONObject humidityObject = propertiesObject.getJSONObject("relativeHumidity");
            final double humidity = getUnitValue(humidityObject, "percent");
            observations.setHumidity(humidity);

            final JSONObject dewPointObject = propertiesObject.getJSONObject("dewpoint");
            final double dewPoint = getTemperature(dewPointObject);
            observations.setDewPoint(dewPoint);

            final JSONObject windChillObject = propertiesObject.getJSONObject("windChill");
            final double windChill = getTemperature(windChillObject);
            observations.setWindChill(windChill);

            final JSONObject pressureObject = propertiesObject.getJSONObject("barometricPressure");
            // Pressure is taken only from a unit code containing "Pa"; any other code gives NaN,
            // which still goes into the inches-of-mercury conversion.
            final double pressurePa = getUnitValue(pressureObject, "Pa");
            final double pressure = UnitConversions.pascalsToInchesMercury(pressurePa);
            observations.setBarometricPressure(pressure);

            final JSONObject visibilityObject = propertiesObject.getJSONObject("visibility");
            final double visibility = getUnitValue(visibilityObject, "m");
            observations.setVisibility(UnitConversions.metersToFeet(visibility));

            final JSONObject elevationObject = propertiesObject.getJSONObject("elevation");
            final double elevation = UnitConversions.metersToFeet(getUnitValue(elevationObject, "m"));
            info.setElevation(elevation);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Reads the first entry of the STATION array. Unlike the NOAA parser, any JSONException here
     * returns null, so a response missing UNITS, STATION or OBSERVATIONS yields no Station. Single
     * readings that are missing or in other units become NaN before conversion rather than
     * failing.
     */
    public static Station parseMesowestStation(String jsonString) {
        if (null == jsonString) {
            return null;
        }
        Analytics.logSelectContent("ObservationLoader", "station", "mesowest");
        Station info = new Station();
        Observations observations = new Observations();
        info.setObservations(observations);
        try {
            final JSONObject jsonObject = new JSONObject(jsonString);
            final JSONObject units = jsonObject.getJSONObject("UNITS");
            final JSONObject station = jsonObject.getJSONArray("STATION").getJSONObject(0);
            final JSONObject observationsJson = station.getJSONObject("OBSERVATIONS");
            final String region = station.optString("NAME");
            info.setRegion(region);
            // Elevation is stored as the feed gives it, with no unit conversion.
            final double elevation = station.optDouble("ELEVATION");
            info.setElevation(elevation);
            if (WeatherApplication.isBeta) {
                observations.setSummary("Mesowest");
            }
            // The air-temperature reading's timestamp serves as the observation time. If it is
            // missing, observedAt stays unset and hasFreshObservation treats the station as stale.
            final String observationTime = getObservationTime(observationsJson, "air_temp");
            if (null != observationTime) {
                observations.setObservedAt(observationTime);
            }
            final double temperatureF = UnitConversions.celsiusToFahrenheit(getMesowestValue(observationsJson, units, "air_temp", "Celsius"));
            observations.setTemperature(temperatureF);

            final double wind_speed = UnitConversions.mpsToMph(getMesowestValue(observationsJson, units, "wind_speed", "m/s"));
            observations.setWindSpeed(wind_speed);

            final double wind_degrees = getMesowestValue(observationsJson, units, "wind_direction", "Degrees");
            observations.setWindDirection(wind_degrees);

            final double wind_gust = UnitConversions.mpsToMph(getMesowestValue(observationsJson, units, "wind_gust", "m/s"));
            observations.setGust(wind_gust);

            final double relative_humidity = getMesowestValue(observationsJson, units, "relative_humidity", "%");
            observations.setHumidity(relative_humidity);

            final double altimeter = UnitConversions.pascalsToInchesMercury(getMesowestValue(observationsJson, units, "altimeter", "Pascals"));
            observations.setBarometricPressure(altimeter);

            final double dewPoint = UnitConversions.celsiusToFahrenheit(getMesowestValue(observationsJson, units, "dew_point_temperature", "Celsius"));
            observations.setDewPoint(dewPoint);

            final double visibilityMiles = getMesowestValue(observationsJson, units, "visibility", "Statute miles");
            observations.setVisibility(UnitConversions.milesToFeet(visibilityMiles));

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return info;
    }

    /**
     * Reads the current-observation XML by tag name through XmlStationReader. Temperature, wind
     * and pressure are taken from the Fahrenheit, mph and inch fields as they stand; only
     * visibility is converted, from miles to feet. Numbers that cannot be parsed become NaN
     * through GeoMath.parseDoubleOrNaN. The RFC 822 observation time is reformatted with
     * DateParser.isoFormat before being stored.
     */
    public static Station parseXmlStation(Document doc) {
        if (null == doc) {
            return null;
        }
        Analytics.logSelectContent("ObservationLoader", "station", "xml");
        XmlStationReader xmlReader = new XmlStationReader(doc);

        Station info = new Station();
        Observations observations = new Observations();
        info.setObservations(observations);
        info.setRegion(xmlReader.getText("location"));
        info.setLatitude(GeoMath.parseDoubleOrNaN(xmlReader.getText("latitude")));
        info.setLongitude(GeoMath.parseDoubleOrNaN(xmlReader.getText("longitude")));
        final String dateString = xmlReader.getText("observation_time_rfc822");
        final Date formattedTime = DateParser.parseRfc822Date(dateString);
        observations.setObservedAt(DateParser.formatDate(formattedTime, DateParser.isoFormat()));
        observations.setTemperature(GeoMath.parseDoubleOrNaN(xmlReader.getText("temp_f")));

        final String iconBase = xmlReader.getText("icon_url_base");
        final String iconName = xmlReader.getText("icon_url_name");
        // The icon source is set only when both the base and the file name are present.
        if (null != iconBase && null != iconName) {
            observations.getIcon().setSource(iconBase + iconName);
        }
        observations.setSummary(xmlReader.getText("weather"));
        if (WeatherApplication.isBeta) {
            observations.setSummary("XML - " + observations.getSummary());
        }
        observations.setHumidity(GeoMath.parseDoubleOrNaN(xmlReader.getText("relative_humidity")));
        observations.setWindSpeed(GeoMath.parseDoubleOrNaN(xmlReader.getText("wind_mph")));
        observations.setWindDirection(GeoMath.parseDoubleOrNaN(xmlReader.getText("wind_degrees")));
        observations.setGust(GeoMath.parseDoubleOrNaN(xmlReader.getText("wind_gust_mph")));
        observations.setBarometricPressure(GeoMath.parseDoubleOrNaN(xmlReader.getText("pressure_in")));
        observations.setDewPoint(GeoMath.parseDoubleOrNaN(xmlReader.getText("dewpoint_f")));
        observations.setWindChill(GeoMath.parseDoubleOrNaN(xmlReader.getText("windchill_f")));
        observations.setVisibility(UnitConversions.milesToFeet(GeoMath.parseDoubleOrNaN(xmlReader.getText("visibility_mi"))));
        return info;
    }

    /**
     * Builds one Station per feature. A feature without properties still adds an unnamed Station,
     * and coordinates are again in [longitude, latitude] order. An empty features array, or any
     * JSONException such as a missing stationIdentifier or name, returns null rather than a
     * partial list.
     */
    public static List<Station> parseNearbyStations(String jsonArrayString, Location bestLocation) {
        try {
            final JSONObject jsonObject = new JSONObject(jsonArrayString);
            final JSONArray features = jsonObject.getJSONArray("features");
            if (null != features && 0 != features.length()) {
                List<Station> stationArray = new ArrayList<Station>(features.length());
                for (int i = 0; i < features.length(); ++i) {
                    final JSONObject curStation = features.getJSONObject(i).optJSONObject("properties");
                    final Station station = new Station();
                    stationArray.add(station);
                    if (null != curStation) {
                        station.setName(curStation.getString("stationIdentifier"));
                        station.setRegion(curStation.getString("name"));
                    }
                    final JSONObject geometryObject = features.getJSONObject(i).optJSONObject("geometry");
                    final JSONArray coordinates;
                    if(null != geometryObject){
                        coordinates = geometryObject.getJSONArray("coordinates");
                        station.setLongitude(coordinates.getDouble(0));
                        station.setLatitude(coordinates.getDouble(1));
                        station.updateDistance(bestLocation);
                    }
                }
                return stationArray;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps Mesowest station search results. DISTANCE is converted from miles to feet, and the list
     * is put in Station's natural order by Collections.sort. An empty STATION array or any
     * JSONException returns null.
     */
    public static List<Station> parseStationList(String jsonString) {
        try {
            final JSONObject jsonObject = new JSONObject(jsonString);
            final JSONArray stations = jsonObject.getJSONArray("STATION");
            if (null != stations && 0 != stations.length()) {
                List<Station> stationArray = new ArrayList<Station>(stations.length());
                for (int i = 0; i < stations.length(); ++i) {
                    final Station station = new Station();
                    final String stationName = stations.getJSONObject(i).getString("STID");
                    station.setName(stationName);
                    final int rank = stations.getJSONObject(i).optInt("MNET_ID");
                    station.setRank(rank);
                    final double latitude = stations.getJSONObject(i).optDouble("LATITUDE");
                    station.setLatitude(latitude);
                    final double longitude = stations.getJSONObject(i).optDouble("LONGITUDE");
                    station.setLongitude(longitude);
                    final double distance = stations.getJSONObject(i).optDouble("DISTANCE");
                    station.setDistance(UnitConversions.milesToFeet(distance));

                    final String region = stations.getJSONObject(i).optString("NAME");
                    station.setRegion(region);
                    stationArray.add(station);
                }
                Collections.sort(stationArray);
                return stationArray;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prefers degC converted to Fahrenheit, then a value already in degF, and otherwise gives NaN.
     */
    private static double getTemperature(JSONObject temperatureObject) {
        double celsius = getUnitValue(temperatureObject, "degC");
        if (Double.isNaN(celsius)) {
            return getUnitValue(temperatureObject, "degF");
        }
        return UnitConversions.celsiusToFahrenheit(celsius);
    }

    /**
     * True only when the observation carries a temperature, as Observations.hasTemperature
     * decides.
     */
    public static boolean hasObservations(Station info) {
        if (info == null || info.getObservations() == null)
            return false;
        final Observations observations = info.getObservations();
        return observations.hasTemperature();
    }

    /**
     * Reports Observations.hasIcon. pickBestStation accepts the first station for which this
     * holds.
     */
    public static boolean hasObservationTime(Station info) {
        if (info == null || info.getObservations() == null)
            return false;
        final Observations observations = info.getObservations();
        return observations.hasIcon();
    }

    /**
     * A null station, null observations or a null timestamp all count as stale, which makes the
     * getStation chains move on to the next feed.
     */
    public static boolean hasFreshObservation(Station info) {
        if (info == null || info.getObservations() == null || info.getObservations().getObservedAt() == null)
            return false;
        final Observations observations = info.getObservations();
        final Date time = DateParser.parseDate(observations.getObservedAt());
        return isRecent(time);
    }

    /**
     * A null time, such as a timestamp DateParser could not read, counts as stale.
     */
    public static boolean isRecent(Date time) {
        if (null == time) {
            Log.d("ObservationLoader", "error checking date from station");
            return false;
        }
        // observations older than two hours count as stale
        if (time.before(new Date(System.currentTimeMillis() - 7200000L))) {
            // The logged age is whole hours by integer division: 9000000 ms logs 2.
            Log.d("ObservationLoader", "date to old: " + (System.currentTimeMillis() - time.getTime()) / 3600000L);
            return false;
        }
        return true;
    }

    /**
     * Runs the feed chain off the calling thread. The Forecast's station is replaced only when a
     * Station came back, but runnable is posted in both cases.
     */
    public static void loadObservationsInBackground(final String station, final Forecast forecast, final Location bestLocation, final Runnable runnable) {
        final Handler handler = new Handler();
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Station info = StationLoader.stationsEnabled ? getStationJsonFirst(station, bestLocation, true, allowMesowest) : getStationXmlFirst(station, bestLocation, true, allowMesowest);
                if (null != info) {
                    forecast.setStation(info);
                }
                handler.post(runnable);
            }
        });
        t.start();
    }

    /**
     * Walks the candidates in list order and refetches each one by name through mergeStationInfo,
     * which is network work and so runs on this thread. The first station with an icon is used at
     * once. Otherwise the first with a temperature wins, then the first station seen. For [A with
     * no data, B with temperature, C with temperature], B is picked. A null or empty list leaves
     * the Forecast's station as it was.
     */
    public static void pickBestStation(final List<Station> stations, final Forecast forecast, final Location bestLocation, final Runnable runnable) {
        final Handler handler = new Handler();
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (null == stations || stations.isEmpty()) {
                    handler.post(runnable);
                    return;
                }
                Station stationToUse = null;
                Station stationWithTemperature = null;
                for (Station station : stations) {
                    mergeStationInfo(station, bestLocation);
                    if (hasObservationTime(station)) {
                        forecast.setStation(station);
                        handler.post(runnable);
                        return;
                    }
                    if (hasObservations(station) && null == stationWithTemperature) {
                        stationWithTemperature = station;
                    } else if (null != station && null == stationToUse) {
                        stationToUse = station;
                    }
                }
                if (null != stationWithTemperature) {
                    forecast.setStation(stationWithTemperature);
                } else if (null != stationToUse) {
                    forecast.setStation(stationToUse);
                }
                handler.post(runnable);
            }
        });
        t.start();
    }

    /**
     * Saved locations store an exact "lat,lon" to station entry. For other locations, stored keys
     * within 20 of this point are removed first, so a later nearest-key lookup around here finds
     * this choice rather than an older neighbour.
     */
    public static void saveStationChoice(String station, Location valueLocation, Context context) {
        final String saved = valueLocation.getLatitude() + "," + valueLocation.getLongitude();
        if (valueLocation.getProvider().startsWith("Saved")) {
            SharedPreferences settingsSaved = context.getSharedPreferences("stationSettingsSaved", Context.MODE_PRIVATE);
            settingsSaved.edit().putString(saved, station).apply();
        } else {
            SharedPreferences settings = context.getSharedPreferences("stationSettings", Context.MODE_PRIVATE);
            Map<String, ?> all = settings.getAll();
            List<String> nearby = findStationsWithin(all, valueLocation, 20);
            SharedPreferences.Editor editor = settings.edit();
            for (String key : nearby) {
                editor.remove(key);
            }
            // The removals and the new entry are written through one editor, and apply commits
            // them together.
            editor.putString(saved, station).apply();
        }
    }

    /**
     * Refetches the station by name and copies region, elevation and distance only when the
     * fetched Station has them. Observations are replaced whenever a Station came back, even when
     * that result is stale.
     */
    public static void mergeStationInfo(Station info, Location bestLocation) {
        Station parsedStation = getStation(info.getName(), bestLocation);
        if (null != parsedStation) {
            if (null != parsedStation.getRegion()) {
                info.setRegion(parsedStation.getRegion());
            }
            if (parsedStation.hasElevation()) {
                info.setElevation(parsedStation.getElevation());
            }
            if (parsedStation.hasDistance()) {
                info.setDistance(parsedStation.getDistance());
            }
            info.setObservations(parsedStation.getObservations());
        }
    }

    /**
     * Merges with no location, so distance is not recomputed from the device position. The
     * runnable is posted through the Handler of the thread that called this method.
     */
    public static void mergeStationInBackground(final Station info, final Runnable runnable) {
        final Handler h = new Handler();
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ObservationLoader.mergeStationInfo(info, null);
                h.post(runnable);
            }
        });
        t.start();
    }
}
