// Stand-in for the place-search services: ArcGIS World GeocodeServer suggest and find, Google Places
// autocomplete and details, GeoBytes AutoCompleteCity, the GeoNames search page and the NOAA tide
// station lookup. Places come from the stand-in's place table (by name prefix), "lat,lon" text, or,
// for any other text, a made-up place whose position follows from the text.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubs.server.StandInServer.Reply;
import stubs.server.StandInServer.Req;

final class Geocoders {
  static Reply answer(Req r) throws JSONException {
    String p = r.path();
    if (p.endsWith("/GeocodeServer/suggest")) {
      JSONArray list = new JSONArray();
      // An ArcGIS magicKey is an opaque token; this stub's key spells out the coordinates, which
      // find reads back with unkey.
      for (Object[] c : find(r.q("text"))) list.put(new JSONObject().put("text", c[0] + ", USA").put("magicKey", key(c)).put("isCollection", false));
      return StandInServer.json(new JSONObject().put("suggestions", list));
    }
    if (p.endsWith("/GeocodeServer/find")) {
      double[] at = unkey(r.q("magicKey") != null ? r.q("magicKey") : r.q("text"));
      JSONArray list = new JSONArray();
      if (at != null) list.put(new JSONObject().put("name", r.q("text")).put("feature", new JSONObject().put("geometry", new JSONObject().put("x", at[1]).put("y", at[0]))));
      return StandInServer.json(new JSONObject().put("spatialReference", new JSONObject().put("wkid", 4326)).put("locations", list));
    }
    if (p.equals("/maps/api/place/autocomplete/json")) {
      JSONArray list = new JSONArray();
      // Google's reference is an opaque token; here it is the same coordinate key that details
      // decodes with unkey.
      for (Object[] c : find(r.q("input"))) list.put(new JSONObject().put("description", c[0] + ", USA").put("reference", key(c)));
      return StandInServer.json(new JSONObject().put("predictions", list).put("status", list.length() == 0 ? "ZERO_RESULTS" : "OK"));
    }
    if (p.equals("/maps/api/place/details/json")) {
      double[] at = unkey(r.q("reference"));
      if (at == null) return StandInServer.json(new JSONObject().put("status", "INVALID_REQUEST"));
      return StandInServer.json(new JSONObject().put("status", "OK")
          .put("result", new JSONObject().put("geometry", new JSONObject().put("location", new JSONObject().put("lat", at[0]).put("lng", at[1])))));
    }
    if (p.equals("/AutoCompleteCity")) {
      JSONArray list = new JSONArray();
      for (Object[] c : find(r.q("q"))) list.put(c[0] + "," + Wx.f((Double) c[1]) + "," + Wx.f((Double) c[2]));
      return StandInServer.json(list.length() == 0 ? list.put("") : list);
    }
    if (p.equals("/search.html")) {
      List<Object[]> l = find(r.q("q"));
      StringBuilder b = new StringBuilder("<html><body><table class=\"restable\">\n");
      for (Object[] c : l)
        b.append("<tr><td>").append(c[0]).append("</td><td><span class=\"latitude\">").append(Wx.f((Double) c[1])).append("</span></td><td><span class=\"longitude\">")
            .append(Wx.f((Double) c[2])).append("</span></td></tr>\n");
      return StandInServer.ok("text/html", b.append(l.isEmpty() ? "<tr><td>no records found</td></tr>\n" : "").append("</table></body></html>").toString());
    }
    if (p.endsWith("/tidepredstations.json")) { // written by hand: the app reads "stationId": "..." with its spacing
      double lat = r.d("lat"), lon = r.d("lon");
      String id = String.format(Locale.US, "%07d", Math.floorMod((int) Math.round(lat * 100) * 36000 + (int) Math.round(lon * 100), 10_000_000));
      return StandInServer.ok("application/json", "{\n  \"stationList\": [\n    {\n      \"stationId\": \"" + id + "\",\n      \"name\": \"" + Wx.stationName(lat, lon)
          + "\",\n      \"lat\": " + Wx.f(lat) + ",\n      \"lon\": " + Wx.f(lon) + "\n    }\n  ]\n}\n");
    }
    return null;
  }

  /** Places for a text: {"City, ST", lat, lon}, at most ten. */
  static List<Object[]> find(String text) {
    List<Object[]> l = new ArrayList<>();
    String q = text == null ? "" : text.trim().toLowerCase(Locale.US).replaceAll(",\\s*(usa|us|united states)$", "");
    if (q.isEmpty()) return l;
    String[] ll = q.split("\\s*,\\s*");
    if (ll.length == 2 && ll[0].matches("-?[\\d.]+") && ll[1].matches("-?[\\d.]+")) {
      double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
      l.add(new Object[] {NwsPages.place(lat, lon), lat, lon});
      return l;
    }
    for (String[] c : Wx.CITIES)
      if ((c[0] + ", " + c[1]).toLowerCase(Locale.US).startsWith(q))
        l.add(new Object[] {c[0] + ", " + c[1], Double.parseDouble(c[2]), Double.parseDouble(c[3])});
    if (l.isEmpty()) { // somewhere in the lower 48, fixed by the text
      int h = q.hashCode();
      double lat = 31 + Math.floorMod(h, 1500) / 100.0, lon = -118 + Math.floorMod(h / 1500, 4000) / 100.0;
      String name = Character.toUpperCase(text.trim().charAt(0)) + text.trim().substring(1).split(",")[0];
      l.add(new Object[] {name + ", " + Wx.nearest(lat, lon)[1], lat, lon});
    }
    return l.subList(0, Math.min(10, l.size()));
  }

  static String key(Object[] c) {
    return "GPS" + Wx.f((Double) c[1]) + "," + Wx.f((Double) c[2]);
  }

  static double[] unkey(String key) {
    if (key == null || !key.startsWith("GPS")) return null;
    String[] p = key.substring(3).split(",");
    return new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1])};
  }
}
