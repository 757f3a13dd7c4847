// Stand-in for the NWS web pages and XML feeds on forecast.weather.gov and www.weather.gov:
// MapClick.php (DWML 12-hourly XML, digital hourly DWML, the HTML point page), showsigwx.php
// hazard pages, product.php text products, the hazards JSON (wwa.php), current_obs XML, the
// warning polygons GeoJSON and forecast icons.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;

import stubs.server.StandInServer.Reply;
import stubs.server.StandInServer.Req;

/**
 * Answers requests for the NWS forecast and hazard pages with text built on the fly from the Wx
 * weather model. Nothing is fetched from the real site. answer picks a generator by request path,
 * and each generator returns XML, HTML or JSON. The point-forecast XML, the hourly XML, the
 * observation XML and the HTML point page all take their values from Wx for the requested point
 * and time. Paths it does not handle return null.
 */
final class NwsPages {
  static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<dwml version=\"1.0\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
      + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"https://www.nws.noaa.gov/forecasts/xml/DWMLgen/schema/DWML.xsd\">\n";

  static Reply answer(Req r) throws JSONException {
    String p = r.path();
    long now = System.currentTimeMillis();
    if (p.startsWith("/newimages/") || p.startsWith("/images/") || p.equals("/DualImage.php")) return Tiles.icon(p + r.q());
    if (p.equals("/MapClick.php")) {
      double lat = r.d(r.q("lat") != null ? "lat" : "textField1"), lon = r.d(r.q("lon") != null ? "lon" : "textField2");
      if (!Wx.covered(lat, lon)) return StandInServer.ok("text/html", "<html><body>Point Forecast: location not available</body></html>");
      String type = r.q("FcstType") == null ? "" : r.q("FcstType");
      if (type.equals("dwml")) return StandInServer.ok("application/xml", dwml(r, lat, lon, now));
      if (type.equalsIgnoreCase("digitalDWML")) return StandInServer.ok("application/xml", digital(lat, lon, now));
      return StandInServer.ok("text/html", page(r, lat, lon, now));
    }
    if (p.equals("/showsigwx.php") || p.equals("/wwa.php")) {
      String zone = last(r.q("warnzone"));
      double[] at = zone == null ? new double[] {0, 0} : Wx.zonePoint(zone);
      double lat = at[0], lon = r.q("lon") != null ? r.d("lon") : at[1];
      List<String[]> hz = zone == null ? List.of() : Wx.hazards(lat);
      if (p.equals("/wwa.php")) {
        JSONArray list = new JSONArray();
        // Hazards come only from Wx.hazards for the zone's latitude, and their text from
        // AlertsServer.description, so they do not follow any issued product.
        for (String[] h : hz) list.put(new JSONObject().put("name", h[0]).put("theme", h[3]).put("text", AlertsServer.description(h, lat, lon).replace("\n", "<br/>")));
        return StandInServer.json(new JSONObject().put("records", String.valueOf(hz.size())).put("hazards", list));
      }
      StringBuilder b = new StringBuilder("<html><head><title>Hazardous Weather Conditions</title></head><body>\n");
      for (String[] h : hz) b.append("<h3>").append(h[0]).append("</h3>\n<pre>").append(AlertsServer.description(h, lat, lon)).append("</pre>\n<hr />\n");
      return StandInServer.ok("text/html", b.append(hz.isEmpty() ? "<p>There are no active watches, warnings or advisories.</p>\n" : "").append("</body></html>").toString());
    }
    if (p.equals("/product.php")) {
      String[] o = Wx.office(r.q("issuedby") != null ? r.q("issuedby") : r.q("site"));
      String code = r.q("product") == null ? "AFD" : r.q("product").toUpperCase(Locale.US);
      if (o == null) return null;
      double lat = Double.parseDouble(o[2]), lon = Double.parseDouble(o[3]);
      // Only AFD and HWO get generated discussion text. Other codes are matched only against the
      // model's hazards and warnings, and anything else yields a fixed "No … product is in effect"
      // sentence.
      String text = code.equals("AFD") || code.equals("HWO") ? Nws.productText(code, o, Nws.issued(now)) : null;
      for (String[] h : Wx.hazards(lat)) if (h[1].equals(code)) text = AlertsServer.description(h, lat, lon);
      for (Object[] w : Wx.warnings(now)) if (text == null && code.equals(warnCode((String) w[0])))
        text = AlertsServer.description(new String[] {w[0] + " Warning", code}, (Double) w[1], (Double) w[2]);
      if (text == null) text = "No " + code + " product is in effect for " + o[0] + ", " + o[1] + ".";
      return StandInServer.ok("text/html", "<html><body><h1>" + code + " " + o[4] + "</h1>\n<pre class=\"glossaryProduct\">" + text + "</pre>\n</body></html>");
    }
    if (p.startsWith("/xml/current_obs/") && p.endsWith(".xml")) return StandInServer.ok("application/xml", currentObs(r, p.substring(17, p.length() - 4), now));
    if (p.equals("/source/crh/warn_population.geojson")) {
      JSONArray features = new JSONArray();
      for (Object[] w : Wx.warnings(now)) {
        double lat = (Double) w[1], lon = (Double) w[2];
        JSONArray ring = new JSONArray();
        // Each polygon is the same fixed four-cornered ring, offset by a few tenths of a degree
        // around the warning's point. It is not a drawn warning outline.
        for (double[] c : new double[][] {{-.3, -.2}, {-.3, .25}, {.25, .3}, {.3, -.25}, {-.3, -.2}}) ring.put(Nws.lonLat(lat + c[0], lon + c[1]));
        features.put(new JSONObject().put("type", "Feature").put("geometry", new JSONObject().put("type", "Polygon").put("coordinates", new JSONArray().put(ring)))
            .put("properties", new JSONObject().put("warn_type", w[0]).put("end", (Long) w[3] / 1000).put("color", w[0].equals("Tornado") ? "red" : w[0].equals("Flash Flood") ? "green" : "blue")));
      }
      return StandInServer.json(Nws.collection(features));
    }
    return null;
  }

