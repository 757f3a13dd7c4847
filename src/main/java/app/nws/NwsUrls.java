/*
 * Builds each NWS, NOAA and station-feed URL by joining one of the static base fields with a path
 * and query, so changing a base changes every URL built after it. The fields are read on every
 * call, so remote config or a test must set a base or the token before the URL is built; a string
 * built earlier keeps the old host. Locations go through point or latLon, which round to four
 * decimals, and zone fields of a Forecast go through code. Office, grid point and station ids are
 * appended exactly as the caller passes them.
 */
package app.nws;

import android.location.Location;

import com.solriria.weatherhere.model.Forecast;

import java.util.Locale;

/**
 * Builds the URLs of the NWS, NOAA and Synoptic feeds and pages. Every host is a settable base, so
 * remote config or a test can point it elsewhere.
 */
public class NwsUrls {

    /**
     * Prefix of the gridpoint, points, station, alert and product-list URLs; each path added to it
     * starts with "/", so the base itself ends without one.
     */
    public static String API_BASE = "https://api.weather.gov";
    /**
     * Used by the MapClick pages, the product pages and wwaShowUrl.
     */
    public static String FORECAST_BASE = "https://forecast.weather.gov";
    public static String WEATHER_BASE = "https://www.weather.gov";
    /**
     * Base of the latest-observation and metadata queries, which always end with the token.
     */
    public static String SYNOPTIC_BASE = "https://api.synopticdata.com";
    public static String TIDES_BASE = "https://tidesandcurrents.noaa.gov";
    public static String TIDES_API_BASE = "https://api.tidesandcurrents.noaa.gov";
    public static String WPC_BASE = "https://www.wpc.ncep.noaa.gov";
    /**
     * Read only by pingUrl.
     */
    public static String PING_BASE = "https://www.app-host.example";

    /**
     * The app's own alert servers; remote config sets them.
     */
    public static String ALERTS_BASE_URL = "https://www.app-host.example/alerts";
    public static String CAP_BASE_URL = "https://www.app-host.example/cap";
    public static String NOAA_WEATHER_BASE_URL = "https://www.app-host.example/noaa";
    /**
     * Appended unchanged as the last query parameter of the three station-feed URLs.
     */
    public static String SYNOPTIC_TOKEN = "";

    /**
     * "lat,lon" with four decimals, the precision that api.weather.gov answers without a redirect.
     */
    private static String point(Location l) {
        // Locale.US keeps a period as the decimal mark whatever the device locale is. For example,
        // latitude 36.15398 and longitude -95.99277 give "36.1540,-95.9928".
        return String.format(Locale.US, "%.4f,%.4f", l.getLatitude(), l.getLongitude());
    }

    private static String latLon(Location l) {
        // Rounds the same way as point but writes two query parameters, for example
        // "lat=36.1540&lon=-95.9928".
        return String.format(Locale.US, "lat=%.4f&lon=%.4f", l.getLatitude(), l.getLongitude());
    }

    private static String gridpoint(String office, String gridPoint) {
        // Shared prefix of the forecast, hourly and stations URLs. Both parts are joined unchanged
        // around a "/".
        return API_BASE + "/gridpoints/" + office + "/" + gridPoint;
    }

    /**
     * Zone fields hold either a code or a whole zone URL; the code is the last path segment.
     */
    private static String code(String s) {
        // A value ending in "/zones/forecast/ABC123" gives "ABC123". A bare code has no "/", so
        // lastIndexOf returns -1 and the whole string is kept. Null gives an empty string.
        return s == null ? "" : s.substring(s.lastIndexOf('/') + 1);
    }

    public static String pointsUrl(Location l) {
        return API_BASE + "/points/" + point(l);
    }

    public static String gridpointForecastUrl(String office, String gridPoint) {
        return gridpoint(office, gridPoint) + "/forecast";
    }

    public static String gridpointHourlyUrl(String office, String gridPoint) {
        return gridpoint(office, gridPoint) + "/forecast/hourly";
    }

    public static String gridpointStationsUrl(String office, String gridPoint) {
        return gridpoint(office, gridPoint) + "/stations";
    }

    public static String stationLatestObservationUrl(String id) {
        return API_BASE + "/stations/" + id + "/observations/latest";
    }

