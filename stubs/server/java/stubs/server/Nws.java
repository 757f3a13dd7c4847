// Stand-in for the NWS API (api.weather.gov: points, gridpoint data and forecasts, stations and
// their observations, active alerts, text products, icons) and for the Synoptic station feed
// (api.synopticdata.com/v2/stations/latest|metadata), in the JSON shapes the app's parsers read.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StandInServer.Reply;
import stubs.server.StandInServer.Req;

final class Nws {
  private static final Pattern POINTS = Pattern.compile("/points/(-?[\\d.]+),(-?[\\d.]+)(/stations)?");
  private static final Pattern GRID = Pattern.compile("/gridpoints/(\\w+)/(-?\\d+),(-?\\d+)(/forecast|/forecast/hourly|/stations)?");
  private static final Pattern STATION = Pattern.compile("/stations/(\\w+)(/observations(/latest)?)?");
  private static final Pattern PRODUCTS = Pattern.compile("/products/types/(\\w+)/locations/(\\w+)");
  private static final Pattern PRODUCT = Pattern.compile("/products/(\\w+)-(\\w+)-(\\d+)");

  static Reply answer(Req r) throws JSONException {
    if (r.host().equals("api.synopticdata.com")) return synoptic(r);
    if (r.path().startsWith("/icons/")) return Tiles.icon(r.path());
    long now = System.currentTimeMillis();
    Matcher m;
    if ((m = POINTS.matcher(r.path())).matches()) {
      double lat = Double.parseDouble(m.group(1)), lon = Double.parseDouble(m.group(2));
      if (!Wx.covered(lat, lon)) return problem(404, "Data Unavailable For Requested Point", "Unable to provide data for requested point " + lat + "," + lon);
      return m.group(3) != null ? StandInServer.json(stations(r, lat, lon)) : StandInServer.json(points(r, lat, lon));
    }
    if ((m = GRID.matcher(r.path())).matches()) {
      String[] o = Wx.office(m.group(1));
      if (o == null) return problem(404, "Not Found", "Invalid office " + m.group(1));
      double[] p = Wx.gridPoint(o, Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
      String kind = m.group(4) == null ? "" : m.group(4);
      return StandInServer.json(switch (kind) {
        case "/forecast" -> forecast(r, p[0], p[1], now, false);
        case "/forecast/hourly" -> forecast(r, p[0], p[1], now, true);
        case "/stations" -> stations(r, p[0], p[1]);
        default -> gridData(r, o[4], p[0], p[1], now);
      });
    }
    if ((m = STATION.matcher(r.path())).matches()) {
      String id = m.group(1);
      double[] p = Wx.stationPoint(id);
      if (m.group(3) != null) return StandInServer.json(observation(r, id, p, lastReport(now)));
      if (m.group(2) == null) return StandInServer.json(station(r, id, p));
      long start = r.q("start") != null ? ZonedDateTime.parse(r.q("start").replace(' ', '+')).toInstant().toEpochMilli() : now - 24 * 3600000L;
      int limit = r.q("limit") != null ? Integer.parseInt(r.q("limit")) : 500;
      JSONArray features = new JSONArray();
      for (long t = lastReport(now); t >= start && features.length() < limit; t -= 3600000L) features.put(observation(r, id, p, t));
      return StandInServer.json(collection(features));
    }
    if (r.path().startsWith("/alerts/active")) {
      String point = r.q("point"), zone = r.path().startsWith("/alerts/active/zone/") ? r.path().substring(20) : r.q("zone");
      double[] at = point != null ? new double[] {Double.parseDouble(point.split(",")[0]), Double.parseDouble(point.split(",")[1])} : Wx.zonePoint(zone);
      double lat = at[0], lon = at[1];
      JSONArray features = new JSONArray();
      for (String[] h : Wx.hazards(lat)) features.put(alertFeature(r, h, lat, lon, now));
      return StandInServer.json(collection(features).put("title", "Current watches, warnings, and advisories"));
    }
    if ((m = PRODUCTS.matcher(r.path())).matches()) {
      String type = m.group(1).toUpperCase(Locale.US), office = m.group(2).toUpperCase(Locale.US);
      if (Wx.office(office) == null) return problem(404, "Not Found", "Invalid office " + office);
      JSONArray graph = new JSONArray();
      for (int k = 0; k < 3; k++) {
        long issued = issued(now) - k * 6 * 3600000L;
        graph.put(productHead(r, type, office, issued));
      }
      // The real endpoint lists many earlier issuances; this stub always lists exactly three, six
      // hours apart.
      return StandInServer.json(new JSONObject().put("@context", new JSONObject()).put("@graph", graph));
    }
    if ((m = PRODUCT.matcher(r.path())).matches()) {
      String[] o = Wx.office(m.group(2));
      if (o == null) return problem(404, "Not Found", "No product " + m.group());
      long issued = Long.parseLong(m.group(3)) * 3600000L;
      return StandInServer.json(productHead(r, m.group(1), o[4], issued).put("productText", productText(m.group(1), o, issued)));
    }
    return null;
  }

  static Reply problem(int status, String title, String detail) throws JSONException {
    return new Reply(status, "application/problem+json", new JSONObject().put("type", "https://api.weather.gov/problems/" + title.replace(" ", ""))
        .put("title", title).put("status", status).put("detail", detail).toString().getBytes());
  }

  static JSONObject collection(JSONArray features) throws JSONException {
    return new JSONObject().put("type", "FeatureCollection").put("features", features);
  }

  static JSONArray lonLat(double lat, double lon) throws JSONException {
    return new JSONArray().put(lon).put(lat);
  }

  static JSONObject value(String unit, double v) throws JSONException {
    return new JSONObject().put("unitCode", "wmoUnit:" + unit).put("value", Double.isNaN(v) ? JSONObject.NULL : (Object) v).put("qualityControl", Double.isNaN(v) ? "Z" : "V");
  }

  static JSONObject points(Req r, double lat, double lon) throws JSONException {
    String[] o = Wx.nearest(lat, lon);
    int[] g = Wx.grid(o, lat, lon);
    double clat = Double.parseDouble(o[2]), clon = Double.parseDouble(o[3]);
    String grid = r.base() + "/gridpoints/" + o[4] + "/" + g[0] + "," + g[1];
    JSONObject relative = new JSONObject().put("type", "Feature").put("geometry", new JSONObject().put("type", "Point").put("coordinates", lonLat(clat, clon)))
        .put("properties", new JSONObject().put("city", o[0]).put("state", o[1])
            .put("distance", value("m", Math.round(Wx.km(clat, clon, lat, lon) * 1000))).put("bearing", value("degree_(angle)", Math.round(Wx.bearing(clat, clon, lat, lon)))));
    JSONObject p = new JSONObject().put("@id", r.base() + "/points/" + Wx.f(lat) + "," + Wx.f(lon)).put("cwa", o[4])
        .put("forecastOffice", r.base() + "/offices/" + o[4]).put("gridId", o[4]).put("gridX", g[0]).put("gridY", g[1])
        .put("forecast", grid + "/forecast").put("forecastHourly", grid + "/forecast/hourly").put("forecastGridData", grid)
        .put("observationStations", grid + "/stations").put("relativeLocation", relative)
        .put("forecastZone", r.base() + "/zones/forecast/" + Wx.zone(lat, lon, 'Z')).put("county", r.base() + "/zones/county/" + Wx.zone(lat, lon, 'C'))
        .put("fireWeatherZone", r.base() + "/zones/fire/" + Wx.zone(lat, lon, 'Z')).put("timeZone", o[6]).put("radarStation", o[5]);
    return new JSONObject().put("id", p.get("@id")).put("type", "Feature").put("geometry", new JSONObject().put("type", "Point").put("coordinates", lonLat(lat, lon))).put("properties", p);
  }

  static JSONObject gridData(Req r, String office, double lat, double lon, long now) throws JSONException {
    String[] names = {"temperature", "dewpoint", "relativeHumidity", "apparentTemperature", "skyCover", "windDirection", "windSpeed", "windGust", "probabilityOfPrecipitation", "quantitativePrecipitation", "snowfallAmount"};
    String[] units = {"degC", "degC", "percent", "degC", "percent", "degree_(angle)", "km_h-1", "km_h-1", "percent", "mm", "mm"};
    JSONArray[] values = new JSONArray[names.length];
    for (int k = 0; k < names.length; k++) values[k] = new JSONArray();
    long start = Wx.hourStart(now);
    // api.weather.gov merges runs of equal values into one entry with a longer duration, such as
    // "PT3H". This stub always writes one entry per hour, each marked "PT1H".
    for (long t = start; t < start + 168 * 3600000L; t += 3600000L) {
      Wx w = new Wx(lat, lon, t);
      double[] v = {Wx.c(w.temp), Wx.c(w.dew), w.rh, Wx.c(w.temp), w.sky, w.dir, Wx.r1(w.wind * 1.609),
          Wx.r1((Double.isNaN(w.gust) ? w.wind : w.gust) * 1.609), w.pop, w.qpf * 25.4, w.snow * 25.4};
      String valid = Wx.iso(t, ZoneOffset.UTC) + "/PT1H";
      for (int k = 0; k < names.length; k++) values[k].put(new JSONObject().put("validTime", valid).put("value", v[k]));
    }
    JSONObject p = new JSONObject().put("@id", r.base() + r.path()).put("updateTime", Wx.iso(start, ZoneOffset.UTC)).put("gridId", office)
        .put("validTimes", Wx.iso(start, ZoneOffset.UTC) + "/P7D").put("elevation", value("m", Wx.elevation(lat, lon)));
    for (int k = 0; k < names.length; k++) p.put(names[k], new JSONObject().put("uom", "wmoUnit:" + units[k]).put("values", values[k]));
    return new JSONObject().put("type", "Feature").put("properties", p);
  }

  static JSONObject forecast(Req r, double lat, double lon, long now, boolean hourly) throws JSONException {
    ZoneId z = Wx.tz(lat, lon);
    JSONArray periods = new JSONArray();
    if (hourly) {
      long start = Wx.hourStart(now);
      for (int n = 0; n < 156; n++) {
        long t = start + n * 3600000L;
        Wx w = new Wx(lat, lon, t);
        periods.put(period(r, n + 1, "", t, t + 3600000L, w.day, w, (int) Math.round(w.temp), w.pop, (long) w.wind + " mph", w.text, ""));
      }
    } else {
      List<Object[]> ps = Wx.periods(z, now, 14);
      for (int n = 0; n < ps.size(); n++) {
        Object[] p = ps.get(n);
        boolean day = (Boolean) p[3];
        Object[] sp = Wx.span(lat, lon, (Long) p[0], (Long) p[1]);
        Wx w = (Wx) sp[0];
        String wind = sp[4].equals(sp[5]) ? sp[4] + " mph" : sp[4] + " to " + sp[5] + " mph";
        periods.put(period(r, n + 1, (String) p[2], (Long) p[0], (Long) p[1], day, w, (Integer) (day ? sp[1] : sp[2]), (Integer) sp[3], wind, w.text, Wx.worded(sp, day)));
      }
    }
    JSONObject props = new JSONObject().put("units", "us").put("forecastGenerator", hourly ? "HourlyForecastGenerator" : "BaselineForecastGenerator")
        .put("generatedAt", Wx.iso(now, ZoneOffset.UTC)).put("updateTime", Wx.iso(Wx.hourStart(now), ZoneOffset.UTC))
        .put("elevation", value("m", Wx.elevation(lat, lon))).put("periods", periods);
    return new JSONObject().put("type", "Feature").put("properties", props);
  }

  static JSONObject period(Req r, int n, String name, long start, long end, boolean day, Wx w, int temp, int pop, String wind, String shortText, String detail) throws JSONException {
    ZoneId z = Wx.tz(w.lat, w.lon);
    return new JSONObject().put("number", n).put("name", name).put("startTime", Wx.iso(start, z)).put("endTime", Wx.iso(end, z)).put("isDaytime", day)
        .put("temperature", temp).put("temperatureUnit", "F").put("temperatureTrend", JSONObject.NULL)
        .put("probabilityOfPrecipitation", value("percent", pop)).put("dewpoint", value("degC", Wx.c(w.dew))).put("relativeHumidity", value("percent", w.rh))
        .put("windSpeed", wind).put("windDirection", Wx.compass(w.dir)).put("icon", icon(r, day, w.icon, pop)).put("shortForecast", shortText).put("detailedForecast", detail);
  }

  static String icon(Req r, boolean day, String code, int pop) {
    // this API names the old codes "sn" and "ra" in full
    code = code.equals("sn") ? "snow" : code.equals("ra") ? "rain" : code;
    return r.base() + "/icons/land/" + (day ? "day" : "night") + "/" + code + (pop >= 20 ? "," + pop : "") + "?size=medium";
  }

  static JSONObject stations(Req r, double lat, double lon) throws JSONException {
    JSONArray features = new JSONArray();
    for (Object[] s : Wx.stations(lat, lon, 6)) features.put(station(r, (String) s[0], new double[] {(Double) s[2], (Double) s[3]}));
    // In api.weather.gov this array holds the URL of each listed station; this stub always leaves
    // it empty.
    return collection(features).put("observationStations", new JSONArray());
  }

  static JSONObject station(Req r, String id, double[] p) throws JSONException {
    JSONObject props = new JSONObject().put("@id", r.base() + "/stations/" + id).put("stationIdentifier", id).put("name", Wx.stationName(p[0], p[1]))
        .put("elevation", value("m", Wx.elevation(p[0], p[1]))).put("timeZone", Wx.tz(p[0], p[1]).getId());
    return new JSONObject().put("id", props.get("@id")).put("type", "Feature").put("geometry", new JSONObject().put("type", "Point").put("coordinates", lonLat(p[0], p[1]))).put("properties", props);
  }

  /** Stations report at 53 minutes past each hour. */
  static long lastReport(long now) {
    long t = Wx.hourStart(now) + 53 * 60000L;
    return t > now ? t - 3600000L : t;
  }

  static JSONObject observation(Req r, String id, double[] p, long t) throws JSONException {
    Wx w = new Wx(p[0], p[1], t);
    double chill = w.temp <= 50 && w.wind > 3 ? Wx.c(35.74 + 0.6215 * w.temp - 35.75 * Math.pow(w.wind, 0.16) + 0.4275 * w.temp * Math.pow(w.wind, 0.16)) : Double.NaN;
    JSONObject props = new JSONObject().put("@id", r.base() + "/stations/" + id + "/observations/" + Wx.iso(t, ZoneOffset.UTC)).put("station", r.base() + "/stations/" + id)
        .put("name", Wx.stationName(p[0], p[1])).put("timestamp", Wx.iso(t, ZoneOffset.UTC)).put("textDescription", w.text)
        .put("icon", icon(r, w.day, w.icon, 0)).put("elevation", value("m", Wx.elevation(p[0], p[1])))
        .put("temperature", value("degC", Wx.c(w.temp))).put("dewpoint", value("degC", Wx.c(w.dew))).put("windDirection", value("degree_(angle)", w.dir))
        .put("windSpeed", value("km_h-1", Wx.r1(w.wind * 1.609))).put("windGust", value("km_h-1", Wx.r1(w.gust * 1.609)))
        .put("barometricPressure", value("Pa", w.pres)).put("seaLevelPressure", value("Pa", w.pres)).put("visibility", value("m", w.vis))
        .put("precipitationLastHour", value("mm", Math.round(w.qpf * 254) / 10.0)).put("relativeHumidity", value("percent", w.rh))
        .put("windChill", value("degC", chill)).put("heatIndex", value("degC", Double.NaN));
    return new JSONObject().put("id", props.get("@id")).put("type", "Feature").put("geometry", new JSONObject().put("type", "Point").put("coordinates", lonLat(p[0], p[1]))).put("properties", props);
  }

  static JSONObject alertFeature(Req r, String[] h, double lat, double lon, long now) throws JSONException {
    long sent = issued(now);
    String id = AlertsServer.alertId(h, lat, lon, sent), zone = Wx.zone(lat, lon, 'Z');
    JSONObject p = new JSONObject().put("@id", r.base() + "/alerts/" + id).put("id", id).put("areaDesc", Wx.nearest(lat, lon)[0] + " Area")
        .put("geocode", new JSONObject().put("UGC", new JSONArray().put(zone)).put("SAME", new JSONArray().put(AlertsServer.fips(lat, lon))))
        .put("affectedZones", new JSONArray().put(r.base() + "/zones/forecast/" + zone)).put("sent", Wx.iso(sent, ZoneOffset.UTC))
        .put("effective", Wx.iso(sent, ZoneOffset.UTC)).put("onset", Wx.iso(sent, ZoneOffset.UTC)).put("expires", Wx.iso(sent + 12 * 3600000L, ZoneOffset.UTC))
        .put("ends", Wx.iso(sent + 24 * 3600000L, ZoneOffset.UTC)).put("status", "Actual").put("messageType", "Alert").put("category", "Met")
        .put("severity", h[3].equals("g") ? "Severe" : "Minor").put("certainty", "Likely").put("urgency", "Expected").put("event", h[0])
        .put("senderName", "NWS " + Wx.nearest(lat, lon)[0] + " " + Wx.nearest(lat, lon)[1]).put("headline", AlertsServer.headline(h, lat, lon, sent))
        .put("description", AlertsServer.description(h, lat, lon)).put("instruction", AlertsServer.instruction(h)).put("response", "Prepare");
    return new JSONObject().put("id", p.get("@id")).put("type", "Feature").put("geometry", JSONObject.NULL).put("properties", p);
  }

  /** Products are issued every 6 hours (00, 06, 12, 18 UTC). */
  static long issued(long now) {
    return now - Math.floorMod(now, 6 * 3600000L);
  }

  static JSONObject productHead(Req r, String type, String office, long issued) throws JSONException {
    // Real product ids are UUIDs. Here the id is type, office and issue hour, which the PRODUCT
    // pattern parses back into a product.
    String id = type + "-" + office + "-" + issued / 3600000L;
    return new JSONObject().put("@id", r.base() + "/products/" + id).put("id", id).put("wmoCollectiveId", type.equals("HWO") ? "FLUS45" : "FXUS65")
        .put("issuingOffice", "K" + office).put("issuanceTime", Wx.iso(issued, ZoneOffset.UTC)).put("productCode", type)
        .put("productName", type.equals("HWO") ? "Hazardous Weather Outlook" : "Area Forecast Discussion");
  }

  static String productText(String type, String[] o, long issued) {
    double lat = Double.parseDouble(o[2]), lon = Double.parseDouble(o[3]);
    ZonedDateTime t = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(issued), ZoneId.of(o[6]));
    String head = String.format(Locale.US, "000\n%s K%s %s\n%s%s\n\n%s\nNational Weather Service %s %s\n%s\n\n", type.equals("HWO") ? "FLUS45" : "FXUS65", o[4],
        t.withZoneSameInstant(ZoneOffset.UTC).format(java.time.format.DateTimeFormatter.ofPattern("ddHHmm")), type, o[4],
        type.equals("HWO") ? "Hazardous Weather Outlook" : "Area Forecast Discussion", o[0], o[1],
        t.format(java.time.format.DateTimeFormatter.ofPattern("hmm a z EEE MMM d yyyy", Locale.US)));
    StringBuilder b = new StringBuilder(head);
    List<Object[]> ps = Wx.periods(ZoneId.of(o[6]), issued, 4);
    if (type.equals("HWO")) {
      b.append(Wx.zone(lat, lon, 'Z')).append("-\n\nThis Hazardous Weather Outlook is for the ").append(o[0]).append(" area.\n\n.DAY ONE...");
      List<String[]> hz = Wx.hazards(lat);
      b.append(hz.isEmpty() ? "No hazardous weather is expected at this time." : hz.get(0)[0] + " in effect. See the latest statement for details.");
      b.append("\n\n.DAYS TWO THROUGH SEVEN...\n").append(Wx.worded(Wx.span(lat, lon, (Long) ps.get(2)[0], (Long) ps.get(2)[1]), (Boolean) ps.get(2)[3]));
      b.append("\n\n.SPOTTER INFORMATION STATEMENT...\nSpotter activation is not expected.\n\n$$\n");
    } else {
      b.append(".SHORT TERM /").append(ps.get(0)[2]).append(" through ").append(ps.get(1)[2]).append("/...\n");
      for (Object[] p : ps) b.append(p[2]).append(": ").append(Wx.worded(Wx.span(lat, lon, (Long) p[0], (Long) p[1]), (Boolean) p[3])).append("\n");
      b.append("\n&&\n\n.").append(o[4]).append(" WATCHES/WARNINGS/ADVISORIES...\n").append(Wx.hazards(lat).isEmpty() ? "None." : Wx.hazards(lat).get(0)[0] + ".").append("\n\n$$\n");
    }
    return b.toString();
  }

