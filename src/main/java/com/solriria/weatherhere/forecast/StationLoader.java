/*
 * Chooses up to maxStations observation stations near a location and hands them to a callback.
 * load always downloads the nearby-stations list for a grid point through a shared FileContainer,
 * and it also downloads the synoptic station list when nearbyEnabled and useMesowest are both set.
 * The two completion runnables use the pending flags to decide which of them finishes the job. A
 * parsed synoptic list wins, then the nearby list, then a search of the local station database.
 * deliver trims the chosen list and runs the callback, and its cancelled flag makes any later
 * completion return early.
 */
package com.solriria.weatherhere.forecast;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import analytics.Analytics;
import analytics.ElapsedTimer;

import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.util.FileContainer;

import app.nws.NwsUrls;
import app.nws.ObservationLoader;

import java.util.List;

/**
 * Loads the list of observation stations near a location.
 */
public class StationLoader {
    /**
     * Process-wide switches read on each load: useAlternateUrl picks which synoptic URL is
     * fetched, and maxStations caps the delivered list.
     */
    public static boolean stationsEnabled = true;
    public static boolean nearbyEnabled = true;
    public static boolean useAlternateUrl = false;
    public static boolean useMesowest = false;
    public static int maxStations = 10;
    // Station types of which at least one is kept in the trimmed list.
    private static final int[] defaultFilterTypes = {1};

    private FileContainer cache;
    private boolean cacheEnabled = true;
    private boolean fallbackEnabled = true;
    private ElapsedTimer throttle = new ElapsedTimer();

    /**
     * Set while the matching download is outstanding; each loader checks the other one's flag, so
     * whichever finishes last makes the choice.
     */
    private volatile boolean cachedPending;
    private volatile boolean nearbyPending;
    /**
     * Reset by load and set by deliver, so the callback runs at most once per load.
     */
    private volatile boolean cancelled;

    private Location location;
    private String latitude;
    private String longitude;
    private Runnable callback;
    private List<Station> stations;
    private List<Station> fallbackStations;
    private Context context;

    /**
     * Parses the synoptic list if its URL is in the cache. With no list, it defers to the nearby
     * loader while that is still pending; otherwise it takes the nearby list or, failing that, the
     * station database.
     */
    private final Runnable cachedLoader = new Runnable() {
        @Override
        public void run() {
            if (cancelled) return;
            String cachedUrl;
            if (useAlternateUrl) {
                cachedUrl = NwsUrls.synopticLatestUrl(location);
            } else {
                cachedUrl = NwsUrls.synopticMetadataUrl(location);
            }
            if (cache != null && cache.hasCachedContent(cachedUrl))
                stations = ObservationLoader.parseStationList(cache.getContent(cachedUrl));
            cachedPending = false;
            if (stations == null && fallbackEnabled) {
                // No list from this source: let the nearby loader finish first.
                if (nearbyPending) return;

                if (fallbackStations == null) {
                    // The database loads asynchronously and runs fallbackLoader when done; if it
                    // is already loaded, the search runs right away.
                    if (!WeatherActivity.stationDatabase.isLoaded()) WeatherActivity.stationDatabase.loadAsync(context, fallbackLoader);
                    else fallbackLoader.run();
                    return;
                }
                stations = fallbackStations;
            }
            deliver();
        }
    };

    /**
     * Parses the nearby list into fallbackStations and delivers only when no synoptic list was
     * chosen and none is still pending. A missing nearby list falls back to the database; with
     * fallbackEnabled false, a missing list is delivered as null.
     */
    private final Runnable nearbyLoader = new Runnable() {
        @Override
        public void run() {
            if (cancelled) return;
            String nearbyUrl = NwsUrls.gridpointStationsUrl(latitude, longitude);
            if (cache != null && cache.hasCachedContent(nearbyUrl))
                fallbackStations = ObservationLoader.parseNearbyStations(cache.getContent(nearbyUrl), location);
            nearbyPending = false;

            // Either the synoptic loader has already delivered, or it will decide once it
            // finishes.
            if (stations != null || cachedPending) return;

            if (fallbackStations == null && fallbackEnabled) {
                if (!WeatherActivity.stationDatabase.isLoaded()) {
                    WeatherActivity.stationDatabase.loadAsync(context, fallbackLoader);
                } else {
                    fallbackLoader.run();
                }
            } else {
                stations = fallbackStations;
                deliver();
            }
        }
    };