    public static String observationsUrl(String id, int hours) {
        // The hours argument becomes the limit parameter, the number of observations asked for.
        return API_BASE + "/stations/" + id + "/observations?limit=" + hours;
    }

    public static String alertsUrl(Location l) {
        // Uses the same four-decimal point as pointsUrl.
        return API_BASE + "/alerts/active?point=" + point(l);
    }

    public static String hwoLocationUrl(String office) {
        return API_BASE + "/products/types/HWO/locations/" + office;
    }

    public static String afdLocationUrl(String office) {
        return API_BASE + "/products/types/AFD/locations/" + office;
    }

    public static String afdMobileUrl(String office) {
        return FORECAST_BASE + "/product.php?site=" + office + "&issuedby=" + office + "&product=AFD";
    }

    public static String currentObsXmlUrl(String id) {
        return WEATHER_BASE + "/xml/current_obs/" + id + ".xml";
    }

    public static String synopticLatestStationUrl(String id) {
        return SYNOPTIC_BASE + "/v2/stations/latest?stid=" + id + "&token=" + SYNOPTIC_TOKEN;
    }

    public static String synopticLatestUrl(Location l) {
        // The radius parameter is the rounded point followed by a distance of 20.
        return SYNOPTIC_BASE + "/v2/stations/latest?radius=" + point(l) + ",20&token=" + SYNOPTIC_TOKEN;
    }

    public static String synopticMetadataUrl(Location l) {
        // Uses the same radius query as synopticLatestUrl, and adds a filter for active stations.
        return SYNOPTIC_BASE + "/v2/stations/metadata?radius=" + point(l) + ",20&status=active&token=" + SYNOPTIC_TOKEN;
    }

    public static String mapClickDwmlUrl(Location l) {
        return FORECAST_BASE + "/MapClick.php?" + latLon(l) + "&unit=0&lg=english&FcstType=dwml";
    }

    public static String mapClickDigitalDwmlUrl(Location l) {
        return FORECAST_BASE + "/MapClick.php?" + latLon(l) + "&FcstType=digitalDWML";
    }

    /**
     * The hazards of the forecast's zone, county and fire zone as JSON.
     */
    public static String wwaShowUrl(Forecast f) {
        // Each field passes through code, so both zone URLs and bare codes work. A null field
        // leaves its parameter empty instead of throwing.
        return FORECAST_BASE + "/wwa.php?warnzone=" + code(f.getForecastZone()) + "&warncounty=" + code(f.getCounty())
                + "&firewxzone=" + code(f.getFireWeatherZone());
    }

    public static String pingUrl() {
        return PING_BASE + "/weather/ping";
    }

    public static String standardPageUrl(Location l) {
        return FORECAST_BASE + "/MapClick.php?" + latLon(l);
    }

    public static String hourlyUrl(Location l) {
        return FORECAST_BASE + "/MapClick.php?" + latLon(l) + "&FcstType=graphical";
    }

    public static String hourlyFireUrl(Location l) {
        return FORECAST_BASE + "/MapClick.php?" + latLon(l) + "&FcstType=graphical&fire=1";
    }

    public static String fireTextUrl(String office) {
        return FORECAST_BASE + "/product.php?site=" + office + "&issuedby=" + office + "&product=FWF";
    }

    public static String climateReportUrl(String office) {
        return WEATHER_BASE + "/climate/index.php?wfo=" + office;
    }

    public static String weatherStoryUrl(String office) {
        return WEATHER_BASE + "/" + office + "/weatherstory";
    }

    public static String wpcChartsUrl() {
        return WPC_BASE + "/national_forecast/natfcst.php";
    }

    public static String tideStationLookupUrl(Location l) {
        // Looks up tide stations within a radius of 50 around the rounded latLon point.
        return TIDES_API_BASE + "/mdapi/prod/webapi/tidepredstations.json?" + latLon(l) + "&radius=50";
    }

    public static String tidePredictionsUrl(String id) {
        return TIDES_BASE + "/noaatidepredictions.html?id=" + id;
    }

    public static String getShareText(Location l) {
        // Shares the standard MapClick page of the location.
        return "NOAA forecast for this location: " + standardPageUrl(l);
    }
}
