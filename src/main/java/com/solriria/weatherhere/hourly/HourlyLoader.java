/*
 * Runs the chain of downloads behind the hourly screen: forecast point metadata, hourly data from
 * grid data or the DWML forecast, and past observations from a saved or nearby station. Callers
 * register stage callbacks with the set*Callback methods before download, because download starts
 * only the stages whose callback is set. As stages complete, the runnables below run and then
 * clear that stage's callback and call finishIfReady. finishIfReady runs onSuccess or onError once
 * the history and station stages are cleared. The loaders check cancelled on entry and return
 * early after cancel(true).
 */
package com.solriria.weatherhere.hourly;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.solriria.weatherhere.forecast.StationLoader;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hours;
import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.util.FileContainer;

import app.nws.ForecastMetadataParser;
import app.nws.HistoricalLoader;
import app.nws.NwsUrls;
import app.nws.ObservationLoader;
import app.nws.XmlForecastLoader;

import java.util.Calendar;
import java.util.List;

/**
 * Helper for the loading of hourly forecast.
 */
public class HourlyLoader {
    /**
     * Process-wide settings: persistEnabled selects the points-metadata route over going straight
     * to DWML, and offlineMode makes download fail at once with offlineMessage as the error.
     */
    public static boolean persistEnabled = true;
    public static boolean offlineMode = false;
    public static String offlineMessage;

    private Hours hours;
    private Location location;
    private Forecast forecast;
    private boolean useCache = false;
    private FileContainer cache;
    private boolean saveEnabled = true;
    private String stationUrl;
    private Activity activity;
    /**
     * In hours. The default of 72 equals setHistoryDays(3).
     */
    private int hoursWindow = 72;
    private StationLoader stationLoader;
    /**
     * Set through setUseLocalTime; when true, observations are loaded without the zone-offset
     * step, and the flag is passed on to each forecast parser.
     */
    private boolean forceRefresh;
    private Runnable onSuccess;
    private Runnable onError;

    /**
     * Stage callbacks: non-null means the stage is still pending, and each is set to null once its
     * stage is done or given up.
     */
    private Runnable historyCallback;
    private Runnable stationCallback;

    private boolean historyLoaded = false;
    private Runnable forecastCallback;

    private String errorMessage;
    private volatile boolean cancelled;

    /**
     * Synchronized so that completions arriving from different callbacks check and clear the
     * outcome runners one at a time. Success needs both stages cleared and forecast.hasHourly();
     * whichever runner is used is set to null after it runs.
     */
    private synchronized void finishIfReady() {
        if (cancelled) return;

        if (historyCallback == null && stationCallback == null &&
                !(forecastCallback != null && historyLoaded)) {
            if (forecast.hasHourly()) {
                onSuccess.run();
                onSuccess = null;
            } else {
                onError.run();
                onError = null;
            }
        }
    }

    /**
     * Starts loading the forecast, history and station data for the given location.
     */
    public void download(Activity activity, Runnable whenSuccess, Runnable whenError, Location location) {
        this.activity = activity;
        // Each download gets a new container and a new StationLoader, and the StationLoader is set
        // to use the same container.
        cache = new FileContainer(new Handler());
        stationLoader = new StationLoader();
        stationLoader.setCache(cache);
        onSuccess = whenSuccess;
        onError = whenError;
        this.location = location;
        cancelled = false;
        errorMessage = null;

        // Both early exits set errorMessage and run whenError before a Forecast is created, so
        // getForecast still returns the earlier one or null.
        if (offlineMode) {
            errorMessage = offlineMessage;
            if (whenError != null) whenError.run();
            return;
        }

        ConnectivityManager conMgr = (ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null || conMgr.getActiveNetworkInfo() == null
                || !conMgr.getActiveNetworkInfo().isConnected()) {
            errorMessage = "No internet connection available.\n\n" +
                    "Please check your connection and try again.";
            if (whenError != null) whenError.run();
            return;
        }

        forecast = new Forecast();

        // With persistEnabled, the points metadata comes first; locationLoader then starts the
        // grid data and, when needed, the station search.
        if (forecastCallback != null && persistEnabled) {
            cache.loadPreferCache(NwsUrls.pointsUrl(location), locationLoader, useCache);
        }

        // Without persistEnabled, the hourly data comes straight from the DWML forecast.
        if (historyCallback != null && !persistEnabled) {
            cache.loadPreferCache(
                    NwsUrls.mapClickDigitalDwmlUrl(location),
                    dataLoader,
                    useCache);
        }

        if (stationCallback != null) {
            // A saved station skips the search and goes straight to its observations for the last
            // hoursWindow hours. Without one, the search is started by locationLoader; when
            // persistEnabled is off nothing above has requested the points URL, so it is requested
            // here.
            String stationId = ObservationLoader.getSavedStationId(location, activity);
            if (stationId != null) {
                stationUrl = NwsUrls.observationsUrl(stationId, hoursWindow);
                cache.loadPreferCache(
                        stationUrl,
                        zoneOffsetLoader,
                        useCache);
            } else if (!persistEnabled) {
                cache.loadPreferCache(NwsUrls.pointsUrl(location), locationLoader, useCache);
            }
        }
    }