  /** Synoptic: latest or metadata, for one station (stid=) or around a point (radius=lat,lon,miles). */
  static Reply synoptic(Req r) throws JSONException {
    boolean latest = r.path().endsWith("/latest");
    if (!latest && !r.path().endsWith("/metadata")) return null;
    long now = System.currentTimeMillis(), t = lastReport(now) - 3 * 60000L;
    JSONArray list = new JSONArray();
    double[] at = null;
    if (r.q("radius") != null) {
      String[] rad = r.q("radius").split(",");
      at = new double[] {Double.parseDouble(rad[0]), Double.parseDouble(rad[1])};
    }
    for (Object[] s : at != null ? Wx.stations(at[0], at[1], r.q("limit") != null ? Integer.parseInt(r.q("limit")) : 10)
        : List.<Object[]>of(new Object[] {r.q("stid"), null, Wx.stationPoint(r.q("stid"))[0], Wx.stationPoint(r.q("stid"))[1], null})) {
      double lat = (Double) s[2], lon = (Double) s[3];
      JSONObject st = new JSONObject().put("STID", s[0]).put("MNET_ID", "1").put("NAME", Wx.stationName(lat, lon)).put("LATITUDE", Wx.f(lat)).put("LONGITUDE", Wx.f(lon))
          .put("ELEVATION", String.valueOf(Math.round(Wx.elevation(lat, lon) * 3.281))).put("STATUS", "ACTIVE");
      if (s[4] != null) st.put("DISTANCE", Math.round((Double) s[4] / 1.609 * 100) / 100.0);
      if (latest) {
        Wx w = new Wx(lat, lon, t);
        String[] keys = {"air_temp", "wind_speed", "wind_direction", "wind_gust", "relative_humidity", "altimeter", "dew_point_temperature", "visibility"};
        double[] v = {Wx.c(w.temp), Wx.r1(w.wind * 0.447), w.dir, Wx.r1(w.gust * 0.447), w.rh, w.pres, Wx.c(w.dew), Math.round(w.vis / 160.9) / 10.0};
        JSONObject obs = new JSONObject();
        for (int k = 0; k < keys.length; k++) if (!Double.isNaN(v[k])) obs.put(keys[k] + "_value_1", new JSONObject().put("value", v[k]).put("date_time", Wx.iso(t, ZoneOffset.UTC).replace("+00:00", "Z")));
        st.put("OBSERVATIONS", obs);
      }
      list.put(st);
    }
    JSONObject units = new JSONObject().put("position", "m").put("elevation", "ft").put("air_temp", "Celsius").put("wind_speed", "m/s").put("wind_direction", "Degrees")
        .put("wind_gust", "m/s").put("relative_humidity", "%").put("altimeter", "Pascals").put("dew_point_temperature", "Celsius").put("visibility", "Statute miles");
    return StandInServer.json(new JSONObject().put("UNITS", units).put("STATION", list)
        .put("SUMMARY", new JSONObject().put("NUMBER_OF_OBJECTS", list.length()).put("RESPONSE_CODE", 1).put("RESPONSE_MESSAGE", "OK")));
  }
}
