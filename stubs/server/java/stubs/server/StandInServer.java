// Stand-in for every web service the app calls: one HTTP server on 127.0.0.1 where each real host
// has its own path prefix (https://api.weather.gov/points/1,2 is served at
// http://127.0.0.1:PORT/api.weather.gov/points/1,2). The answers are computed from the request by
// the family files beside this one. Tests point the app's host fields at base(host).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class StandInServer {
  record Req(String method, String host, String path, Map<String, String> q, String body, String base) {
    String q(String k) { return q.get(k); }
    double d(String k) { return Double.parseDouble(q.get(k)); }
  }

  record Reply(int status, String type, byte[] data) {}

  private static StandInServer instance;
  private final HttpServer http;
  /** Every request received, as {method, path with query, body}. */
  public final List<String[]> requests = new CopyOnWriteArrayList<>();
  /** Path prefixes (e.g. "api.weather.gov/points") answered with the given status instead. */
  public final Map<String, Integer> faults = new ConcurrentHashMap<>();

  private StandInServer() throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", this::handle);
    http.setExecutor(Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "stand-in-server");
      t.setDaemon(true);
      return t;
    }));
    http.start();
  }

  public static synchronized StandInServer start() {
    if (instance == null) {
      try {
        instance = new StandInServer();
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }
    return instance;
  }

  public static synchronized void stop() {
    if (instance != null) instance.http.stop(0);
    instance = null;
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public String base(String host) {
    return "http://127.0.0.1:" + port() + "/" + host;
  }

  private void handle(HttpExchange ex) throws IOException {
    String raw = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    requests.add(new String[] {ex.getRequestMethod(), raw + (query == null ? "" : "?" + query), body});
    int slash = raw.indexOf('/', 1);
    String host = slash < 0 ? raw.substring(1) : raw.substring(1, slash), path = slash < 0 ? "/" : URLDecoder.decode(raw.substring(slash).replace("+", "%2B"), StandardCharsets.UTF_8);
    Map<String, String> q = new LinkedHashMap<>();
    if (query != null) for (String kv : query.split("&")) {
      int eq = kv.indexOf('=');
      if (eq > 0) q.put(kv.substring(0, eq), decode(kv.substring(eq + 1)));
    }
    Req r = new Req(ex.getRequestMethod(), host, path, q, body, base(host));
    Reply reply;
    Integer fault = faults.entrySet().stream().filter(f -> (host + path).startsWith(f.getKey())).map(Map.Entry::getValue).findFirst().orElse(null);
    try {
      reply = fault != null ? text(fault, "fault " + fault) : switch (host) {
        case "api.weather.gov", "api.synopticdata.com" -> Nws.answer(r);
        case "forecast.weather.gov", "www.weather.gov" -> NwsPages.answer(r);
        case "mesonet.agron.iastate.edu", "nowcoast.noaa.gov", "idpgis.ncep.noaa.gov", "earthlive.maptiles.arcgis.com", "tigerweb.geo.census.gov" -> Tiles.answer(r);
        case "geocode.arcgis.com", "maps.googleapis.com", "gd.geobytes.com", "www.geonames.org", "api.tidesandcurrents.noaa.gov" -> Geocoders.answer(r);
        default -> AlertsServer.answer(r);
      };
    } catch (RuntimeException | org.json.JSONException e) { // a request the service could not read, e.g. "lat" not a number
      reply = text(400, "bad request: " + e);
    }
    if (reply == null) reply = text(404, "not found: " + host + path);
    ex.getResponseHeaders().set("Content-Type", reply.type());
    ex.sendResponseHeaders(reply.status(), reply.data().length == 0 ? -1 : reply.data().length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(reply.data());
    }
  }

  private static String decode(String s) {
    try {
      return URLDecoder.decode(s, StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) { // raw text such as GeoBytes' "<geobytes city>" templates
      return s;
    }
  }

  static Reply text(int status, String s) {
    return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
  }

  static Reply ok(String type, String s) {
    return new Reply(200, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
  }

  static Reply json(Object o) {
    return ok("application/json", o.toString());
  }

  /** Starts the server and prints its address, for trying it with curl. */
  public static void main(String[] args) throws InterruptedException {
    System.out.println(start().base("") + " (ctrl-c ends)");
    Thread.currentThread().join();
  }
}