  static String warnCode(String type) {
    return type.equals("Tornado") ? "TOR" : type.equals("Flash Flood") ? "FFW" : "SVR";
  }

  /** The last part of a zone code given as a code or as a zone URL. */
  static String last(String s) {
    return s == null || s.isEmpty() ? null : s.substring(s.lastIndexOf('/') + 1);
  }

  static String iconUrl(Req r, Wx w, boolean day, int pop) {
    return r.base() + "/newimages/medium/" + (day ? "" : "n") + w.icon + (pop >= 20 ? String.valueOf(pop) : "") + ".png";
  }

  static String place(double lat, double lon) {
    String[] c = Wx.nearest(lat, lon);
    double clat = Double.parseDouble(c[2]), clon = Double.parseDouble(c[3]);
    long mi = Math.round(Wx.km(clat, clon, lat, lon) / 1.609);
    return (mi >= 2 ? mi + " Miles " + Wx.compass(Wx.bearing(clat, clon, lat, lon)) + " " : "") + c[0] + " " + c[1];
  }

  static String head(String office, String title, ZoneId z, long now) {
    return HEAD + "  <head>\n    <product srsName=\"WGS 1984\" concise-name=\"time-series\" operational-mode=\"official\">\n      <title>" + title
        + "</title>\n      <field>meteorological</field>\n      <category>forecast</category>\n      <creation-date refresh-frequency=\"PT1H\">" + Wx.iso(now, z)
        + "</creation-date>\n    </product>\n    <source>\n      <production-center>" + office + "</production-center>\n"
        + "      <credit>https://www.nws.noaa.gov/" + office.toLowerCase(Locale.US) + "</credit>\n    </source>\n  </head>\n";
  }

  static String location(double lat, double lon, String description) {
    return "    <location>\n      <location-key>point1</location-key>\n      <description>" + description + "</description>\n      <point latitude=\""
        + Wx.f(lat) + "\" longitude=\"" + Wx.f(lon) + "\"/>\n      <area-description>" + description + "</area-description>\n      <height datum=\"mean sea level\" height-units=\"feet\">"
        + Math.round(Wx.elevation(lat, lon) * 3.281) + "</height>\n    </location>\n";
  }

