// Stand-in for the world behind the web services: a small table of US places with their NWS
// office, radar and time zone, the forecast grid, zones and stations laid over it, and a steady
// made-up weather field (storm bands drifting east, a daily temperature cycle) computed from place
// and time. Every stand-in service answers from this, so all feeds agree with each other.
package stubs.server;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Wx {
  // name, state, lat, lon, office, radar, time zone, state FIPS
  static final String[][] CITIES = {
    {"Denver", "CO", "39.7392", "-104.9903", "BOU", "KFTG", "America/Denver", "08"},
    {"New York", "NY", "40.7128", "-74.0060", "OKX", "KOKX", "America/New_York", "36"},
    {"Chicago", "IL", "41.8781", "-87.6298", "LOT", "KLOT", "America/Chicago", "17"},
    {"Miami", "FL", "25.7617", "-80.1918", "MFL", "KAMX", "America/New_York", "12"},
    {"Seattle", "WA", "47.6062", "-122.3321", "SEW", "KATX", "America/Los_Angeles", "53"},
    {"Los Angeles", "CA", "34.0522", "-118.2437", "LOX", "KVTX", "America/Los_Angeles", "06"},
    {"Houston", "TX", "29.7604", "-95.3698", "HGX", "KHGX", "America/Chicago", "48"},
    {"Phoenix", "AZ", "33.4484", "-112.0740", "PSR", "KIWA", "America/Phoenix", "04"},
    {"Atlanta", "GA", "33.7490", "-84.3880", "FFC", "KFFC", "America/New_York", "13"},
    {"Boston", "MA", "42.3601", "-71.0589", "BOX", "KBOX", "America/New_York", "25"},
    {"Minneapolis", "MN", "44.9778", "-93.2650", "MPX", "KMPX", "America/Chicago", "27"},
    {"Duluth", "MN", "46.7867", "-92.1005", "DLH", "KDLH", "America/Chicago", "27"},
    {"Salt Lake City", "UT", "40.7608", "-111.8910", "SLC", "KMTX", "America/Denver", "49"},
    {"Kansas City", "MO", "39.0997", "-94.5786", "EAX", "KEAX", "America/Chicago", "29"},
    {"Washington", "DC", "38.9072", "-77.0369", "LWX", "KLWX", "America/New_York", "11"},
    {"Billings", "MT", "45.7833", "-108.5007", "BYZ", "KBLX", "America/Denver", "30"},
    {"Anchorage", "AK", "61.2181", "-149.9003", "AFC", "PAHG", "America/Anchorage", "02"},
    {"Honolulu", "HI", "21.3069", "-157.8583", "HFO", "PHKI", "Pacific/Honolulu", "15"},
    {"San Juan", "PR", "18.4655", "-66.1057", "SJU", "TJUA", "America/Puerto_Rico", "72"},
  };
  // Alerts hold by latitude band: event, product code, VTEC, theme (g warning, h watch, i advisory)
  static final String[] NORTH = {"Winter Storm Warning", "WSW", "WS.W", "g"};
  static final String[] SOUTH = {"Dense Fog Advisory", "NPW", "FG.Y", "i"};
  static final double GRID = 0.0225; // about 2.5 km
  static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx", Locale.US);
  static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
  static final String[] POINTS16 = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

  // the weather at one place and time
  final double lat, lon, s, temp, dew, rh, wind, dir, gust, qpf, snow, pres, vis;
  final int pop, sky;
  final boolean day;
  final String text, icon;

  Wx(double lat, double lon, long t) {
    this.lat = lat;
    this.lon = lon;
    double h = t / 3.6e6, x = h + lon / 15, solar = Math.floorMod((long) Math.floor(x), 24) + (x - Math.floor(x));
    s = storm(lat, lon, t);
    double base = 132 - 1.9 * Math.abs(lat) - elevation(lat, lon) * 0.01 + 18 * Math.cos(2 * Math.PI * (h / 24 / 365.25 - 0.55)) * lat / 45;
    temp = base + 11 * Math.cos(2 * Math.PI * (solar - 15) / 24) - 6 * Math.max(0, s);
    dew = Math.min(temp, base - 14 + 8 * s);
    double tc = (temp - 32) / 1.8, dc = (dew - 32) / 1.8;
    rh = Math.round(100 * Math.exp(17.625 * dc / (243.04 + dc)) / Math.exp(17.625 * tc / (243.04 + tc)));
    wind = Math.round(5 + 9 * Math.abs(s) + (lat >= 45 ? 6 : 0));
    dir = Math.floorMod(Math.round(200 + 60 * s + h * 2), 360);
    gust = wind >= 14 ? Math.round(wind * 1.45) : Double.NaN;
    pop = (int) Math.max(0, Math.min(100, 10 * Math.round((s + 0.1) * 11)));
    sky = (int) Math.max(0, Math.min(100, Math.round(50 + 60 * s)));
    qpf = s > 0.5 ? Math.round((s - 0.5) * 30) / 100.0 : 0;
    snow = temp < 33 ? qpf * 10 : 0;
    pres = Math.round(101500 - 1200 * s);
    vis = s > 0.5 ? 4020 : 16090;
    day = solar >= 6 && solar < 18;
    String code = s > 0.5 ? (temp < 33 ? "sn" : s > 0.8 ? "tsra" : "ra") : s > 0.2 ? "bkn" : s > -0.3 ? "sct" : "skc";
    icon = code;
    text = switch (code) {
      case "sn" -> "Snow";
      case "tsra" -> "Thunderstorms";
      case "ra" -> "Rain";
      case "bkn" -> "Mostly Cloudy";
      case "sct" -> "Partly Cloudy";
      default -> day ? "Sunny" : "Clear";
    };
  }

  /** The storm field, -1..1: bands drifting east about 50 km an hour; rain or snow above 0.5. */
  static double storm(double lat, double lon, long t) {
    double h = t / 3.6e6;
    return 0.7 * Math.sin((lon + h * 0.6) / 2.3) * Math.cos((lat - h * 0.15) / 1.7) + 0.3 * Math.sin((lat * 1.7 - lon * 0.9 + h * 0.5) / 1.3);
  }

  static double elevation(double lat, double lon) { // metres: the Rockies and the Appalachians
    return Math.round(40 + 1500 * Math.exp(-Math.pow((lon + 107) / 5, 2)) * (0.3 + 0.7 * Math.exp(-Math.pow((lat - 42) / 10, 2)))
        + 350 * Math.exp(-Math.pow((lon + 80) / 3, 2)));
  }

  static String[] nearest(double lat, double lon) {
    String[] best = CITIES[0];
    for (String[] c : CITIES) if (km(lat, lon, c) < km(lat, lon, best)) best = c;
    return best;
  }

  static double km(double lat, double lon, String[] c) {
    return km(lat, lon, Double.parseDouble(c[2]), Double.parseDouble(c[3]));
  }

  static double km(double lat1, double lon1, double lat2, double lon2) {
    double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
    return 6371 * Math.acos(Math.min(1, Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl)));
  }

  static double bearing(double lat1, double lon1, double lat2, double lon2) {
    double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
    return (Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2), Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl))) + 360) % 360;
  }

  static String compass(double deg) {
    return POINTS16[(int) Math.round(deg / 22.5) % 16];
  }

  /** The NWS covers points within 1000 km of a table place (not London, not Sydney). */
  static boolean covered(double lat, double lon) {
    return km(lat, lon, nearest(lat, lon)) < 1000;
  }

  static String[] office(String code) {
    for (String[] c : CITIES) if (c[4].equalsIgnoreCase(code)) return c;
    return null;
  }

  /** Grid x,y of a point on the grid of its nearest office. */
  static int[] grid(String[] o, double lat, double lon) {
    double lat0 = Double.parseDouble(o[2]), lon0 = Double.parseDouble(o[3]);
    return new int[] {(int) Math.round((lon - lon0) * Math.cos(Math.toRadians(lat0)) / GRID) + 100, (int) Math.round((lat - lat0) / GRID) + 100};
  }

  static double[] gridPoint(String[] o, int x, int y) {
    double lat0 = Double.parseDouble(o[2]), lon0 = Double.parseDouble(o[3]);
    return new double[] {lat0 + (y - 100) * GRID, lon0 + (x - 100) * GRID / Math.cos(Math.toRadians(lat0))};
  }

  /** Zone, county and fire zone number: the whole degrees of latitude, then one of longitude. */
  static String zone(double lat, double lon, char kind) {
    return nearest(lat, lon)[1] + kind + String.format(Locale.US, "%03d", (int) Math.floor(lat) * 10 + (int) Math.floor(Math.abs(lon)) % 10);
  }

  /** A point in a zone ("COZ394", or a county FIPS "008394"): its latitude band, at the state's table place nearest to it. */
  static double[] zonePoint(String zone) {
    double lat = Integer.parseInt(zone.substring(zone.length() - 3)) / 10 + 0.5, lon = -100, best = 99;
    for (String[] c : CITIES)
      if ((zone.startsWith(c[1]) || zone.startsWith("0" + c[7])) && Math.abs(Double.parseDouble(c[2]) - lat) < best) {
        best = Math.abs(Double.parseDouble(c[2]) - lat);
        lon = Double.parseDouble(c[3]);
      }
    return new double[] {lat, lon};
  }

  static List<String[]> hazards(double lat) {
    List<String[]> l = new ArrayList<>();
    if (lat >= 45) l.add(NORTH);
    if (lat < 30) l.add(SOUTH);
    return l;
  }

  /** Short warnings where the storm field peaks, on a 1-degree lattice: {type, lat, lon, end millis}. */
  static List<Object[]> warnings(long now) {
    List<Object[]> l = new ArrayList<>();
    long end = now - Math.floorMod(now, 1800000L) + 3600000L;
    for (int lat = 25; lat <= 49; lat++)
      for (int lon = -124; lon <= -67; lon++) {
        Wx w = new Wx(lat, lon, now);
        if (w.s > 0.85 && w.temp >= 33)
          l.add(new Object[] {w.s > 0.95 ? "Tornado" : w.s > 0.9 ? "Severe Thunderstorm" : "Flash Flood", (double) lat, (double) lon, end});
      }
    return l;
  }

  /** Stations lie on a quarter-degree lattice; the id holds the lattice node ("K" + 4 letters). */
  static String stationId(int i, int j) {
    int n = i * 1440 + j;
    StringBuilder b = new StringBuilder();
    for (int k = 0; k < 4; k++, n /= 26) b.insert(0, (char) ('A' + n % 26));
    return "K" + b;
  }

  static double[] stationPoint(String id) {
    int n = 0;
    if (id.length() == 5 && id.matches("K[A-Z]{4}")) for (int k = 1; k < 5; k++) n = n * 26 + id.charAt(k) - 'A';
    else { // another id (e.g. from the app's own station list): a table place chosen by the id
      String[] c = CITIES[Math.floorMod(id.hashCode(), CITIES.length)];
      return new double[] {Double.parseDouble(c[2]), Double.parseDouble(c[3])};
    }
    double lon = -(n % 1440) / 4.0;
    return new double[] {n / 1440 / 4.0 + 10, lon < -180 ? lon + 360 : lon};
  }

  /** The stations nearest a point, nearest first: {id, name, lat, lon, km}. */
  static List<Object[]> stations(double lat, double lon, int count) {
    List<Object[]> l = new ArrayList<>();
    int i0 = (int) Math.round((Math.max(10, Math.min(72, lat)) - 10) * 4), j0 = (int) Math.round(-lon * 4);
    for (int i = i0 - 2; i <= i0 + 2; i++)
      for (int j = j0 - 2; j <= j0 + 2; j++) {
        if (i < 0 || i > 248) continue;
        String id = stationId(i, Math.floorMod(j, 1440));
        double[] p = stationPoint(id);
        l.add(new Object[] {id, stationName(p[0], p[1]), p[0], p[1], km(lat, lon, p[0], p[1])});
      }
    l.sort((a, b) -> Double.compare((Double) a[4], (Double) b[4]));
    return l.subList(0, Math.min(count, l.size()));
  }

  static String stationName(double lat, double lon) {
    String[] c = nearest(lat, lon);
    double clat = Double.parseDouble(c[2]), clon = Double.parseDouble(c[3]);
    long mi = Math.round(km(clat, clon, lat, lon) / 1.609);
    return mi < 2 ? c[0] + " Downtown" : c[0] + " " + mi + " mi " + compass(bearing(clat, clon, lat, lon));
  }

  static ZoneId tz(double lat, double lon) {
    return ZoneId.of(nearest(lat, lon)[6]);
  }

  static String iso(long t, ZoneId z) {
    return ZonedDateTime.ofInstant(Instant.ofEpochMilli(t), z).format(ISO);
  }

  static long hourStart(long t) {
    return t - Math.floorMod(t, 3600000L);
  }

  /** 12-hour forecast periods from now, split at 6:00 and 18:00 local: {start, end, name, day}. */
  static List<Object[]> periods(ZoneId z, long now, int count) {
    List<Object[]> l = new ArrayList<>();
    ZonedDateTime t = ZonedDateTime.ofInstant(Instant.ofEpochMilli(hourStart(now)), z);
    for (int n = 0; n < count; n++) {
      int hr = t.getHour();
      boolean day = hr >= 6 && hr < 18;
      ZonedDateTime end = t.withHour(day ? 18 : 6).withMinute(0);
      if (!end.isAfter(t)) end = end.plusDays(1);
      String dayName = t.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.US);
      boolean today = l.isEmpty() || t.toLocalDate().equals(ZonedDateTime.ofInstant(Instant.ofEpochMilli((Long) l.get(0)[0]), z).toLocalDate());
      String name = day ? (today ? (n == 0 && hr >= 12 ? "This Afternoon" : "Today") : dayName) : today ? (n == 0 && hr < 6 ? "Overnight" : "Tonight") : dayName + " Night";
      l.add(new Object[] {t.toInstant().toEpochMilli(), end.toInstant().toEpochMilli(), name, day});
      t = end;
    }
    return l;
  }

  /** The weather over a period: hourly samples reduced to {Wx at the stormiest hour, max, min, pop, min wind, max wind}. */
  static Object[] span(double lat, double lon, long start, long end) {
    Wx worst = null;
    double hi = -999, lo = 999, wmin = 999, wmax = 0;
    int pop = 0;
    for (long t = start; t < end; t += 3600000L) {
      Wx w = new Wx(lat, lon, t);
      if (worst == null || w.s > worst.s) worst = w;
      hi = Math.max(hi, w.temp);
      lo = Math.min(lo, w.temp);
      pop = Math.max(pop, w.pop);
      wmin = Math.min(wmin, w.wind);
      wmax = Math.max(wmax, w.wind);
    }
    return new Object[] {worst, (int) Math.round(hi), (int) Math.round(lo), pop, (int) wmin, (int) wmax};
  }

  /** NWS worded forecast for a period. */
  static String worded(Object[] sp, boolean day) {
    Wx w = (Wx) sp[0];
    String t = day ? ", with a high near " + sp[1] : ", with a low around " + sp[2];
    String wind = sp[4].equals(sp[5]) ? sp[4] + " mph" : sp[4] + " to " + sp[5] + " mph";
    int pop = (Integer) sp[3];
    return w.text + t + ". " + compass(w.dir) + " wind " + wind + "." + (pop >= 20 ? " Chance of precipitation is " + pop + "%." : "");
  }

  static String f(double v) {
    return String.format(Locale.US, "%.4f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
  }

  static double r1(double v) {
    return Double.isNaN(v) ? v : Math.round(v * 10) / 10.0;
  }

  static double c(double f) {
    return Math.round((f - 32) / 1.8 * 10) / 10.0;
  }
}