    /**
     * Turns the fetched observations into Hours, after making sure the points metadata has been
     * requested so the forecast zone offset can be used. The first run requests that metadata if
     * nothing else has; applyZoneOffset parses it and runs this loader again, which then finds the
     * URL requested and continues.
     */
    private final Runnable zoneOffsetLoader = new Runnable() {
        private void applyZoneOffset(String url) {
            if (cancelled) return;
            if (cache.hasCachedContent(url)) {
                ForecastMetadataParser.applyForecastMetadata(forecast, cache.getContent(url));
            }
            if (zoneOffsetLoader != null) {
                zoneOffsetLoader.run();
            }
        }

        @Override
        public void run() {
            if (cancelled) return;
            // Stays 0 when forceRefresh is set, so the hours are loaded without shifting; the
            // device side of the difference comes from getRawOffset, which excludes daylight
            // saving.
            int zoneOffset = 0;
            if (!forceRefresh) {
                String forecastUrl = NwsUrls.pointsUrl(location);
                if (!cache.isRequested(forecastUrl)) {
                    cache.loadPreferCache(
                            forecastUrl,
                            () -> applyZoneOffset(forecastUrl),
                            useCache);
                    return;
                }
                // Difference between the device's and the forecast's raw zone offsets.
                zoneOffset = Calendar.getInstance().getTimeZone().getRawOffset() - forecast.getZoneOffset();
                Log.d("HourlyFragmentLoader", "onHistoryDownloaded: final zoneOffset: " + zoneOffset);
            }

            hours = HistoricalLoader.loadHours(cache.getContent(stationUrl),
                    hoursWindow,
                    zoneOffset);
            if (cancelled) return;

            // An NPE, whether from a null callback or from inside it, is reported to Crashlytics
            // instead of breaking the chain, so the stage is still cleared and finishIfReady still
            // runs.
            try {
                stationCallback.run();
            } catch (NullPointerException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            stationCallback = null;

            finishIfReady();

        }
    };

    /**
     * Runs when StationLoader delivers. A null or empty list gives up the station stage; otherwise
     * the observations of the first station in the list are fetched and handled by
     * zoneOffsetLoader.
     */
    private final Runnable stationFound = new Runnable() {
        @Override
        public void run() {
            if (cancelled) return;
            List<Station> stationList = stationLoader.getStations();
            if (stationList == null || stationList.isEmpty()) {
                stationCallback = null;
                finishIfReady();
                return;
            }

            stationUrl = NwsUrls.observationsUrl(stationList.get(0).getName(),
                    hoursWindow);
            cache.loadPreferCache(stationUrl,
                    zoneOffsetLoader,
                    useCache);
        }
    };

    /**
     * Handles the points metadata. When it is cached, it applies the metadata to forecast and
     * completes the forecast stage, starts the grid data when persisting and saving are on, and
     * starts a station search if the station stage is pending with no saved station. When it is
     * missing, it falls back to DWML if history is pending, dropping the station stage; otherwise
     * it drops both stages.
     */
    private final Runnable locationLoader = new Runnable() {
        @Override
        public void run() {
            if (cancelled) return;
            String forecastUrl = NwsUrls.pointsUrl(location);
            if (cache.hasCachedContent(forecastUrl)) {
                ForecastMetadataParser.applyForecastMetadata(forecast, cache.getContent(forecastUrl));
                if (cancelled) return;
                try {
                    forecastCallback.run();
                } catch (NullPointerException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                forecastCallback = null;

                if (persistEnabled && saveEnabled) {
                    if (forecast.getGridDataUrl() != null) {
                        cache.fetch(forecast.getGridDataUrl(), historyLoader);
                        Log.d("HourlyFragmentLoader", "url: " +
                                NwsUrls.gridpointHourlyUrl(forecast.getOffice(), forecast.getGridPoint()));
                    } else {
                        // Without it, historyLoader goes straight to the DWML forecast.
                        historyLoader.run();
                    }
                }

                // Nearby stations.
                if (stationCallback != null) {
                    String stationId = ObservationLoader.getSavedStationId(
                            location, activity);
                    if (stationId == null) {
                        // The office and grid point from the metadata fill the latitude and
                        // longitude parameters of StationLoader.load, which builds the gridpoint
                        // stations URL from them.
                        stationLoader.load(
                                location,
                                forecast.getOffice(),
                                forecast.getGridPoint(),
                                stationFound,
                                activity);
                    }
                }

            } else if (historyCallback != null) {
                stationCallback = null;
                cache.loadPreferCache(
                        NwsUrls.mapClickDigitalDwmlUrl(location),
                        dataLoader,
                        useCache);
                // finishIfReady is left to dataLoader's completion.
                return;
            } else {
                forecastCallback = null;
                stationCallback = null;
            }
            finishIfReady();
        }
    };

    /**
     * Fills the forecast from grid data. If the grid response is missing or loadFromGrid returns
     * false, the DWML forecast is requested instead, and dataLoader completes the history stage.
     */
    private final Runnable historyLoader = new Runnable() {
        @Override
        public void run() {
            if (cancelled) return;
            String gridDataUrl = forecast.getGridDataUrl();
            if (cache.hasCachedContent(gridDataUrl) &&
                    app.nws.HourlyLoader.loadFromGrid(forecast, cache.getContent(gridDataUrl), forceRefresh)) {
                if (cancelled) return;
                historyCallback.run();
                historyCallback = null;
                finishIfReady();
            } else {
                cache.loadPreferCache(
                        NwsUrls.mapClickDigitalDwmlUrl(location),
                        dataLoader,
                        useCache);
            }
        }
    };

    /**
     * Same pattern as historyLoader, but it parses the hourly forecast JSON for the office and
     * grid point, with the same DWML fallback.
     */
    private final Runnable forecastLoader = new Runnable() {
        @Override
        public void run() {
            if (cancelled) return;
            String url = NwsUrls.gridpointHourlyUrl(forecast.getOffice(), forecast.getGridPoint());
            if (cache.hasCachedContent(url) &&
                app.nws.HourlyLoader.loadFromForecastJson(forecast, cache.getContent(url), forceRefresh)) {
                if (cancelled) return;
                historyCallback.run();
                historyCallback = null;
                finishIfReady();
            } else {
                cache.loadPreferCache(
                        NwsUrls.mapClickDigitalDwmlUrl(location),
                        dataLoader,
                        useCache);
            }
        }
    };

    /**
     * Last source of hourly data. A missing DWML response runs onError directly and bypasses
     * finishIfReady; otherwise the XML is parsed in the background with separate success and error
     * runnables.
     */
    private final Runnable dataLoader = new Runnable() {
        @Override
        public void run() {
            if (cancelled) return;
            String url = NwsUrls.mapClickDigitalDwmlUrl(location);
            if (!cache.hasCachedContent(url)) {
                onError.run();
                return;
            }

            XmlForecastLoader.loadInBackground(
                    forecast,
                    cache.getContent(url),
                    new Runnable() {
                        @Override
                        public void run() {
                            if (cancelled) return;
                            try {
                                historyCallback.run();
                            } catch (NullPointerException e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                            historyCallback = null;
                            // If the points metadata never completed the forecast stage, a
                            // location parsed from DWML completes it here.
                            if (forecastCallback != null &&
                                    forecast.getLocation() != null) {
                                forecastCallback.run();
                                forecastCallback = null;
                                historyLoaded = false;
                            }
                            finishIfReady();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            // A parse failure reports the error without clearing any stage
                            // callback.
                            onError.run();
                        }
                    },
                    forceRefresh);
        }
    };

    public String getErrorMessage() {
        return errorMessage;
    }

    public Forecast getForecast() {
        return forecast;
    }

    public Hours getHistory() {
        return hours;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Passing false lets later completions proceed again; download also resets the flag.
     */
    public void cancel(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * For example, 2 days gives a 48-hour observation window.
     */
    void setHistoryDays(int days) {
        this.hoursWindow = days * 24;
    }

    /**
     * Sets the station stage callback. It runs once observations are loaded into Hours, and it is
     * cleared without running when no station is found or the points metadata is missing.
     */
    public void setHistoryUnavailableCallback(Runnable stationCallback) {
        this.stationCallback = stationCallback;
    }

    public void setHistoryReadyCallback(Runnable historyCallback) {
        this.historyCallback = historyCallback;
    }

    void setUseLocalTime(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Must be set before download for the points metadata to be requested on the persistEnabled
     * route.
     */
    public void setForecastReadyCallback(Runnable forecastCallback) {
        this.forecastCallback = forecastCallback;
    }
}
