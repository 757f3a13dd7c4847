/*
 * Loads the forecast for one location in separate parts: point metadata, a gridpoint or DWML
 * forecast, station observations, hazards, the hazardous weather outlook and the forecast
 * discussion. Callers register a Runnable for each part they want and then call loadForecast. Each
 * part's task runs when its FileContainer request completes, parses the cached content into the
 * shared Forecast, runs its callback once, sets it to null, and usually calls checkLoadState.
 * checkLoadState starts the parts that depend on earlier results. When no gating callback remains
 * set, it runs finished for a valid forecast; otherwise it pings and runs ready with an error
 * message. The static cacheFirst flag selects one of two load orders, and the canceled flag makes
 * most tasks return on entry.
 */
package api;

import analytics.Analytics;
import analytics.ElapsedTimer;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import app.nws.ForecastMetadataParser;
import app.nws.ForecastParser;
import app.nws.HazardParser;
import app.nws.HazardsLoader;
import app.nws.LegacyForecastLoader;
import app.nws.NwsUrls;
import app.nws.ObservationLoader;
import app.nws.ProductParser;
import app.util.DateParser;
import app.util.GeoMath;

import com.solriria.weatherhere.forecast.StationLoader;
import com.solriria.weatherhere.hourly.HourlyLoader;
import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hazard;
import com.solriria.weatherhere.model.Units;
import com.solriria.weatherhere.util.FileContainer;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class ForecastFragmentLoader {

  /**
   * Shared do-nothing callback. checkLoadState assigns it to forecastCallback to keep the forecast
   * part pending without a real listener. loadForecast compares finished and ready against it by
   * identity to detect a background-only call.
   */
  public static final Runnable NO_OP = new Runnable() {
    public void run() {
    }
  };

  /**
   * Static, so shared by every instance. When true, loading starts with point metadata and the
   * alerts feed, then tries the gridpoint forecast with DWML as the fallback. When false, DWML is
   * loaded directly, the outlook is dropped and hazards wait for the XML forecast.
   */
  public static boolean cacheFirst = true;
  public static boolean testMode = false;
  /**
   * When set, loadForecast does no network work: it copies storedError into errorMessage and runs
   * only the ready callback.
   */
  public static boolean useStoredError = false;

  public static String storedError;
  private String errorMessage;
  private String lastUpdated;
  private volatile boolean canceled;
  /**
   * True while a point metadata request is outstanding; checkLoadState will not start hazards
   * until the metadata task clears it.
   */
  private volatile boolean busy;
  /**
   * Prevents a second hazards chain from starting while one is in flight; each chain's final step
   * clears it.
   */
  private volatile boolean loadingHazards;
  private Location location;
  private Context context;
  private Forecast forecast;
  private FileContainer fileContainer;
  /**
   * Read only in the completion test: when false and not busy, a still-set forecastCallback does
   * not hold up completion.
   */
  private boolean hwoEnabled = false;
  /**
   * Passed unchanged to every HazardsLoader parse call.
   */
  private boolean strictHazards = true;
  private boolean forceRefresh = false;

  private ElapsedTimer loaderQueue = new ElapsedTimer();
  /**
   * The loadingHwoList, loadingHwo and loadingDiscussion flags keep checkLoadState, which runs
   * many times per load, from starting the same request twice.
   */
  private volatile boolean loadingHwoList;
  private volatile boolean loadingHwo;
  private volatile boolean loadingDiscussion;

  /**
   * Each part callback is run at most once and then nulled, so null means either never requested
   * or already delivered. The completion test in checkLoadState relies on this. finished runs on
   * success; ready runs on the error path and on the early exits of loadForecast.
   */
  private Runnable finishedCallback;
  private Runnable readyCallback;
  private Runnable forecastCallback;
  private Runnable xmlCallback;
  private Runnable currentObservationCallback;
  private Runnable observationCallback;
  private Runnable hazardsCallback;
  private Runnable hwoCallback;
  private Runnable discussionCallback;

  /**
   * A new StationLoader is created for each loadForecast and reads through the same file
   * container; its station list feeds observationTask and pickBestStation.
   */
  private StationLoader forecastReader;
  /**
   * Runs after the point metadata request in the non-cacheFirst path when current conditions are
   * wanted. It applies office and grid point if content arrived, clears busy, and starts
   * observation loading. Unlike the hazards variant, it never runs forecastCallback.
   */
  private final Runnable loadForecastTask = new Runnable() {
    public void run() {
      if (ForecastFragmentLoader.this.canceled) {
        return;
      }
      String pointsUrl = NwsUrls.pointsUrl(ForecastFragmentLoader.this.location);
      if (ForecastFragmentLoader.this.fileContainer.hasCachedContent(pointsUrl)) {
        ForecastMetadataParser.applyForecastMetadata(ForecastFragmentLoader.this.forecast, ForecastFragmentLoader.this.fileContainer.getContent(pointsUrl));
      }
      ForecastFragmentLoader.this.busy = false;

      if ((ForecastFragmentLoader.this.currentObservationCallback != null) || (ForecastFragmentLoader.this.observationCallback != null)) {
        // A saved station lets observations load straight away. The station list is still fetched
        // when current conditions are wanted, or in cacheFirst mode when no station is saved so
        // one can be picked later.
        String id = ObservationLoader.getSavedStationId(ForecastFragmentLoader.this.location, ForecastFragmentLoader.this.context);
        if (id != null) {
          ObservationLoader.loadObservationsInBackground(id, ForecastFragmentLoader.this.forecast, ForecastFragmentLoader.this.location, ForecastFragmentLoader.this.observationLoadedTask);
        }
        if ((ForecastFragmentLoader.this.currentObservationCallback != null) || ((id == null) && (ForecastFragmentLoader.cacheFirst))) {
          ForecastFragmentLoader.this.forecastReader.load(ForecastFragmentLoader.this.location, ForecastFragmentLoader.this.forecast.getOffice(), ForecastFragmentLoader.this.forecast.getGridPoint(), ForecastFragmentLoader.this.observationTask, ForecastFragmentLoader.this.context);
        }
      }

      // finishedCallback is nulled once the load completes, so this check stops after completion.
      if (ForecastFragmentLoader.this.finishedCallback != null) {
        Log.d("ForecastFragmentLoader", "calling check from location");
        ForecastFragmentLoader.this.checkLoadState();
      }
    }
  };
  /**
   * Used only in cacheFirst mode: by loadForecast when a forecast callback is set, and by
   * checkLoadState with NO_OP when hazards need zones. With no metadata, the office is unknown, so
   * the outlook is abandoned. forecastCallback is cleared in both cases.
   */
  private final Runnable loadForecastWithHazardsTask = new Runnable() {
    public void run() {
      if (ForecastFragmentLoader.this.canceled) {
        return;
      }
      String pointsUrl = NwsUrls.pointsUrl(ForecastFragmentLoader.this.location);
      if (ForecastFragmentLoader.this.fileContainer.hasCachedContent(pointsUrl)) {
        ForecastMetadataParser.applyForecastMetadata(ForecastFragmentLoader.this.forecast, ForecastFragmentLoader.this.fileContainer.getContent(pointsUrl));
        ForecastFragmentLoader.this.forecastCallback.run();
      } else {
        ForecastFragmentLoader.this.hwoCallback = null;
      }
      ForecastFragmentLoader.this.forecastCallback = null;
      ForecastFragmentLoader.this.busy = false;

      if ((ForecastFragmentLoader.this.xmlCallback != null) &&
              (ForecastFragmentLoader.cacheFirst)) {
        // The gridpoint forecast URL needs the office and grid point, so it can only be requested
        // here, after metadata has been applied.
        ForecastFragmentLoader.this.fileContainer.loadPreferCache(NwsUrls.gridpointForecastUrl(ForecastFragmentLoader.this.forecast.getOffice(), ForecastFragmentLoader.this.forecast.getGridPoint()), ForecastFragmentLoader.this.forecastCheckTask, ForecastFragmentLoader.this.forceRefresh);
      }

      if ((ForecastFragmentLoader.this.currentObservationCallback != null) || (ForecastFragmentLoader.this.observationCallback != null)) {
        String id = ObservationLoader.getSavedStationId(ForecastFragmentLoader.this.location, ForecastFragmentLoader.this.context);
        if (id != null) {
          ObservationLoader.loadObservationsInBackground(id, ForecastFragmentLoader.this.forecast, ForecastFragmentLoader.this.location, ForecastFragmentLoader.this.observationLoadedTask);
        }
        if ((ForecastFragmentLoader.this.currentObservationCallback != null) || ((id == null) && (ForecastFragmentLoader.cacheFirst))) {
          ForecastFragmentLoader.this.forecastReader.load(ForecastFragmentLoader.this.location, ForecastFragmentLoader.this.forecast.getOffice(), ForecastFragmentLoader.this.forecast.getGridPoint(), ForecastFragmentLoader.this.observationTask, ForecastFragmentLoader.this.context);
        }
      }

      if (ForecastFragmentLoader.this.finishedCallback != null) {
        Log.d("ForecastFragmentLoader", "calling check from location");
        ForecastFragmentLoader.this.checkLoadState();
      }
    }
  };
  /**
   * Parses the gridpoint forecast periods. If the content is missing or applyPeriods returns
   * false, it requests the DWML forecast instead, and xmlForecastTask delivers xmlCallback from
   * that.
   */
  private final Runnable forecastCheckTask = new Runnable() {
    public void run() {
      if (ForecastFragmentLoader.this.canceled) {
        return;
      }
      String forecastUrl = NwsUrls.gridpointForecastUrl(ForecastFragmentLoader.this.forecast.getOffice(), ForecastFragmentLoader.this.forecast.getGridPoint());
      if ((ForecastFragmentLoader.this.fileContainer.hasCachedContent(forecastUrl)) &&
              (ForecastParser.applyPeriods(ForecastFragmentLoader.this.fileContainer.getContent(forecastUrl), ForecastFragmentLoader.this.forecast))) {
        ForecastFragmentLoader.this.xmlCallback.run();
        ForecastFragmentLoader.this.xmlCallback = null;
        Log.d("ForecastFragmentLoader", "calling check from Forecast");
        checkLoadState();
      } else {
        ForecastFragmentLoader.this.fileContainer.loadPreferCache(NwsUrls.mapClickDwmlUrl(ForecastFragmentLoader.this.location), ForecastFragmentLoader.this.xmlForecastTask, forceRefresh);
      }
    }
  };
  /**
   * Handles the DWML forecast; parsing is asynchronous and the inner Runnable finishes the part.
   * In non-cacheFirst mode, DWML is the only forecast source, so the forecast and observation
   * callbacks are also settled here.
   */
  private final Runnable xmlForecastTask = new Runnable() {
    public void run() {
      if (ForecastFragmentLoader.this.canceled) {
        return;
      }
      String url = NwsUrls.mapClickDwmlUrl(ForecastFragmentLoader.this.location);
      if (ForecastFragmentLoader.this.fileContainer.hasCachedContent(url)) {
        LegacyForecastLoader.loadAsync(ForecastFragmentLoader.this.forecast, ForecastFragmentLoader.this.fileContainer.getContent(url), new Runnable() {
          public void run() {
            ForecastFragmentLoader.this.xmlCallback.run();
            ForecastFragmentLoader.this.xmlCallback = null;

            // In this mode the forecast callback waits until the DWML has given the forecast a
            // location.
            if (!ForecastFragmentLoader.cacheFirst) {
              if (!ForecastFragmentLoader.this.forecast.getStation().hasDistance()) {
                ForecastFragmentLoader.this.forecast.getStation().updateDistance(ForecastFragmentLoader.this.location);
              }
              if ((ForecastFragmentLoader.this.forecast.getLocation() != null) &&
                      (ForecastFragmentLoader.this.forecastCallback != null)) {
                ForecastFragmentLoader.this.forecastCallback.run();
                ForecastFragmentLoader.this.forecastCallback = null;
              }
              // When no station is saved and no observations exist yet, the best station is picked
              // and the method returns without checkLoadState. observationLoadedTask then runs the
              // callback and the check.
              if ((ForecastFragmentLoader.this.observationCallback != null) && (!ForecastFragmentLoader.this.forecast.hasObservations())) {
                String id = ObservationLoader.getSavedStationId(ForecastFragmentLoader.this.location, ForecastFragmentLoader.this.context);
                if (id == null) {
                  ObservationLoader.pickBestStation(ForecastFragmentLoader.this.forecastReader.getStations(), ForecastFragmentLoader.this.forecast, ForecastFragmentLoader.this.location, ForecastFragmentLoader.this.observationLoadedTask);
                  return;
                }
              }
              // Reached when observations already exist, or no observation callback is pending;
              // with a saved station, the callback is left for observationLoadedTask instead.
              if ((ForecastFragmentLoader.this.observationCallback != null) && (ObservationLoader.getSavedStationId(ForecastFragmentLoader.this.location, ForecastFragmentLoader.this.context) == null)) {
                ForecastFragmentLoader.this.observationCallback.run();
                ForecastFragmentLoader.this.observationCallback = null;
              }
            }
            Log.d("ForecastFragmentLoader", "calling check from XML Forecast");
            ForecastFragmentLoader.this.checkLoadState();
          }
        });
      } else {
        // With no DWML content, the observation callback is dropped so it cannot block completion.
        // xmlCallback still runs so the finish check can decide through isValid.
        if ((!ForecastFragmentLoader.cacheFirst) && (observationCallback != null)) {
          observationCallback = null;
        }
        ForecastFragmentLoader.this.xmlCallback.run();
        ForecastFragmentLoader.this.xmlCallback = null;
        Log.d("ForecastFragmentLoader", "calling check from XML Forecast");
        checkLoadState();
      }
    }
  };
  /**
   * Runs when StationLoader finishes. It copies the station list into the forecast and delivers
   * current conditions. In cacheFirst mode with no saved station, it also picks the best station.
   * It does not call checkLoadState itself.
   */
  private final Runnable observationTask = new Runnable() {
    public void run() {
      if (ForecastFragmentLoader.this.canceled) {
        return;
      }
      ForecastFragmentLoader.this.forecast.setStations(ForecastFragmentLoader.this.forecastReader.getStations());
      if (ForecastFragmentLoader.this.currentObservationCallback != null) {
        ForecastFragmentLoader.this.currentObservationCallback.run();
        ForecastFragmentLoader.this.currentObservationCallback = null;
      }
      if ((ForecastFragmentLoader.this.observationCallback != null) && (ForecastFragmentLoader.cacheFirst) && (ObservationLoader.getSavedStationId(ForecastFragmentLoader.this.location, ForecastFragmentLoader.this.context) == null)) {
        ObservationLoader.pickBestStation(ForecastFragmentLoader.this.forecastReader.getStations(), ForecastFragmentLoader.this.forecast, ForecastFragmentLoader.this.location, ForecastFragmentLoader.this.observationLoadedTask);
      }
    }
  };
  private final Runnable observationLoadedTask = new Runnable() {
    public void run() {
      if (ForecastFragmentLoader.this.canceled) {
        return;
      }
      // The two alternatives together require only that observationCallback is set, whatever
      // cacheFirst is.
      if (((!ForecastFragmentLoader.cacheFirst) && (ForecastFragmentLoader.this.observationCallback != null)) || ((ForecastFragmentLoader.cacheFirst) && (ForecastFragmentLoader.this.observationCallback != null))) {
        ForecastFragmentLoader.this.observationCallback.run();
        ForecastFragmentLoader.this.observationCallback = null;
        Log.d("ForecastFragmentLoader", "calling check from onObservationLoaded");
        ForecastFragmentLoader.this.checkLoadState();
      }
    }
  };
  /**
   * Parses the alerts feed. On success, hazards are marked loaded and delivered. On failure, the
   * forecast is flagged with setCached(true) and hazardsCallback stays set. The following
   * checkLoadState then sees no hazards loading and a pending callback, so it either tries the wwa
   * feed through hazardsAltTask or closes hazards out when zones are missing.
   */
  private final Runnable hazardsTask = new Runnable() {
    public void run() {
      if (ForecastFragmentLoader.this.canceled) {
        return;
      }
      String url = NwsUrls.alertsUrl(ForecastFragmentLoader.this.location);
      if (ForecastFragmentLoader.this.fileContainer.hasCachedContent(url)) {
        if (HazardsLoader.loadFromAlerts(ForecastFragmentLoader.this.forecast, ForecastFragmentLoader.this.fileContainer.getContent(url), ForecastFragmentLoader.this.strictHazards)) {
          ForecastFragmentLoader.this.forecast.setLoaded(true);
          ForecastFragmentLoader.this.hazardsCallback.run();
          ForecastFragmentLoader.this.hazardsCallback = null;
        } else {
          ForecastFragmentLoader.this.forecast.setCached(true);
        }
      } else {
        ForecastFragmentLoader.this.forecast.setCached(true);
      }
      ForecastFragmentLoader.this.loadingHazards = false;
      Log.d("ForecastFragmentLoader", "calling check from Hazards");
      checkLoadState();
    }
  };
  /**
   * In this chain the cached flag marks a failed source: it is set on a parse failure or missing
   * content, then cleared before the HTML hazard text is fetched for hazardsAlt2Task.
   */
  private final Runnable hazardsAltTask = new Runnable() {
    public void run() {
      if (ForecastFragmentLoader.this.canceled) {
        return;
      }
      String feedUrl = NwsUrls.wwaShowUrl(ForecastFragmentLoader.this.forecast);
      if (ForecastFragmentLoader.this.fileContainer.hasCachedContent(feedUrl)) {
        if (!HazardsLoader.loadFromHazardJson(ForecastFragmentLoader.this.forecast, ForecastFragmentLoader.this.fileContainer.getContent(feedUrl), ForecastFragmentLoader.this.strictHazards)) {
          ForecastFragmentLoader.this.forecast.setCached(true);
        }
      } else {
        ForecastFragmentLoader.this.forecast.setCached(true);
      }
      if (ForecastFragmentLoader.this.forecast.isCached()) {
        Log.d("ForecastFragmentLoader", "onHazardsDownloadedAlt: " + ForecastFragmentLoader.this.forecast.getHazardTextUrl());
        ForecastFragmentLoader.this.forecast.setCached(false);
        ForecastFragmentLoader.this.fileContainer.fetch(ForecastFragmentLoader.this.forecast.getHazardTextUrl(), ForecastFragmentLoader.this.hazardsAlt2Task);
      } else {
        ForecastFragmentLoader.this.forecast.setLoaded(true);
        ForecastFragmentLoader.this.hazardsCallback.run();
        ForecastFragmentLoader.this.hazardsCallback = null;
        ForecastFragmentLoader.this.loadingHazards = false;
        Log.d("ForecastFragmentLoader", "calling check from Hazards alt");
        checkLoadState();
      }
    }
  };
  /**
   * Last hazards fallback, HTML text. If it fails and the alerts feed was never loaded, the alerts
   * feed is fetched through hazardsTask. Otherwise hazards are marked loaded and the callback runs
   * even when nothing parsed, which ends the chain. Example: alerts failed, then wwa failed, then
   * HTML failed; alerts are already loaded, so the chain finishes here.
   */
  private final Runnable hazardsAlt2Task = new Runnable() {
    public void run() {
      if (ForecastFragmentLoader.this.canceled) {
        return;
      }
      if (ForecastFragmentLoader.this.fileContainer.hasCachedContent(ForecastFragmentLoader.this.forecast.getHazardTextUrl())) {
        if (!HazardsLoader.loadFromHtml(ForecastFragmentLoader.this.forecast, ForecastFragmentLoader.this.fileContainer.getContent(ForecastFragmentLoader.this.forecast.getHazardTextUrl()), ForecastFragmentLoader.this.strictHazards)) {
          ForecastFragmentLoader.this.forecast.setCached(true);
        }
      } else {
        ForecastFragmentLoader.this.forecast.setCached(true);
      }
      if ((ForecastFragmentLoader.this.forecast.isCached()) && (!ForecastFragmentLoader.this.fileContainer.isLoaded(NwsUrls.alertsUrl(ForecastFragmentLoader.this.location)))) {
        ForecastFragmentLoader.this.forecast.setCached(false);
        ForecastFragmentLoader.this.fileContainer.fetch(NwsUrls.alertsUrl(ForecastFragmentLoader.this.location), ForecastFragmentLoader.this.hazardsTask);
      } else {
        ForecastFragmentLoader.this.forecast.setLoaded(true);
        ForecastFragmentLoader.this.hazardsCallback.run();
        ForecastFragmentLoader.this.hazardsCallback = null;
        ForecastFragmentLoader.this.loadingHazards = false;
        Log.d("ForecastFragmentLoader", "calling check from Hazards alt 2");
        checkLoadState();
      }
    }
  };
  /**
   * Reads the outlook product list for the office and fetches the first listed item. When that
   * fetch completes, the recheck can post hwoTask. With no item, the outlook is abandoned by
   * nulling hwoCallback.
   */
  private final Runnable hwoListTask = new Runnable() {
    public void run() {
      if (ForecastFragmentLoader.this.canceled) {
        return;
      }
      String url = NwsUrls.hwoLocationUrl(ForecastFragmentLoader.this.forecast.getOffice());
      String item = HazardParser.firstFeatureId(ForecastFragmentLoader.this.fileContainer.getContent(url));
      if (item != null) {
        ForecastFragmentLoader.this.fileContainer.fetch(item, new Runnable() {
          public void run() {
            Log.d("ForecastFragmentLoader", "calling check from HWOList");
            ForecastFragmentLoader.this.loadingHwoList = false;
            checkLoadState();
          }
        });
      } else {
        ForecastFragmentLoader.this.hwoCallback = null;
        ForecastFragmentLoader.this.loadingHwoList = false;
        Log.d("ForecastFragmentLoader", "calling check from HWOList - failed");
        checkLoadState();
      }
    }
  };
  /**
   * Derives the item URL again from the cached list and parses it. The callback runs only if a
   * hazard was added, but it is cleared in every case, so the outlook never holds up completion
   * after this runs.
   */
  private final Runnable hwoTask = new Runnable() {
    public void run() {
      if (ForecastFragmentLoader.this.canceled) {
        return;
      }
      String listUrl = NwsUrls.hwoLocationUrl(ForecastFragmentLoader.this.forecast.getOffice());
      String item = HazardParser.firstFeatureId(ForecastFragmentLoader.this.fileContainer.getContent(listUrl));
      if ((item != null) && (ForecastFragmentLoader.this.fileContainer.hasCachedContent(item))) {
        Hazard hazard = HazardParser.parseHazard(ForecastFragmentLoader.this.fileContainer.getContent(item));
        if (hazard != null) {
          ForecastFragmentLoader.this.forecast.addHazard(hazard);
          ForecastFragmentLoader.this.hwoCallback.run();
        }
      }
      ForecastFragmentLoader.this.hwoCallback = null;
      ForecastFragmentLoader.this.loadingHwo = false;
      Log.d("ForecastFragmentLoader", "calling check from HWO");
      checkLoadState();
    }
  };
  /**
   * Resolves the discussion product URL from the office's product list, then applies the issued
   * text. If that fails, it fetches the mobile page. If both fail, it stores a fixed message. The
   * discussion callback is not part of the completion test, so this chain can end after finished
   * has run.
   */
  private final Runnable discussionTask = new Runnable() {
    public void run() {
      if (ForecastFragmentLoader.this.canceled) {
        return;
      }
      String locationUrl = NwsUrls.afdLocationUrl(ForecastFragmentLoader.this.forecast.getOffice());
      final String productUrl = ProductParser.productUrlFromJson(ForecastFragmentLoader.this.fileContainer.getContent(locationUrl));
      ForecastFragmentLoader.this.fileContainer.fetch(productUrl, new Runnable() {
        public void run() {
          if (ForecastFragmentLoader.this.canceled) {
            return;
          }
          String json = ForecastFragmentLoader.this.fileContainer.getContent(productUrl);
          if (!ProductParser.applyIssuedProductText(json, ForecastFragmentLoader.this.forecast)) {
            final String mobileUrl = NwsUrls.afdMobileUrl(ForecastFragmentLoader.this.forecast.getOffice());
            ForecastFragmentLoader.this.fileContainer.fetch(mobileUrl, new Runnable() {
              public void run() {
                if (ForecastFragmentLoader.this.canceled) {
                  return;
                }
                String html = ForecastFragmentLoader.this.fileContainer.getContent(mobileUrl);
                if (!ProductParser.applyForecastText(html, ForecastFragmentLoader.this.forecast)) {
                  ForecastFragmentLoader.this.forecast.setDiscussion("Failed to load forecast discussion. Please try again.");
                }
                ForecastFragmentLoader.this.loadingDiscussion = false;
                ForecastFragmentLoader.this.discussionCallback.run();
                ForecastFragmentLoader.this.discussionCallback = null;
              }
            });
          }
          else {
            ForecastFragmentLoader.this.loadingDiscussion = false;
            ForecastFragmentLoader.this.discussionCallback.run();
            ForecastFragmentLoader.this.discussionCallback = null;
          }
        }
      });
    }
  };
  /**
   * Runs after the ping request completes on the error path. The error message is built before
   * ready runs so the callback can read it. This task does not check canceled.
   */
  private final Runnable finishTask = new Runnable() {
    public void run() {
      ForecastFragmentLoader.this.errorMessage = ForecastFragmentLoader.this.buildErrorMessage();
      if (ForecastFragmentLoader.this.readyCallback != null) {
        ForecastFragmentLoader.this.readyCallback.run();
      }
      ForecastFragmentLoader.this.readyCallback = null;
      if (testMode) {
        // alternate between the two loading modes on each run
        HourlyLoader.persistEnabled = !(cacheFirst = !cacheFirst);
        StationLoader.stationsEnabled = !cacheFirst;
      }
    }
  };

  public ForecastFragmentLoader() {
  }

  /**
   * Computes today's official sunrise and sunset for the location and stores them as formatted
   * strings. Any Exception or StackOverflowError is printed and the earlier values are left in
   * place.
   */
  private void updateSunTimes() {
    try {
      Calendar today = Calendar.getInstance();
      com.luckycatlabs.sunrisesunset.dto.Location location = new com.luckycatlabs.sunrisesunset.dto.Location(this.location.getLatitude(), this.location.getLongitude());

      TimeZone localTimeZone = TimeZone.getDefault();
      // A zone without daylight-saving rules, so the sun times are not shifted for DST
      TimeZone utc = new SimpleTimeZone(0, localTimeZone.getID());
      utc.setRawOffset(0);

      // The zone offset is in milliseconds; dividing by 3,600,000 logs hours, so -18000000 logs
      // -5.
      Log.d("ForecastFragmentLoader", "zone: " + this.forecast.getZoneOffset() / (60 * 60 * 1000) + " " + this.forecast.getState());
      // Example: an offset of -18000000 formats both times at a fixed UTC-5. With offset 0 the
      // zone stays at UTC and a display name is appended instead.
      if (this.forecast.getZoneOffset() != 0) {
        utc.setRawOffset(this.forecast.getZoneOffset());
      }
      SunriseSunsetCalculator sunCalculator = new SunriseSunsetCalculator(location, utc);

      Calendar sunrise = sunCalculator.getOfficialSunriseCalendarForDate(today);
      Calendar sunset = sunCalculator.getOfficialSunsetCalendarForDate(today);

      String zoneSuffix = "";
      boolean inDst = localTimeZone.inDaylightTime(new Date());
      if (this.forecast.getZoneOffset() == 0) {
        // Style 0 is TimeZone.SHORT; the daylight flag comes from the device zone, not from the
        // location.
        zoneSuffix = " " + utc.getDisplayName(inDst, 0);
      }

      String sunriseTimeString = DateParser.format(sunrise.getTime(), utc) + zoneSuffix;
      String sunsetTimeString = DateParser.format(sunset.getTime(), utc) + zoneSuffix;

      this.forecast.setSunrise(sunriseTimeString);
      this.forecast.setSunset(sunsetTimeString);
    }
    catch (Exception|StackOverflowError e) {
      e.printStackTrace();
    }
  }

  /**
   * Central dispatcher, called after most task completions and synchronized so overlapping calls
   * run one at a time. Repeat calls are harmless because every start is guarded by a loading flag,
   * a null callback or a request check. It works in three stages: hazards, office-dependent parts,
   * then completion.
   */
  private synchronized void checkLoadState() {
    if ((this.canceled) || (this.context == null)) {
      return;
    }
    // Hazards start only when requested, not already loading and with no metadata request
    // outstanding.
    if ((!this.loadingHazards) && (this.hazardsCallback != null) && (!this.busy)) {
      // hazards wait for the xml forecast
      if ((!cacheFirst) && (xmlCallback != null)) {
        return;
      }
      // In cacheFirst mode the wwa URL needs zones from point metadata. The metadata is requested
      // with NO_OP as the forecast callback, and busy keeps this branch from repeating until
      // loadForecastWithHazardsTask clears it.
      if ((cacheFirst) && (!this.fileContainer.isLoaded(NwsUrls.pointsUrl(this.location)))) {
        this.forecastCallback = NO_OP;
        this.busy = true;
        this.fileContainer.loadPreferCache(NwsUrls.pointsUrl(this.location), this.loadForecastWithHazardsTask, forceRefresh);
        return;
      }
      // Without forecast zone, county or fire weather zone, the wwa URL cannot be built. Hazards
      // are closed out without their callback running.
      if ((this.forecast.getForecastZone() == null) || (this.forecast.getCounty() == null) || (this.forecast.getFireWeatherZone() == null)) {
        Log.d("ForecastFragmentLoader", "check: finishing hazards");
        this.forecast.setLoaded(true);
        this.forecast.setCached(cacheFirst);
        this.hazardsCallback = null;
      }
      else {
        this.loadingHazards = true;
        this.fileContainer.fetch(NwsUrls.wwaShowUrl(this.forecast), this.hazardsAltTask);
      }
    }
    // The outlook and discussion URLs are built from the office, which only point metadata or DWML
    // supplies.
    if (forecast.getOffice() != null) {
      String hwoLocationUrl = NwsUrls.hwoLocationUrl(forecast.getOffice());
      // isRequested limits the list fetch to once per container; loadingHwoList covers the time
      // while it is in flight.
      if ((!this.loadingHwoList) && (this.hwoCallback != null) && (!this.fileContainer.isRequested(hwoLocationUrl))) {
        Log.d("ForecastFragmentLoader", "check: loading HWOList");
        this.loadingHwoList = true;
        this.fileContainer.fetch(hwoLocationUrl, this.hwoListTask);
      }
      // Waits for forecast.isLoaded(), which the hazards steps set, so the outlook hazard is added
      // after the other hazards. The no-argument Handler posts hwoTask to the calling thread's
      // Looper.
      if ((this.forecast.isLoaded()) && (this.hwoCallback != null) && (!this.loadingHwoList) && (!this.loadingHwo)) {
        Log.d("ForecastFragmentLoader", "check: adding HWO");
        this.loadingHwo = true;
        new Handler().post(this.hwoTask);
      }
      if ((!this.loadingDiscussion) && (this.discussionCallback != null)) {
        this.loadingDiscussion = true;
        String locationUrl = NwsUrls.afdLocationUrl(forecast.getOffice());
        fileContainer.fetch(locationUrl, this.discussionTask);
      }
    }

    Log.d("ForecastFragmentLoader", "checking: " + (this.xmlCallback == null) + ", " + (this.observationCallback == null) + ", " +
            (this.hazardsCallback == null) + ", " + (this.hwoCallback == null) + ", " + ((this.forecastCallback == null) || ((!this.hwoEnabled) && (!this.busy))));

    // all requested parts have been delivered
    if ((this.xmlCallback == null) && (this.observationCallback == null) && (this.hazardsCallback == null) && (this.hwoCallback == null) &&
            ((this.forecastCallback == null) || ((!this.hwoEnabled) && (!this.busy)))) {
      if (forecast.isValid()) {
        updateTimestamp();
        updateSunTimes();

        long now = System.currentTimeMillis();
        // 1000 * 60 * 60 = 3,600,000 ms, so this counts the container's updates in the past hour.
        String count = String.valueOf(fileContainer.countUpdatesSince(now - 1000 * 60 * 60));
        Log.d("ForecastFragmentLoader", "Count: one_hour_total: " + count);
        Analytics.setUserProperty("one_hour_total", count);

        Log.d("ForecastFragmentLoader", "check: calling finished");
        if (this.finishedCallback != null) {
          this.finishedCallback.run();
        }
        // Nulled so later checks from slow tasks cannot run finished again.
        this.finishedCallback = null;
      }
      else {
        // probe the connection so the error message can explain the failure
        this.fileContainer.fetch(NwsUrls.pingUrl(), this.finishTask);
      }
    }
  }

  /**
   * Chooses one message by priority: no connection, then a restricted network, then a location
   * outside the US, then a generic download error. The restricted and outside-US messages apply
   * only when the forecast has no data. Example: the ping returned content without the marker and
   * no data loaded, so the restricted-network message is chosen.
   */
  private String buildErrorMessage() {
    boolean partiallySuccessful = (this.forecast != null) && (this.forecast.hasData());
    boolean outsideUs = isOutsideUnitedStates(this.location);
    String error = getConnectionState();
    String str = "";

    if (error.equals("notConnected")) {
      if (partiallySuccessful)
        str = str + "NOAA Weather was unable to download parts of the forecast due to an internet connectivity failure.\n\nPlease check that your internet connection is working and try again.";
      else {
        str = str + "NOAA Weather was unable to connect to the internet.\n\nPlease check your connection and try again.";
      }
      Analytics.logSelectContentVariant("ForecastFragmentLoader", "error", error, "partial = " + partiallySuccessful);
    }
    else if ((error.equals("restricted")) && (!partiallySuccessful)) {
      str = str + "It appears that you are connected to a restricted network.\n\nPlease check that you have internet access and try again.";
    }
    else if ((outsideUs) && (!partiallySuccessful)) {
      str = str + "This location appears to be outside of the United States.\n\nThis app uses NOAA/NWS which is a US based weather service.  For this reason, the app can only provide weather for locations within the US.\n\nSorry for the inconvenience.";
    }
    else {
      str = str + "There were errors downloading " + (partiallySuccessful ? "some parts of " : "") + "the forecast.";
      str = str + "\n\nOften this happens when NOAA is experiencing technical problems, or there is an outage of some kind.";
      str = str + "\n\nPlease try again in a little while.";
      str = str + "\n\nIf this error persists, use the Report button to notify the developer.";
      if (this.location != null) {
        // Coordinates are rounded to two decimals before logging, so 38.8977 is logged as 38.9.
        Location l = GeoLocator.createUnknownLocation(GeoMath.roundTo(this.location.getLatitude(), 2), GeoMath.roundTo(this.location.getLongitude(), 2));
        Analytics.logSelectContentVariant("ForecastFragmentLoader", "error", "location", NwsUrls.pointsUrl(l));
      }
    }
    return str;
  }

  /**
   * Classifies the ping request: "error" with no container, "unknown" if never requested,
   * "waiting" while in flight, "connected" or "restricted" by whether the content holds a fixed
   * marker, and "notConnected" when it finished without content. buildErrorMessage acts only on
   * notConnected and restricted.
   */
  private String getConnectionState()
  {
    String url = NwsUrls.pingUrl();
    if (this.fileContainer == null) {
      return "error";
    }
    if (!this.fileContainer.isRequested(url)) {
      return "unknown";
    }

    if (this.fileContainer.isLoading(url)) {
      return "waiting";
    }
    if (this.fileContainer.hasCachedContent(url)) {
      String s = this.fileContainer.getContent(url);

      if ((s.contains("ed443caad83f10c8c03d5c3fd94d21128a190c353e46e04f9e63390119e3246d"))) {
        return "connected";
      }

      return "restricted";
    }

    return "notConnected";
  }

  /**
   * Coarse box test rather than a border check. Null returns false, and out-of-range coordinates
   * return true. A point counts as outside when its longitude is strictly between -60 and 144, or
   * when it falls inside the box of latitude -60 to 15 and longitude -90 to -30. Example: 40.7,
   * -74.0 fits neither, so false; -23.5, -46.6 is in the box, so true.
   */
  public static boolean isOutsideUnitedStates(Location l)
  {
    if (l == null) {
      return false;
    }
    double lat = l.getLatitude();
    double lng = l.getLongitude();

    if ((lat < -90.0D) || (lat > 90.0D) || (lng < -180.0D) || (lng > 180.0D)) {
      return true;
    }

    return ((lng > -60.0D) && (lng < 144.0D)) || ((lat > -60.0D) && (lat < 15.0D) && (lng > -90.0D) && (lng < -30.0D));
  }

  public void loadForecast(Location l, Runnable finished, Runnable ready, Context context) {
    loadForecast(l, finished, ready, context, null);
  }

  /**
   * Entry point. Part callbacks must be set before the call, since only those set now are started.
   * The existing container and its cache are reused unless none exists or a request is still
   * loading. With a null context, the method returns without running ready; with no active
   * network, it sets a message and runs ready. This method never calls checkLoadState, so the
   * first check comes from a task completion.
   */
  public void loadForecast(Location l, Runnable finished, Runnable ready, Context context, Units u)
  {
    this.loaderQueue.start();
    if ((this.fileContainer == null) || (this.fileContainer.isAnyLoading())) {
      this.fileContainer = new FileContainer(new Handler());
    }
    this.location = l;
    this.context = context;
    this.finishedCallback = finished;
    this.readyCallback = ready;
    this.canceled = false;
    this.errorMessage = null;

    if (context == null) {
      return;
    }
    if (useStoredError) {
      this.errorMessage = storedError;
      if (ready != null) {
        ready.run();
      }
      return;
    }
    try {
      ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if ((cm == null) || (cm.getActiveNetworkInfo() == null) || (!cm.getActiveNetworkInfo().isConnectedOrConnecting())) {
        this.errorMessage = "No internet connection available.\n\nPlease check your connection and try again.";
        if (ready != null) {
          ready.run();
        }
        return;
      }
    }
    catch (NullPointerException npe) {
      npe.printStackTrace();
    }

    // Each call gets a fresh Forecast, so results from an earlier call are not merged in.
    this.forecast = new Forecast();
    if (u != null) {
      this.forecast.setUnits(u);
    }

    this.forecastReader = new StationLoader();
    this.forecastReader.setCache(this.fileContainer);

    if ((!cacheFirst) && (this.hazardsCallback != null)) {
      // A background-only call, with finished and ready both NO_OP, starts the wwa hazards chain
      // at once instead of waiting for the XML forecast.
      if ((finished == NO_OP) && (ready == NO_OP)) {
        this.loadingHazards = true;
        this.fileContainer.fetch(NwsUrls.wwaShowUrl(this.forecast), this.hazardsAltTask);
      }
    }
    if (!cacheFirst) {
      this.hwoCallback = null;
    }
    // In cacheFirst mode, loading begins with point metadata, which every later URL except the
    // alerts feed depends on.
    if ((this.forecastCallback != null) && (cacheFirst)) {
      this.busy = true;
      this.fileContainer.loadPreferCache(NwsUrls.pointsUrl(l), this.loadForecastWithHazardsTask, forceRefresh);
    }
    if ((this.xmlCallback != null) && (!cacheFirst)) {
      this.fileContainer.loadPreferCache(NwsUrls.mapClickDwmlUrl(l), this.xmlForecastTask, forceRefresh);
    }
    if ((!cacheFirst) && ((this.currentObservationCallback != null) || (this.observationCallback != null))) {
      String id = ObservationLoader.getSavedStationId(l, context);
      if (id != null) {
        ObservationLoader.loadObservationsInBackground(id, this.forecast, l, this.observationLoadedTask);
      }
      if (this.currentObservationCallback != null) {
        this.busy = true;
        this.fileContainer.loadPreferCache(NwsUrls.pointsUrl(l), this.loadForecastTask, forceRefresh);
      }
    }
    // cacheFirst hazards start with the alerts feed, which needs only the location.
    if ((cacheFirst) && (this.hazardsCallback != null)) {
      this.loadingHazards = true;
      this.fileContainer.fetch(NwsUrls.alertsUrl(l), this.hazardsTask);
    }
  }

  /**
   * Tasks test this flag on entry and return, so pending callbacks are silently dropped;
   * loadForecast resets it to false.
   */
  public void setCanceled(boolean canceled) {
    Log.d("ForecastFragmentLoader", "setCanceled: " + canceled);
    this.canceled = canceled;
  }

  private void updateTimestamp() {
    long now = System.currentTimeMillis();
    // Stored for getLastUpdated; called only when a valid forecast completes.
    this.lastUpdated = DateParser.formatTimestamp(now, this.context);
  }

  public String getErrorMessage() {
    return this.errorMessage;
  }

  public FileContainer getFileContainer() {
    return this.fileContainer;
  }

  public Forecast getForecast() {
    return this.forecast;
  }

  public String getLastUpdated() {
    // Stays "N/A" until a load first completes with a valid forecast.
    if (this.lastUpdated == null) {
      return "N/A";
    }
    return this.lastUpdated;
  }

  public Location getLocation() {
    return this.location;
  }

  public boolean isCanceled() {
    return this.canceled;
  }

  /**
   * The discussion callback does not gate completion; it may run before or after finished.
   */
  public void setDiscussionCallback(Runnable discussionCallback) {
    this.discussionCallback = discussionCallback;
  }

  public void setFileContainer(FileContainer fileContainer) {
    this.fileContainer = fileContainer;
  }

  public void setForecast(Forecast forecast) {
    this.forecast = forecast;
  }

  public void setXmlCallback(Runnable xmlCallback) {
    this.xmlCallback = xmlCallback;
  }

  public void setHwoCallback(Runnable hwoCallback) {
    this.hwoCallback = hwoCallback;
  }

  public void setHazardsCallback(Runnable hazardsCallback) {
    this.hazardsCallback = hazardsCallback;
  }

  public void setLocation(Location location) {
    this.location = location;
  }

  public void setForecastCallback(Runnable forecastCallback) {
    this.forecastCallback = forecastCallback;
  }

  /**
   * Stores the callback in observationCallback, which runs once station observations are loaded.
   */
  public void setAlertCallback(Runnable alertCallback) {
    this.observationCallback = alertCallback;
  }

  public void setStrictHazards(boolean strictHazards) {
    this.strictHazards = strictHazards;
  }

  public void setHwoEnabled(boolean hwoEnabled)
  {
    this.hwoEnabled = hwoEnabled;
  }

  /**
   * Stores the callback in currentObservationCallback, which runs once the station list has
   * loaded.
   */
  public void setObservationCallback(Runnable callback) {
    this.currentObservationCallback = callback;
  }

  /**
   * Passed only to loadPreferCache requests; fetch calls do not take it.
   */
  public void setForceRefresh(boolean forceRefresh) {
    this.forceRefresh = forceRefresh;
  }
}