  /** The 12-hourly DWML: pretty-printed, with whitespace between all elements, as the reader walks siblings in pairs. */
  static String dwml(Req r, double lat, double lon, long now) {
    String[] o = Wx.nearest(lat, lon);
    ZoneId z = ZoneId.of(o[6]);
    // Thirteen 12-hour periods are generated from the model's own day/night split. The layout keys
    // end in 1 or 2 depending on whether the first period is a day.
    List<Object[]> ps = Wx.periods(z, now, 13);
    boolean firstDay = (Boolean) ps.get(0)[3];
    StringBuilder b = new StringBuilder(head(o[4], "NOAA's National Weather Service Forecast by 12 Hour Period", z, now));
    b.append("  <data type=\"forecast\">\n").append(location(lat, lon, place(lat, lon)));
    b.append("    <time-layout time-coordinate=\"local\" summarization=\"12hourly\">\n      <layout-key>k-p12h-n13-1</layout-key>\n");
    for (Object[] p : ps) b.append("      <start-valid-time period-name=\"").append(p[2]).append("\">").append(Wx.iso((Long) p[0], z)).append("</start-valid-time>\n");
    b.append("    </time-layout>\n");
    StringBuilder max = new StringBuilder(), min = new StringBuilder();
    int nMax = 0, nMin = 0;
    for (Object[] p : ps) {
      StringBuilder t = (Boolean) p[3] ? max : min;
      t.append("      <start-valid-time period-name=\"").append(p[2]).append("\">").append(Wx.iso((Long) p[0], z)).append("</start-valid-time>\n      <end-valid-time>")
          .append(Wx.iso((Long) p[1], z)).append("</end-valid-time>\n");
      if ((Boolean) p[3]) nMax++; else nMin++;
    }
    String kMax = "k-p24h-n" + nMax + "-" + (firstDay ? 1 : 2), kMin = "k-p24h-n" + nMin + "-" + (firstDay ? 2 : 1);
    b.append("    <time-layout time-coordinate=\"local\" summarization=\"12hourly\">\n      <layout-key>").append(kMax).append("</layout-key>\n").append(max).append("    </time-layout>\n");
    b.append("    <time-layout time-coordinate=\"local\" summarization=\"12hourly\">\n      <layout-key>").append(kMin).append("</layout-key>\n").append(min).append("    </time-layout>\n");
    StringBuilder hi = new StringBuilder(), lo = new StringBuilder(), pop = new StringBuilder(), wx = new StringBuilder(), icons = new StringBuilder(), words = new StringBuilder();
    for (Object[] p : ps) {
      boolean day = (Boolean) p[3];
      Object[] sp = Wx.span(lat, lon, (Long) p[0], (Long) p[1]);
      Wx w = (Wx) sp[0];
      (day ? hi : lo).append("        <value>").append(day ? sp[1] : sp[2]).append("</value>\n");
      pop.append((Integer) sp[3] < 10 ? "        <value xsi:nil=\"true\"/>\n" : "        <value>" + sp[3] + "</value>\n");
      wx.append("        <weather-conditions weather-summary=\"").append(w.text).append("\"/>\n");
      icons.append("        <icon-link>").append(iconUrl(r, w, day, (Integer) sp[3])).append("</icon-link>\n");
      words.append("        <text>").append(Wx.worded(sp, day)).append("</text>\n");
    }
    b.append("    <parameters applicable-location=\"point1\">\n");
    b.append("      <temperature type=\"maximum\" units=\"Fahrenheit\" time-layout=\"").append(kMax).append("\">\n        <name>Daily Maximum Temperature</name>\n").append(hi).append("      </temperature>\n");
    b.append("      <temperature type=\"minimum\" units=\"Fahrenheit\" time-layout=\"").append(kMin).append("\">\n        <name>Daily Minimum Temperature</name>\n").append(lo).append("      </temperature>\n");
    b.append("      <probability-of-precipitation type=\"12 hour\" units=\"percent\" time-layout=\"k-p12h-n13-1\">\n        <name>12 Hourly Probability of Precipitation</name>\n")
        .append(pop).append("      </probability-of-precipitation>\n");
    b.append("      <weather time-layout=\"k-p12h-n13-1\">\n        <name>Weather Type, Coverage, Intensity</name>\n").append(wx).append("      </weather>\n");
    b.append("      <conditions-icon type=\"forecast-NWS\" time-layout=\"k-p12h-n13-1\">\n        <name>Conditions Icon</name>\n").append(icons).append("      </conditions-icon>\n");
    b.append("      <wordedForecast time-layout=\"k-p12h-n13-1\" dataSource=\"").append(o[4].toLowerCase(Locale.US))
        .append("Netcdf\" wordGenerator=\"markMitchell\">\n        <name>Text Forecast</name>\n").append(words).append("      </wordedForecast>\n");
    List<String[]> hz = Wx.hazards(lat);
    if (!hz.isEmpty()) {
      b.append("      <hazards time-layout=\"k-p12h-n13-1\">\n        <name>Watches, Warnings, and Advisories</name>\n        <hazard-conditions>\n");
      for (String[] h : hz)
        b.append("          <hazard headline=\"").append(h[0]).append("\" hazardCode=\"").append(h[2]).append("\" hazardType=\"long duration\">\n            <hazardTextURL>")
            .append(NwsPages.hazardUrl(r, lat, lon, h)).append("</hazardTextURL>\n          </hazard>\n");
      b.append("        </hazard-conditions>\n      </hazards>\n");
    }
    b.append("    </parameters>\n  </data>\n");
    // current conditions at the nearest station, the sixth child of the root
    Object[] st = Wx.stations(lat, lon, 1).get(0);
    double slat = (Double) st[2], slon = (Double) st[3];
    long t = Nws.lastReport(now);
    Wx w = new Wx(slat, slon, t);
    b.append("  <data type=\"current observations\">\n    <location>\n      <location-key>point1</location-key>\n      <point latitude=\"").append(Wx.f(slat))
        .append("\" longitude=\"").append(Wx.f(slon)).append("\"/>\n      <area-description>").append(st[1]).append("</area-description>\n")
        .append("      <height datum=\"mean sea level\" height-units=\"feet\">").append(Math.round(Wx.elevation(slat, slon) * 3.281)).append("</height>\n    </location>\n")
        .append("    <time-layout time-coordinate=\"local\">\n      <layout-key>k-p1h-n1-1</layout-key>\n      <start-valid-time period-name=\"current\">")
        .append(Wx.iso(t, z)).append("</start-valid-time>\n    </time-layout>\n    <parameters applicable-location=\"point1\">\n");
    b.append(cur("temperature", "apparent", "Fahrenheit", Math.round(w.temp))).append(cur("temperature", "dew point", "Fahrenheit", Math.round(w.dew)))
        .append(cur("humidity", "relative", null, Math.round(w.rh)));
    b.append("      <weather time-layout=\"k-p1h-n1-1\">\n        <name>Weather Type, Coverage, Intensity</name>\n        <weather-conditions weather-summary=\"").append(w.text)
        .append("\"/>\n        <weather-conditions>\n          <value>\n            <visibility units=\"statute miles\">").append(String.format(Locale.US, "%.2f", w.vis / 1609))
        .append("</visibility>\n          </value>\n        </weather-conditions>\n      </weather>\n");
    b.append("      <conditions-icon type=\"forecast-NWS\" time-layout=\"k-p1h-n1-1\">\n        <name>Conditions Icon</name>\n        <icon-link>").append(iconUrl(r, w, w.day, 0))
        .append("</icon-link>\n      </conditions-icon>\n");
    b.append(cur("direction", "wind", "degrees true", Math.round(w.dir)))
        .append(cur("wind-speed", "gust", "knots", Double.isNaN(w.gust) ? "NA" : String.valueOf(Math.round(w.gust / 1.151))))
        .append(cur("wind-speed", "sustained", "knots", Math.round(w.wind / 1.151)))
        .append(cur("pressure", "barometer", "inches of mercury", String.format(Locale.US, "%.2f", w.pres / 3386.39)));
    return b.append("    </parameters>\n  </data>\n</dwml>\n").toString();
  }

