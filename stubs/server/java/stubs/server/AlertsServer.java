// Stand-in for the app's own servers: the alerts server (alerts by point or county FIPS, one CAP
// alert by id, the FIPS lookup, push registration, watched locations, log upload and delete), the
// beta location update, the in-app notice pages and the connectivity ping page. It serves any host
// the other families do not, and routes by the last path segment, so the base URL may carry a path.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.ZoneOffset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.server.StandInServer.Reply;
import stubs.server.StandInServer.Req;

final class AlertsServer {
  /** The literal markers the app looks for: connectivity ping, and in-app notices. */
  static final String PING_MARKER = "ed443caad83f10c8c03d5c3fd94d21128a190c353e46e04f9e63390119e3246d";
  static final String NOTE_MARKER = "6ee2bfbf9d1074029d05045aa594b85894649fd2e091a5735d18bf09d7e1039e";
  /** Registered push tokens, each with its watched locations by name ({lat, lon}); uploaded logs by token. */
  static final Map<String, Map<String, double[]>> registered = new ConcurrentHashMap<>();
  static final Map<String, String> logs = new ConcurrentHashMap<>();

  static Reply answer(Req r) throws JSONException {
    long now = System.currentTimeMillis();
    String name = r.path().substring(r.path().lastIndexOf('/') + 1), m = r.method();
    String[] lines = r.body().split("\n", 2);
    String token = r.q("token") != null ? r.q("token") : lines[0].trim();
    switch (name) {
      case "ping":
        return StandInServer.ok("text/html", "<html><body>" + PING_MARKER + " " + Wx.iso(now, ZoneOffset.UTC) + "</body></html>");
      case "weather_note", "weather_notification", "weather_error":
        return StandInServer.ok("text/plain", note(name.equals("weather_error"), now));
      case "fips":
        return StandInServer.text(200, fips(r.d("latitude"), r.d("longitude")));
      case "list":
        if (r.q("id") != null) {
          String[] p = r.q("id").split("_");
          for (String[] h : Wx.hazards(Double.parseDouble(p[1])))
            if (p.length == 4 && h[1].equals(p[0])) return StandInServer.json(alert(h, Double.parseDouble(p[1]), Double.parseDouble(p[2]), Long.parseLong(p[3]) * 3600000L));
          return StandInServer.text(404, "no alert " + r.q("id"));
        }
        double lat, lon;
        if (r.q("latitude") != null) {
          lat = r.d("latitude");
          lon = r.d("longitude");
        } else {
          lat = Wx.zonePoint(r.q("fips"))[0];
          lon = Wx.zonePoint(r.q("fips"))[1];
        }
        JSONArray list = new JSONArray();
        for (String[] h : Wx.hazards(lat)) list.put(alert(h, lat, lon, Nws.issued(now)));
        return StandInServer.json(list);
      case "register", "status":
        if (m.equals("GET")) {
          Map<String, double[]> l = registered.get(token);
          return StandInServer.text(200, l == null ? "Not registered" : "Registered, watching " + l.size() + " location(s): " + String.join(", ", l.keySet()));
        }
        if (m.equals("DELETE")) registered.remove(token); else registered.putIfAbsent(token, new ConcurrentHashMap<>());
        return StandInServer.text(200, "ok");
      case "location", "locations", "update":
        if (m.equals("GET")) {
          JSONArray l = new JSONArray();
          for (Map.Entry<String, double[]> e : registered.getOrDefault(token, Map.of()).entrySet())
            l.put(new JSONObject().put("name", e.getKey()).put("location", new JSONObject().put("latitude", e.getValue()[0]).put("longitude", e.getValue()[1])));
          return StandInServer.json(l);
        }
        // body: {"token", "name", "latitude", "longitude"} or lines "token\n[name\n]lat,lon"
        JSONObject j = r.body().trim().startsWith("{") ? new JSONObject(r.body()) : null;
        String[] parts = r.body().split("\n");
        String tok = j != null ? j.getString("token") : parts[0].trim();
        String place = j != null ? j.optString("name", "autoLocation") : parts.length > 2 ? parts[1].trim() : "autoLocation";
        Map<String, double[]> l = registered.computeIfAbsent(tok, k -> new ConcurrentHashMap<>());
        if (m.equals("DELETE")) l.remove(place);
        else if (j != null) l.put(place, new double[] {j.getDouble("latitude"), j.getDouble("longitude")});
        else {
          String[] ll = parts[parts.length - 1].split(",");
          l.put(place, new double[] {Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())});
        }
        return StandInServer.text(200, "ok");
      case "log":
        if (m.equals("GET")) return logs.containsKey(token) ? StandInServer.text(200, logs.get(token)) : StandInServer.text(404, "no log");
        if (token.isEmpty()) return StandInServer.text(400, "no token");
        if (m.equals("DELETE")) logs.remove(token); else logs.put(token, lines.length > 1 ? lines[1] : "");
        return StandInServer.text(200, "ok");
      default:
        return null;
    }
  }

  /** A notice with the marker, a section for this month's app versions and sections near two table places. */
  static String note(boolean error, long now) {
    String day = Wx.iso(now, ZoneOffset.UTC).substring(0, 10);
    String[] a = Wx.CITIES[(int) (now / 86400000L % Wx.CITIES.length)], b = Wx.CITIES[(int) ((now / 86400000L + 7) % Wx.CITIES.length)];
    return NOTE_MARKER + "\n" + (error ? "Some forecasts failed to load on " + day + "; NOAA feeds are being checked." : "Notice of " + day + ": forecasts are up to date.")
        + "\n[location " + a[2] + "," + a[3] + ",300]Notice for the " + a[0] + " area: watch the local forecast.\n[location " + b[2] + "," + b[3] + ",300]Notice for the "
        + b[0] + " area: watch the local forecast.\n";
  }

  static String fips(double lat, double lon) {
    return "0" + Wx.nearest(lat, lon)[7] + Wx.zone(lat, lon, 'C').substring(3);
  }

  static String alertId(String[] h, double lat, double lon, long sent) {
    return h[1] + "_" + Wx.f(lat) + "_" + Wx.f(lon) + "_" + sent / 3600000L;
  }

  static String headline(String[] h, double lat, double lon, long sent) {
    java.time.format.DateTimeFormatter f = java.time.format.DateTimeFormatter.ofPattern("MMMM d 'at' h:mma z", java.util.Locale.US).withZone(Wx.tz(lat, lon));
    return h[0] + " issued " + f.format(java.time.Instant.ofEpochMilli(sent)) + " until " + f.format(java.time.Instant.ofEpochMilli(sent + 24 * 3600000L))
        + " by NWS " + Wx.nearest(lat, lon)[0] + " " + Wx.nearest(lat, lon)[1];
  }

  static String description(String[] h, double lat, double lon) {
    String where = Wx.nearest(lat, lon)[0] + " area";
    String what = switch (h[1]) {
      case "WSW" -> "Heavy snow expected. Total snow accumulations of 6 to 10 inches. Winds gusting as high as 35 mph.";
      case "NPW" -> "Visibility one quarter mile or less in dense fog.";
      case "TOR" -> "A tornado producing storm was located near " + Wx.f(lat) + "N " + Wx.f(-lon) + "W, moving east at 30 mph.";
      case "FFW" -> "Heavy rain will cause flash flooding of small creeks and streams.";
      default -> "A severe thunderstorm was located near " + Wx.f(lat) + "N " + Wx.f(-lon) + "W, moving east at 30 mph. Hail up to one inch.";
    };
    return "* WHAT..." + what + "\n\n* WHERE..." + where + ".\n\n* WHEN..." + (h[0].contains("Warning") && h.length > 2 ? "Until 6 PM tomorrow." : "For the next hour.");
  }

  static String instruction(String[] h) {
    return h[1].equals("WSW") ? "If you must travel, keep an extra flashlight, food, and water in your vehicle." : "If driving, slow down, use your headlights, and leave plenty of distance ahead of you.";
  }

  /** One alert in the alert server's JSON: the field names of the app's alert.Alert. */
  static JSONObject alert(String[] h, double lat, double lon, long sent) throws JSONException {
    StringBuilder poly = new StringBuilder();
    for (double[] c : new double[][] {{-.2, -.2}, {-.2, .2}, {.2, .2}, {.2, -.2}, {-.2, -.2}}) poly.append(poly.length() == 0 ? "" : " ").append(Wx.f(lat + c[0])).append(",").append(Wx.f(lon + c[1]));
    long ends = sent + 24 * 3600000L;
    // times as the app reads them (yyyy-MM-dd'T'HH:mm:ssZ: the offset without a colon)
    String at = Wx.iso(sent, ZoneOffset.UTC).replace("+00:00", "+0000");
    return new JSONObject().put("id", alertId(h, lat, lon, sent)).put("event", h[0]).put("title", headline(h, lat, lon, sent)).put("published", at)
        .put("updated", at).put("effective", at).put("onset", at)
        .put("expires", Wx.iso(sent + 12 * 3600000L, ZoneOffset.UTC).replace("+00:00", "+0000")).put("expiresMillis", sent + 12 * 3600000L).put("endingMillis", ends)
        .put("eventEndingTime", Wx.iso(ends, ZoneOffset.UTC).replace("+00:00", "+0000")).put("status", "Actual").put("msgType", "Alert").put("categories", new JSONArray().put("Met"))
        .put("urgency", "Expected").put("severity", h[3].equals("g") ? "Severe" : "Minor").put("certainty", "Likely")
        .put("areaDesc", Wx.nearest(lat, lon)[0] + " Area").put("fipsCodes", new JSONArray().put(fips(lat, lon))).put("polygon", poly.toString())
        .put("description", description(h, lat, lon)).put("instruction", instruction(h)).put("hasAlertText", true).put("references", new JSONArray())
        .put("isPartial", false);
  }
}