    private final Runnable fallbackLoader = new Runnable() {
        @Override
        public void run() {
            if (cancelled) return;
            // Up to 100 database stations, which deliver() then cuts to maxStations.
            stations = WeatherActivity.stationDatabase.findNearby(location, 100);
            deliver();
        }
    };

    /**
     * Starts loading the stations; the callback runs once a list (or none) has been chosen.
     */
    public void load(Location location, String latitude, String longitude, Runnable callback, Context context) {
        this.context = context;
        throttle.start();
        // A cache passed in through setCache is reused only while it is idle.
        if (cache == null || cache.isAnyLoading()) {
            cache = new FileContainer(new Handler());
        }
        this.location = location;
        this.latitude = latitude;
        this.longitude = longitude;
        this.callback = callback;
        // Cleared so this run's loaders never see results from an earlier load.
        stations = null;
        fallbackStations = null;
        cachedPending = false;
        cancelled = false;
        Analytics.logSelectContentVariant("StationsLoader", "station", "list", useMesowest ? "mesowest" : "noaa");

        if (nearbyEnabled && useMesowest) {
            // Set before the request starts, so nearbyLoader waits for this result even if it
            // finishes first.
            cachedPending = true;
            if (useAlternateUrl) {
                cache.loadPreferCache(NwsUrls.synopticLatestUrl(location), cachedLoader, cacheEnabled);
            } else {
                cache.loadPreferCache(NwsUrls.synopticMetadataUrl(location), cachedLoader, cacheEnabled);
            }
        }

        // Set before the request starts, so cachedLoader holds off on the database fallback until
        // the nearby result is in.
        nearbyPending = true;
        cache.loadPreferCache(NwsUrls.gridpointStationsUrl(latitude, longitude), nearbyLoader, cacheEnabled);
    }

    /**
     * Truncates the list of stations to at most {@code max} entries.
     */
    private List<Station> truncate(List<Station> stations, int max) {
        // Lists at or under max come back unchanged; longer ones become a subList view of the
        // first max entries.
        return stations == null || stations.size() <= max
                ? stations
                : stations.subList(0, max);
    }

    /**
     * Returns the first station in list order whose rank equals any of the given types, or null
     * when none does.
     */
    private Station findMatch(List<Station> stations, int[] types) {
        for (Station s : stations)
            for (int i : types)
                if (s.getRank() == i)
                    return s;
        return null;
    }

    /**
     * Truncates the list and makes sure it holds a station of one of the priority types if the
     * full list has one.
     */
    private List<Station> limitStations(List<Station> stations, int max, int[] priorityTypes) {
        // Example with max 10 and 15 stations where only the 12th has rank 1: the check on the
        // first ten fails, the 12th is found in the full list, and it replaces the tenth entry.
        List<Station> newStations = truncate(stations, max);
        if (newStations == null)
            return null;

        // do/while(false) lets break end the check early. A replacement happens only when the list
        // was cut: an uncut list is the full list, so the first check would already have matched.
        do {
            if (findMatch(newStations, priorityTypes) != null) break;
            Station s = findMatch(stations, priorityTypes);
            if (s == null) break;
            // Replace last element
            newStations.remove(max-1);
            newStations.add(s);
        } while (false);

        return newStations;
    }

    private void deliver() {
        // Set first, so any loader that runs afterwards returns at its cancelled check.
        cancelled = true;

        // A null list stays null and the callback still runs, so callers of getStations must
        // handle null.
        stations = limitStations(stations, maxStations, defaultFilterTypes);

        callback.run();
    }

    public List<Station> getStations() {
        return stations;
    }

    public void setCache(FileContainer cache) {
        this.cache = cache;
    }
}