  static String cur(String tag, String type, String units, Object value) {
    return "      <" + tag + " type=\"" + type + "\"" + (units == null ? "" : " units=\"" + units + "\"") + " time-layout=\"k-p1h-n1-1\">\n        <value>" + value + "</value>\n      </" + tag + ">\n";
  }

  static String hazardUrl(Req r, double lat, double lon, String[] h) {
    return r.base() + "/showsigwx.php?warnzone=" + Wx.zone(lat, lon, 'Z') + "&amp;warncounty=" + Wx.zone(lat, lon, 'C') + "&amp;firewxzone=" + Wx.zone(lat, lon, 'Z')
        + "&amp;local_place1=" + Wx.nearest(lat, lon)[0].replace(" ", "+") + "&amp;product1=" + h[0].replace(" ", "+") + "&amp;lat=" + Wx.f(lat) + "&amp;lon=" + Wx.f(lon);
  }

  /** The digital (hourly) DWML: read by string search, so no "weather" text comes before the weather series. */
  static String digital(double lat, double lon, long now) {
    String[] o = Wx.nearest(lat, lon);
    ZoneId z = ZoneId.of(o[6]);
    StringBuilder b = new StringBuilder(head(o[4], "NOAA's National Weather Service Forecast Data", z, now)).append("  <data>\n").append(location(lat, lon, place(lat, lon)));
    b.append("    <time-layout time-coordinate=\"local\" summarization=\"none\">\n      <layout-key>k-p1h-n1-0</layout-key>\n");
    // The hourly series always runs exactly 168 hours (seven days) from the start of the current
    // hour. Every parameter is filled for every hour.
    long start = Wx.hourStart(now);
    Wx[] ws = new Wx[168];
    for (int n = 0; n < 168; n++) {
      long t = start + n * 3600000L;
      ws[n] = new Wx(lat, lon, t);
      b.append("      <start-valid-time>").append(Wx.iso(t, z)).append("</start-valid-time>\n      <end-valid-time>").append(Wx.iso(t + 3600000L, z)).append("</end-valid-time>\n");
    }
    b.append("    </time-layout>\n    <parameters applicable-location=\"point1\">\n");
    String[][] series = {{"temperature", "hourly", "Fahrenheit"}, {"temperature", "dew point", "Fahrenheit"}, {"wind-speed", "sustained", "mph"}, {"wind-speed", "gust", "mph"},
        {"direction", "wind", "degrees true"}, {"cloud-amount", "total", "percent"}, {"probability-of-precipitation", "floating", "percent"},
        {"humidity", "relative", "percent"}, {"hourly-qpf", "floating", "inches"}};
    for (int k = 0; k < series.length; k++) {
      b.append("      <").append(series[k][0]).append(" type=\"").append(series[k][1]).append("\" units=\"").append(series[k][2]).append("\" time-layout=\"k-p1h-n1-0\">\n");
      for (Wx w : ws) {
        double v = new double[] {Math.round(w.temp), Math.round(w.dew), w.wind, w.gust, w.dir, w.sky, w.pop, w.rh, w.qpf}[k];
        b.append(Double.isNaN(v) ? "        <value xsi:nil=\"true\"/>\n" : "        <value>" + (v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v)) + "</value>\n");
      }
      b.append("      </").append(series[k][0]).append(">\n");
    }
    b.append("      <weather time-layout=\"k-p1h-n1-0\">\n");
    for (Wx w : ws) b.append("        <weather-conditions>\n          <value>").append(w.text).append("</value>\n        </weather-conditions>\n");
    return b.append("      </weather>\n    </parameters>\n  </data>\n</dwml>\n").toString();
  }

  static String currentObs(Req r, String id, long now) {
    double[] p = Wx.stationPoint(id);
    long t = Nws.lastReport(now);
    Wx w = new Wx(p[0], p[1], t);
    ZoneId z = Wx.tz(p[0], p[1]);
    // The observation XML carries only the tags listed here. Fields of the real feed such as
    // temp_c or pressure_mb are absent.
    String[][] tags = {{"location", Wx.stationName(p[0], p[1])}, {"station_id", id}, {"latitude", Wx.f(p[0])}, {"longitude", Wx.f(p[1])},
        {"observation_time_rfc822", ZonedDateTime.ofInstant(Instant.ofEpochMilli(t), z).format(Wx.RFC822)}, {"weather", w.text},
        {"temp_f", String.valueOf(Math.round(w.temp))}, {"relative_humidity", String.valueOf(Math.round(w.rh))}, {"wind_dir", Wx.compass(w.dir)},
        {"wind_degrees", String.valueOf(Math.round(w.dir))}, {"wind_mph", String.valueOf((long) w.wind)}, {"wind_gust_mph", Double.isNaN(w.gust) ? "NA" : String.valueOf((long) w.gust)},
        {"pressure_in", String.format(Locale.US, "%.2f", w.pres / 3386.39)}, {"dewpoint_f", String.valueOf(Math.round(w.dew))},
        {"windchill_f", w.temp <= 50 ? String.valueOf(Math.round(35.74 + 0.6215 * w.temp - 35.75 * Math.pow(w.wind, 0.16) + 0.4275 * w.temp * Math.pow(w.wind, 0.16))) : "NA"},
        {"visibility_mi", String.format(Locale.US, "%.2f", w.vis / 1609)}, {"icon_url_base", r.base().replace(r.host(), "forecast.weather.gov") + "/images/wtf/small/"},
        {"icon_url_name", (w.day ? "" : "n") + w.icon + ".png"}};
    StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<current_observation version=\"1.0\">\n");
    for (String[] tag : tags) b.append("  <").append(tag[0]).append(">").append(tag[1]).append("</").append(tag[0]).append(">\n");
    return b.append("</current_observation>\n").toString();
  }

  /** The point forecast page, for the browser view. */
  static String page(Req r, double lat, double lon, long now) {
    StringBuilder b = new StringBuilder("<html><head><title>").append(place(lat, lon)).append("</title></head><body>\n<h1>Point Forecast: ").append(place(lat, lon)).append("</h1>\n<ul>\n");
    for (Object[] p : Wx.periods(Wx.tz(lat, lon), now, 14))
      b.append("<li><b>").append(p[2]).append("</b>: ").append(Wx.worded(Wx.span(lat, lon, (Long) p[0], (Long) p[1]), (Boolean) p[3])).append("</li>\n");
    return b.append("</ul>\n</body></html>").toString();
  }
}
