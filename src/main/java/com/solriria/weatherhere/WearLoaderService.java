/*
 * Fetches a forecast for a wearable request and hands the result to WearUpdateService. A
 * WEARABLE_LOAD start chooses a location in one of three ways: coordinates in the intent, a saved
 * default from preferences, or a GeoLocator search. When that search times out, it uses a fallback
 * or cached location instead. Every path ends in loadWeather, whose success or error runnable
 * starts WearUpdateService with a sync or error action and then stops this service. onDestroy
 * cancels the current loader and releases the locator.
 */
package com.solriria.weatherhere;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.solriria.weatherhere.location.GeoLocator;

import api.ForecastFragmentLoader;

public class WearLoaderService extends Service {
    /**
     * Besides holding work in progress, these two fields tell onStartCommand whether any work was
     * started, and tell onDestroy what to clean up.
     */
    private GeoLocator locator;
    private ForecastFragmentLoader loader;

    /**
     * Shared failure path, used by the loader on error and by the timeout fallback when no
     * coordinates exist. It has WearUpdateService send an error notice, then stops this service.
     */
    private final Runnable errorRunnable = new Runnable() {
        @Override
        public void run() {
            Intent updateService = new Intent(WearLoaderService.this, WearUpdateService.class);
            updateService.setAction("com.solriria.weatherhere.SYNC_APP_WEARABLE_ERROR");
            startService(updateService);
            stopSelf();
        }
    };

    private final Runnable locationRunnable = new Runnable() {
        @Override
        public void run() {
            // Locating stops before the best result is read, and that location goes straight into
            // loading.
            locator.stopLocating();

            Location location = locator.getBestLocation();

            loadWeather(location);
        }
    };

    private final Runnable fallbackRunnable = new Runnable() {
        @Override
        public void run() {

            // On timeout a fallback location is preferred, then a cached one. Only when neither
            // exists does the error path run.
            if (locator.hasFallbackLocation()) {
                Location location = locator.getFallbackLocation();
                loadWeather(location);

            } else if (locator.hasCachedLocation()) {
                Location location = locator.getCachedLocation();
                loadWeather(location);

            } else {
                // could not find coordinates
                errorRunnable.run();
            }
        }
    };

    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (locator.hasFallbackLocation()) {
                Location location = locator.getFallbackLocation();
                loadWeather(location);
            } else if (locator.hasCachedLocation()) {
                Location location = locator.getCachedLocation();
                loadWeather(location);
            } else {
                // could not find coordinates
                errorRunnable.run();
            }
        }
    };

    private void loadWeather(Location location) {
        // Each call replaces the loader in the field, so onDestroy cancels only the latest one.
        // All four callbacks are NO_OP, so only the success and error runnables passed to
        // loadForecast act on the result.
        loader = new ForecastFragmentLoader();
        loader.setXmlCallback(ForecastFragmentLoader.NO_OP);
        loader.setAlertCallback(ForecastFragmentLoader.NO_OP);
        loader.setForecastCallback(ForecastFragmentLoader.NO_OP);
        loader.setHazardsCallback(ForecastFragmentLoader.NO_OP);
        loader.setStrictHazards(false);
        // A final local is kept so the success runnable reads from the loader that ran this load,
        // even if the field is replaced later.
        final ForecastFragmentLoader currentLoader = loader;
        final Runnable successRunnable = new Runnable() {
            @Override
            public void run() {
                Intent syncService = new Intent(WearLoaderService.this, WearUpdateService.class);
                syncService.setAction("com.solriria.weatherhere.SYNC_APP_WEARABLE");
                // The extras go under "location" and "forecast", the same keys WearUpdateService
                // reads for SYNC_APP_WEARABLE.
                syncService.putExtra("location", currentLoader.getLocation());
                syncService.putExtra("forecast", currentLoader.getForecast());
                startService(syncService);
                stopSelf();
            }
        };

        loader.loadForecast(location, successRunnable, errorRunnable, this);
    }

    public WearLoaderService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (loader != null) {
            loader.setCanceled(true);
        }
        if (locator != null) {
            locator.release();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("df", "onStartCommand() called with: intent = [" + intent + "], flags = [" + flags + "], startId = [" + startId + "]");
        if (intent != null) {
            if ("com.solriria.weatherhere.WearLoaderService.WEARABLE_LOAD".equals(intent.getAction())) {

                String provider = intent.getStringExtra("provider");

                // A null provider means the request carried no coordinates; WearUpdateService adds
                // lat and lon only when a provider is present.
                if (provider == null) {
                    // using recommended / last used

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    if (prefs != null && prefs.getBoolean("useDefaultLocation", false)) {
                        // use pre-set location

                        String lat = prefs.getString("defaultLat", "0");
                        String lon = prefs.getString("defaultLon", "0");
                        String name = prefs.getString("defaultName", null);
                        Location location = GeoLocator.createLocation(Double.parseDouble(lat),
                                Double.parseDouble(lon), "Saved" + name);
                        loadWeather(location);
                    } else {
                        // do not use pre-set location, try current-location
                        if (locator != null) {
                            // Any earlier locator is released before a new search starts, so only
                            // one search holds the callbacks.
                            locator.release();
                        }
                        locator = new GeoLocator();
                        locator.setLocationFoundCallback(locationRunnable);
                        locator.setTimeoutCallback(fallbackRunnable);
                        // new Handler() binds to the calling thread's looper, which is the main
                        // thread here since onStartCommand runs there.
                        locator.initialize(this, new Handler());
                        locator.startLocating();
                    }

                } else {
                    // was requested with a specific location
                    Location location = new Location(provider);
                    // Missing extras default to 0.
                    location.setLatitude(intent.getDoubleExtra("lat", 0));
                    location.setLongitude(intent.getDoubleExtra("lon", 0));

                    // load the forecast, start the update service once loaded
                    loadWeather(location);
                }
            }

        }

        // The base Service result is sticky, so a restart can pass a null intent; when no work
        // has been started, such a start stops the service.
        if (loader == null && locator == null) {
            // stopSelf(startId) stops the service only if no later start has arrived since, so a
            // newer queued request keeps it running.
            stopSelf(startId);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
