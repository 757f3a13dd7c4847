// Stand-in for the map image services: Mesonet radar tiles (tile.py z/x/y), ArcGIS MapServer
// export by bbox (idpgis radar and QPF, nowCoast forecast, ocean and hazard layers, TIGERweb
// county lines), ArcGIS tile z/y/x (GOES satellite), nowCoast identify, time stops (layerinfo)
// and MapServer info, and the forecast icons. Images are small PNGs painted from the stand-in
// weather for the asked area and time.
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import stubs.server.StandInServer.Reply;
import stubs.server.StandInServer.Req;

final class Tiles {
  interface Paint { int argb(double lat, double lon); }

  private static final Pattern MESONET = Pattern.compile("/cache/tile.py/1.0.0/([\\w-]+?)(-m(\\d+)m)?/(\\d+)/(\\d+)/(\\d+).png");
  private static final Pattern ARCGIS = Pattern.compile("/arcgis/rest/services/(\\w+)/(\\w+)/MapServer(/export|/identify|/tile/(\\d+)/(\\d+)/(\\d+))?");
  private static final double R = 6378137;

  static Reply answer(Req r) throws JSONException {
    long now = System.currentTimeMillis();
    Matcher m;
    if ((m = MESONET.matcher(r.path())).matches()) {
      long t = now - (m.group(3) == null ? 0 : Long.parseLong(m.group(3)) * 60000L);
      return tile(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)), paint(m.group(1), "", t));
    }
    if (r.path().equals("/layerinfo")) {
      JSONArray layers = new JSONArray();
      for (String id : r.q("layers").split(",")) layers.put(new JSONObject().put("id", Integer.parseInt(id)).put("timeStops", stops(r.q("service"), now)));
      return StandInServer.json(new JSONObject().put("layers", layers));
    }
    if (!(m = ARCGIS.matcher(r.path())).matches()) return null;
    String service = m.group(2), op = m.group(3) == null ? "" : m.group(3);
    String layer = r.q("layers") == null ? "" : r.q("layers").replaceAll("^\\w+:", "");
    long t = r.q("time") == null || r.q("time").isEmpty() ? now : Long.parseLong(r.q("time").split(",")[0]);
    if (op.startsWith("/tile/")) return tile(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(6)), Integer.parseInt(m.group(5)), paint(service, layer, now));
    if (op.equals("/export")) {
      String[] b = r.q("bbox").split(","), size = (r.q("size") == null ? "256,256" : r.q("size")).split(",");
      double x0 = Double.parseDouble(b[0]), y0 = Double.parseDouble(b[1]), x1 = Double.parseDouble(b[2]), y1 = Double.parseDouble(b[3]);
      // Any bboxSR other than 4326, or none, is read here as Web Mercator metres, and the f and
      // format parameters are ignored, so the reply is always a PNG body; ArcGIS export accepts
      // other spatial references, falls back to the map's own when bboxSR is absent, and returns
      // the image bytes themselves only for f=image.
      boolean degrees = "4326".equals(r.q("bboxSR"));
      int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
      Paint p = service.equals("State_County") ? counties((x1 - x0) / w * (degrees ? 1 : 180 / Math.PI / R)) : paint(service, layer, t);
      return png(w, h, (px, py) -> {
        double x = x0 + (x1 - x0) * (px + 0.5) / w, y = y1 - (y1 - y0) * (py + 0.5) / h;
        return degrees ? p.argb(y, x) : p.argb(Math.toDegrees(Math.atan(Math.sinh(y / R))), Math.toDegrees(x / R));
      });
    }
    if (op.equals("/identify")) return StandInServer.json(identify(r, service, t));
    JSONArray stops = stops(service, now);
    return StandInServer.json(new JSONObject().put("mapName", service).put("layers", new JSONArray())
        .put("timeInfo", new JSONObject().put("timeExtent", new JSONArray().put(stops.get(0)).put(stops.get(stops.length() - 1)))
            .put("defaultTimeInterval", service.contains("ndfd") ? 3 : 10).put("defaultTimeIntervalUnits", service.contains("ndfd") ? "esriTimeUnitsHours" : "esriTimeUnitsMinutes")));
  }

  /** Forecast layers: every 3 hours for 3 days ahead; observed layers: every 10 minutes for the last 2 hours. Oldest first. */
  static JSONArray stops(String service, long now) {
    JSONArray a = new JSONArray();
    boolean forecast = service != null && (service.contains("ndfd") || service.contains("grtofs"));
    long step = forecast ? 3 * 3600000L : 600000L, first = forecast ? Wx.hourStart(now) : now - Math.floorMod(now, step) - 12 * step;
    for (int n = 0; n <= (forecast ? 24 : 12); n++) a.put(first + n * step);
    return a;
  }

  /** What a layer shows at a place: radar and precipitation from the storm field, forecast fields, hazard areas, clouds. */
  static Paint paint(String service, String layer, long t) {
    if (service.contains("GOES")) return (lat, lon) -> {
      int c = (int) (255 * Math.max(0, Math.min(1, (Wx.storm(lat, lon, t) + 0.4) / 1.2)));
      return 0xff000000 | (Math.max(c, 30) << 16) | (Math.max(c, 60) << 8) | Math.max(c, 40);
    };
    if (service.contains("longduration")) return (lat, lon) -> lat >= 45 ? 0x90ff69b4 : lat < 30 ? 0x90708090 : 0;
    if (service.contains("shortduration")) {
      java.util.List<Object[]> ws = service.contains("warnings") ? Wx.warnings(t) : java.util.List.of();
      return (lat, lon) -> {
        for (Object[] w : ws) if (Math.abs(lat - (Double) w[1]) < 0.3 && Math.abs(lon - (Double) w[2]) < 0.3) return w[0].equals("Tornado") ? 0xc0ff0000 : 0xc0ffa500;
        return 0;
      };
    }
    if (service.contains("ndfd") || service.contains("grtofs")) return (lat, lon) -> {
      Wx w = new Wx(lat, lon, t);
      double v = switch (layer.split(",")[0]) {
        case "47", "51" -> w.wind / 40;
        case "43" -> w.rh / 100;
        case "23" -> w.pop / 100.0;
        case "35" -> (w.dew + 20) / 120;
        default -> (w.temp + 20) / 120;
      };
      return ramp(v, 0xa0);
    };
    return (lat, lon) -> { // radar reflectivity and precipitation layers
      double s = Wx.storm(lat, lon, t);
      if (s < 0.35) return 0;
      return s < 0.55 ? 0xb000c000 : s < 0.75 ? 0xc0ffff00 : s < 0.9 ? 0xd0ff0000 : 0xe0ff00ff;
    };
  }

  /** County lines, a pixel wide (degPerPixel of longitude): the whole degrees, the stand-in's county edges (Wx.zone). */
  static Paint counties(double degPerPixel) {
    return (lat, lon) -> Math.abs(lon - Math.rint(lon)) < degPerPixel / 2 || Math.abs(lat - Math.rint(lat)) < degPerPixel * Math.cos(Math.toRadians(lat)) / 2 ? 0xff606060 : 0;
  }

  /** Blue (0) through green to red (1). */
  static int ramp(double v, int alpha) {
    v = Math.max(0, Math.min(1, v));
    int r = (int) (255 * Math.min(1, 2 * v)), b = (int) (255 * Math.min(1, 2 * (1 - v))), g = (int) (255 * (1 - Math.abs(2 * v - 1)));
    return alpha << 24 | r << 16 | g << 8 | b;
  }

  static Reply tile(int z, int x, int y, Paint p) {
    double n = Math.pow(2, z);
    return png(256, 256, (px, py) -> p.argb(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * (y + (py + 0.5) / 256) / n)))), (x + (px + 0.5) / 256) / n * 360 - 180));
  }

  interface Pixel { int argb(int px, int py); }

  static Reply png(int w, int h, Pixel p) {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    for (int py = 0; py < h; py++) for (int px = 0; px < w; px++) img.setRGB(px, py, p.argb(px, py));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(img, "png", out);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return new Reply(200, "image/png", out.toByteArray());
  }

  /** A forecast icon: a disc coloured by the first condition code named in the path (night darker). */
  static Reply icon(String key) {
    String[] codes = {"tsra", "sn", "ra", "fg", "ovc", "bkn", "sct", "few", "skc"};
    int[] colors = {0xff8000c0, 0xffe0f0ff, 0xff2060ff, 0xffa0a0a0, 0xff707070, 0xff9090a0, 0xffc0c8d0, 0xffffe080, 0xffffc000};
    int c = 0xff808080;
    for (int k = codes.length - 1; k >= 0; k--) if (key.contains(codes[k])) c = colors[k];
    int color = key.contains("night") || key.contains("/n") ? (c & 0xfefefe) >> 1 | 0xff000000 : c;
    return png(86, 86, (x, y) -> (x - 43) * (x - 43) + (y - 43) * (y - 43) < 1600 ? color : 0xff203040);
  }

  static JSONObject identify(Req r, String service, long t) throws JSONException {
    // Only geometry is read, as "lon,lat" in degrees, and matches use a fixed 0.3-degree window;
    // ArcGIS identify also takes tolerance, mapExtent, imageDisplay and sr, and measures tolerance
    // in screen pixels.
    String[] g = r.q("geometry").split(",");
    double lon = Double.parseDouble(g[0]), lat = Double.parseDouble(g[1]);
    String[] o = Wx.nearest(lat, lon);
    String forecast = r.base().replace(r.host(), "forecast.weather.gov") + "/product.php?site=" + o[4] + "&issuedby=" + o[4] + "&product=";
    JSONArray results = new JSONArray();
    long start = Nws.issued(t);
    if (service.contains("longduration"))
      for (String[] h : Wx.hazards(lat)) results.put(result(h[0], forecast + h[1], start, start + 24 * 3600000L));
    if (service.contains("warnings"))
      for (Object[] w : Wx.warnings(t))
        if (Math.abs(lat - (Double) w[1]) < 0.3 && Math.abs(lon - (Double) w[2]) < 0.3)
          results.put(result(w[0] + " Warning", forecast + NwsPages.warnCode((String) w[0]), (Long) w[3] - 3600000L, (Long) w[3]));
    return new JSONObject().put("results", results);
  }

  static JSONObject result(String type, String url, long start, long end) throws JSONException {
    return new JSONObject().put("layerName", type).put("attributes", new JSONObject().put("url", url).put("prod_type", type)
        .put("starttime", Wx.iso(start, java.time.ZoneOffset.UTC)).put("endtime", Wx.iso(end, java.time.ZoneOffset.UTC)).put("validtime", Wx.iso(start, java.time.ZoneOffset.UTC)));
  }
}
