/*
 * Wraps the platform LocationManager to report the device position through a single Runnable that
 * carries no data; the position itself is read back with getLocation. start fetches the manager,
 * creates the listener once and calls refresh. refresh first reports the last known fix, then asks
 * for network updates and, if GPS was requested, schedules a GPS request on the handler after 0 or
 * 2000 ms. Every new fix overwrites lastLocation before the callback runs. stop cancels any
 * pending GPS request, unregisters the listener and clears both references, so start must be
 * called again before updates resume.
 */
package com.solriria.weatherhere.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class LegacyGeoLocator implements GeoLocator.LocationProvider {
    private LocationManager locationManager;
    private LocationListener listener;
    /**
     * Created in the constructor, so it posts to the Looper of the thread that built this object,
     * and the delayed GPS request runs there.
     */
    private Handler handler;
    private Runnable callback;
    private boolean useGps;
    /**
     * Picks the GPS delay in refresh, 0 ms when true and 2000 ms otherwise; it has no effect
     * unless useGps is set.
     */
    private boolean immediate;
    private Location lastLocation;

    LegacyGeoLocator(Runnable updateCallback, boolean immediateGps, boolean requestGps) {
        callback = updateCallback;
        immediate = immediateGps;
        useGps = requestGps;
        handler = new Handler();
    }

    /**
     * "Best" here means provider order, not accuracy or age: a GPS fix wins whenever one exists,
     * then a network fix, else null. Each provider is queried twice, once for the check and once
     * for the returned value.
     */
    static Location getBestLastKnown(LocationManager locationManager) {
        if (locationManager == null) {
            return null;
        }

        if (locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
            return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } else if (locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null) {
            return locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } else {
            return null;
        }
    }

    private void requestNetworkUpdates() {
        if (locationManager == null) {
            return;
        }
        try {
            // A minimum time and distance of 0 ask for every update the provider produces; an
            // IllegalArgumentException, such as one for an absent provider, is only logged.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Kept as a field so stop can cancel a GPS request that refresh scheduled but the handler has
     * not yet run.
     */
    private final Runnable gpsRunnable = new Runnable() {
        public void run() {
            try {
                if (locationManager == null) {
                    return;
                }
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void stop() {
        // Removes every queued gpsRunnable, including ones queued by repeated refresh calls.
        handler.removeCallbacks(gpsRunnable);
        if (locationManager != null && listener != null) {
            locationManager.removeUpdates(listener);
            Log.d("LegacyGeoLocator", "LM - removing location updates");
        } else {
            Log.d("LegacyGeoLocator", "LM - trying to stop listening when null");
        }
        // Clearing both fields makes a later refresh report null and skip its update requests
        // until start runs again.
        locationManager = null;
        listener = null;
    }

    @Override
    public void start(Context context) {
        Log.d("LegacyGeoLocator", "LM - startListening called");
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // The listener is only created when none exists, so calling start twice reuses the same
        // instance.
        if (listener == null) {
            // start a new listener if null
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location locationN) {
                    lastLocation = locationN;
                    callback.run();
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    Log.d("LegacyGeoLocator", "onStatusChanged");
                }

                @Override
                public void onProviderEnabled(String provider) {
                    Log.d("LegacyGeoLocator", "onProviderEnabled");
                }

                @Override
                public void onProviderDisabled(String provider) {
                    Log.d("LegacyGeoLocator", "onProviderDisabled");
                }
            };
        }
        // initial request
        refresh();
    }

    @Override
    public void refresh() {
        Log.d("LegacyGeoLocator", "LM - refresh called");

        // try locations right away
        lastLocation = getBestLastKnown(locationManager);
        // Runs even when no last-known fix exists, so the callback can see a null getLocation
        // result.
        callback.run();

        // now ask for updates
        requestNetworkUpdates();
        if (useGps) {
            // The GPS request is deferred through the handler rather than made here, so it lands
            // after the network request.
            handler.postDelayed(gpsRunnable, immediate ? 0 : 2000);
        }
    }

    @Override
    public Location getLocation() {
        return lastLocation;
    }
}
