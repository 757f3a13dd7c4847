package com.solriria.weatherhere.location;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.GoogleApiAvailability;
import com.solriria.weatherhere.model.Units;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import analytics.ElapsedTimer;
import app.util.DateParser;
import app.util.GeoMath;
import app.util.UnitConversions;

/**
 * Finds the device location, using the fused provider when Google Play services is
 * available and the legacy provider otherwise.
 * <p>
 * preference sharedPref values
 * "accuracy" = in feet, -1 = accept any accuracy
 * "gpsDisabled" = boolean key - used to intentionally ignore GPS
 * "useOld" = boolean key - used to ignore the fact that a location is old
 */
public class GeoLocator implements Parcelable {

    /**
     * Contract for the fused and legacy back ends. GeoLocator holds one of them in provider and
     * reads its result through getLocation whenever providerPoller runs.
     */
    protected interface LocationProvider {

        void stop();

        void start(Context context);

        void refresh();

        Location getLocation();
    }

    // Max age for automatically retrieved locations
    protected static final long MAX_AGE = 1000 * 60 * 10;
    /**
     * Converts the feet-based "accuracy" preference to meters. For example, the default 26400 ft /
     * 3.2808399 is about 8047 m.
     */
    protected static final double FEET_PER_METER = 3.2808399;
    private static final String TAG = "GeoLocator";
    private boolean listening = false;

    /*
     * The callbacks below are posted to handler
     */
    private Handler handler;
    /**
     * These callbacks are always posted, never run inline, so they execute on the handler's
     * thread. release clears them.
     */
    private Runnable locationFoundCallback, timeoutCallback, partialLocationCallback;

    private LocationProvider provider;
    /**
     * Re-armed by startLocating and refreshLocation. setTimeoutSeconds(5) makes it 5000.
     */
    private int timeoutMillis = 2000; // for handler delayed runnable

    /**
     * bestLocation is set only by onLocationFound. cachedLocation keeps the best stale fix and
     * fallbackLocation the best inaccurate fix.
     */
    private Location bestLocation, cachedLocation;
    private Location fallbackLocation;
    private Context context;
    private SharedPreferences preferences;

    private ElapsedTimer throttle = new ElapsedTimer();

    /**
     * Determine if a location is accurate enough to display to user
     */
    private boolean isAccurate(Location location) {
        // The order matters: a GPS fix passes before the preference is read, -1 accepts any fix,
        // and otherwise a fix without accuracy is rejected. The preference is in feet, getAccuracy
        // in meters.
        int accuracyPreference;
        accuracyPreference = getAccuracyPreference();

        if (location == null) return false;
        if (location.getProvider().equals(LocationManager.GPS_PROVIDER))
            return true;    // anything from GPS is OK
        if (accuracyPreference == -1) return true; //user does not care
        if (!location.hasAccuracy()) return false;
        // A preference of 0 accepts fixes under about 30.5 m (100 ft). Anything at or above that
        // falls through to the next test, which rejects it because it is above 0 m.
        if (accuracyPreference == 0 && location.getAccuracy() < (100 / FEET_PER_METER))
            return true;
        // With the default 26400 ft, fixes up to about 8047 m pass.
        if (location.getAccuracy() > accuracyPreference / FEET_PER_METER) return false;
        return true;
    }

    /**
     * Return true if newLocation determined to be better than oldLocation.
     */
    private boolean isBetterLocation(Location newLocation, Location oldLocation) {
        final int tenMinutes = 1000 * 60 * 10;

        // cannot be better if it is null
        if (newLocation == null) return false;
        // any location is better than nothing
        if (oldLocation == null) return true;

        //difference of two locations
        long deltaMillis = newLocation.getTime() - oldLocation.getTime();

        //true if first location is newer by more than 10 minutes
        boolean isSignificantlyMoreRecent = deltaMillis > tenMinutes;

        //true if first location is older by more than 10 minutes
        boolean isSignificantlyLessRecent = deltaMillis < -tenMinutes;

        //true if the new location is more recent
        boolean isMoreRecent = deltaMillis > 0;

        // A fix more than 10 minutes newer always wins and one more than 10 minutes older always
        // loses. Inside that window, accuracy decides.
        if (isSignificantlyMoreRecent) return true;
        if (isSignificantlyLessRecent) return false;

        // difference in number of meters of accuracy, smaller is more accurate
        int diffMeters = (int) (newLocation.getAccuracy() - oldLocation.getAccuracy());

        //True if the new fix is less accurate
        boolean isLessAccurate = diffMeters > 0;

        //true if the new fix is more accurate
        boolean isMoreAccurate = diffMeters < 0;

        //true if the new fix is _significantly_ less accurate
        boolean isWayLessAccurate = diffMeters > 200;

        //true if both providers are the same
        boolean isFromSameProvider = isSameProvider(newLocation.getProvider(),
                oldLocation.getProvider());

        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            // A more accurate fix wins even if it is older. diffMeters is truncated toward zero,
            // so differences under 1 m count as equal.
            return true;
        }

        // A newer fix wins when its accuracy is equal or better (within 1 m).
        if (isMoreRecent && !isLessAccurate) {
            return true;
        }

        // A newer but worse fix still wins if it comes from the same provider and is worse by at
        // most 200 m. Example: new 250 m against old 100 m gives diff 150, so it is accepted.
        if (isMoreRecent && !isWayLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Exact comparison of latitude and longitude doubles. Two nulls are not different, and one
     * null is. Two nulls are also not "same" in isSameLocation, so the two methods are not exact
     * inverses.
     */
    public static boolean isDifferentLocation(Location location1, Location location2) {
        if (location1 == null && location2 == null) return false;
        if (location1 == null || location2 == null) return true;
        return !(location1.getLatitude() == location2.getLatitude() &&
                location1.getLongitude() == location2.getLongitude());
    }

    /**
     * "useOld" skips the age check. Otherwise the fix must be younger than MAX_AGE (600000 ms).
     */
    private boolean isRecent(Location location) {
        if (location == null) return false;
        boolean allowOld = preferences.getBoolean("useOld", false);
        if (allowOld) return true;
        long age = System.currentTimeMillis() - location.getTime();
        return age < MAX_AGE; //less than ten minutes old to be recent
    }

    public static boolean isSameLocation(Location location1, Location location2) {
        if (location1 == null || location2 == null) return false;
        return location1.getLatitude() == location2.getLatitude() &&
                location1.getLongitude() == location2.getLongitude();
    }

    /**
     * Strict less-than on the great-circle distance. Null on either side gives false.
     */
    public static boolean isWithinDistance(Location location1, Location location2, double thresholdKM) {
        if (location1 == null || location2 == null) return false;
        double distance = GeoMath.greatCircleDistanceKm(location1.getLatitude(), location1.getLongitude(), location2.getLatitude(), location2.getLongitude());
        Log.d(TAG, "Distance is " + distance);
        return distance < thresholdKM;
    }

    /**
     * True if both provider names are equal. Two nulls count as the same provider.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Results arriving after stopLocating are dropped. A null from the fused provider is replaced
     * by the legacy last known fix. Returns true only when onLocationFound was called.
     */
    private boolean handleLocation(Location location) {
        if (!listening) return false; // stopped already, ignore

        // Check if fuse has failed us
        if (location == null) {
            // try again with legacy if fused dies
            if (provider instanceof FuseGeoLocator) {
                // try with old API
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                location = LegacyGeoLocator.getBestLastKnown(lm);
                Log.d(TAG, "null cached location, trying legacy");
            }
        }
        boolean found = false;
        if (isAccurate(location) && isRecent(location)) {
            onLocationFound(location);
            found = true;
        } else {
            // A stale fix can update cachedLocation and an inaccurate one fallbackLocation, and
            // one fix can update both. A null fix updates neither. The partial callback is posted
            // whenever any cached fix exists, including one kept from an earlier call.
            if (!isRecent(location))
                if (isBetterLocation(location, cachedLocation))
                    cachedLocation = location;
            if (!isAccurate(location))
                if (isBetterLocation(location, fallbackLocation))
                    fallbackLocation = location;
            if (cachedLocation != null && handler != null && partialLocationCallback != null) {
                handler.post(partialLocationCallback);
            }
        }
        return found;
    }

    /**
     * Check if location permission was given. If it was not, it is requested once
     * when the context is an Activity.
     *
     * @return true if permission was granted
     */
    private boolean checkLocationPermission() {
        // Permission is requested at most once, and only from an Activity, until a check succeeds.
        // Request code is 42.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (context instanceof Activity) {
                // Ask permission again
                if (permissionRequested.compareAndSet(false, true)) {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 42);
                }
            }
            Log.d(TAG, "Location permission request failed");
            return false;
        }
        // Resetting after a grant lets a later revocation trigger a fresh request.
        permissionRequested.set(false);
        return true;
    }

    /**
     * Above 2000 ft the value is shown in the distance unit with one decimal, otherwise in the
     * elevation unit rounded. Example: 1000 m is 3281 ft, so it uses the distance unit.
     */
    public static String getAccuracyText(Location location) {
        Units units = Units.getInstance();
        double accuracy;
        accuracy = UnitConversions.metersToFeet(location.getAccuracy());
        if (accuracy > 2000)
            return GeoMath.roundTo(UnitConversions.toDistanceUnit(accuracy, units), 1) + " " + units.getDistanceUnit();
        return Math.round(UnitConversions.toAltitudeUnit(accuracy, units)) + " " + units.getElevationUnit();
    }

    /**
     * The preference is stored as a string. When preferences are null, the key is missing or the
     * value is not an integer, the result is 26400 ft (5 miles).
     */
    private int getAccuracyPreference() {
        // in feet
        String defaultAccuracy = "26400";

        if (preferences == null)
            return Integer.parseInt(defaultAccuracy);

        String accText = preferences.getString("accuracy", defaultAccuracy);
        try {
            return Integer.parseInt(accText);
        } catch (NumberFormatException e) { // in case the string does not contain an integer
            return Integer.parseInt(defaultAccuracy);
        }
    }

    /**
     * Providers starting with "Saved" show as "Saved". Others get a capitalized first letter, so
     * "gps" becomes "Gps". Coordinates are printed as floats.
     */
    public static String describeLocation(Location l) {
        if (l == null) {
            return "NA";
        }
        //Provider
        String provider = l.getProvider().startsWith("Saved") ? "Saved" : l.getProvider().substring(0, 1).toUpperCase() + l.getProvider().substring(1);
        provider = "Provider:\t" + provider;

        String latLon = "\nLat:\t" + (float) l.getLatitude() + "\n" +
                "Lon:\t" + (float) l.getLongitude();

        latLon = provider + latLon;

        if (l.hasAccuracy()) {
            latLon += "\nAccuracy:\t" + getAccuracyText(l);
        }

        if (l.hasAltitude()) {
            Units units = Units.getInstance();
            latLon = latLon + "\nDevice Elev:\t" + Math.round(UnitConversions.toAltitudeUnit(l.getAltitude(), units)) + " " + units.getElevationUnit();

        }
        return latLon;
    }

    public static Location createUnknownLocation(double latitude, double longitude) {
        return createLocation(latitude, longitude, "NA");
    }

    /**
     * Stamped with the current time, so isRecent accepts it. No accuracy is set, so isAccurate
     * rejects it unless the provider is GPS or the preference is -1.
     */
    public static Location createLocation(double latitude, double longitude, String provider) {
        Location location = new Location(provider);
        location.setTime(System.currentTimeMillis());
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public static String getTimeAgo(Location location, Context context) {
        long age = System.currentTimeMillis() - location.getTime();
        // Ages over 86,400,000 ms (one day) get fixed text instead of a time.
        if (age > 1000 * 60 * 60 * 24)
            return "more than a day ago";
        return DateParser.formatTime(location.getTime(), context);
    }

    /**
     * True if any provider returned by getAllProviders is disabled, not only GPS. False when the
     * location service is unavailable.
     */
    public boolean hasDisabledProvider() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = null;
        if (lm != null) {
            providers = lm.getAllProviders();
        }

        // check whether any provider is disabled
        if (providers != null) {
            for (String provider : providers) {
                if (!lm.isProviderEnabled(provider))
                    return true;
            }
        }
        return false;
    }

    public boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null
                && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Call this method if an update of location services is needed
     */
    public void refreshLocation() {
        // The timeout is re-armed before the permission check, so it still fires when permission
        // is missing.
        if (!listening) {
            return; // not listening
        }

        if (preferences == null)
            return;

        if (handler != null && timeoutCallback != null) {
            handler.removeCallbacks(timeoutCallback);
            handler.postDelayed(timeoutCallback, timeoutMillis);
        }

        if (!checkLocationPermission()) return;

        provider.refresh();
    }

    /**
     * Uses the fused provider when the status equals SUCCESS. providerInitializer is passed as its
     * failure callback, so a failed connection replaces it with the legacy provider. "gpsDisabled"
     * is inverted into highAccuracy.
     */
    public void initialize(Context context, Handler handler) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.handler = handler;
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (status == com.google.android.gms.common.ConnectionResult.SUCCESS) {
            provider = new FuseGeoLocator(providerPoller, providerInitializer, !preferences.getBoolean("gpsDisabled", false));
        } else {
            // Builds the legacy provider directly. This needs context and preferences, which are
            // assigned above.
            providerInitializer.run();
        }
    }

    void clearLocations() {
        bestLocation = null;
        cachedLocation = null;
        fallbackLocation = null;
    }

    /**
     * Stops locating, removes all callbacks and resets all fields
     */
    public void release() {
        // Stops first, while handler is still set, so pending callbacks get removed.
        stopLocating();
        handler = null;
        locationFoundCallback = null;
        partialLocationCallback = null;
        timeoutCallback = null;
        preferences = null;
        context = null;
    }

    public void startLocating() {
        // listening is set before the permission check, so a later refreshLocation can proceed
        // once permission is granted. The timeout is armed either way.
        listening = true;
        if (handler != null && timeoutCallback != null) {
            handler.removeCallbacks(timeoutCallback);
            handler.postDelayed(timeoutCallback, timeoutMillis);
        }
        // start the providers
        throttle.start();
        if (!checkLocationPermission()) return;
        provider.start(context);
    }

    // Stop receiving location updates
    public void stopLocating() {
        provider.stop();
        if (handler != null) {
            handler.removeCallbacks(locationFoundCallback);
            handler.removeCallbacks(timeoutCallback);
            handler.removeCallbacks(partialLocationCallback);
        }
        // After this, provider results are ignored by handleLocation.
        listening = false;
    }

    public int getDisabledProviderCount() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = null;
        if (lm != null) {
            providers = lm.getAllProviders();
        }
        int count = 0;
        // count the disabled providers
        if (providers != null) {
            for (String provider : providers) {
                if (!lm.isProviderEnabled(provider))
                    count++;
            }
        }
        return count;
    }

    public void onLocationFound(Location location) {
        if (location == null) return;
        Log.d(TAG, "Found good location from provider: " + location.getProvider());
        Log.d(TAG, "With coords: " + location.getLatitude() + ", " + location.getLongitude());
        // Skips the accuracy and age checks when called directly.
        bestLocation = location;
        if (locationFoundCallback != null && handler != null) {
            handler.post(locationFoundCallback);
        } else {
            Log.d(TAG, "handler or locationFound = NULL");
        }
    }

    /* Set while a permission request is pending */
    private AtomicBoolean permissionRequested = new AtomicBoolean(false);

    /**
     * Runnable used as a callback for provider to tell we have a location
     */
    private final Runnable providerPoller = new Runnable() {
        @Override
        public void run() {
            // Reads the provider's latest result. The same runnable serves every update.
            handleLocation(provider.getLocation());
        }
    };
    private final Runnable providerInitializer = new Runnable() {
        @Override
        public void run() {
            // Preferences are null after release, so nothing is built then.
            if (!hasContext()) return; // not initialized
            // The legacy provider's second argument is true only when the accuracy preference is
            // exactly "100".
            provider = new LegacyGeoLocator(providerPoller, preferences.getString("accuracy", "").equals("100"), !preferences.getBoolean("gpsDisabled", false));
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor. Only the locations, the listening
        // flag and the timeout are written. A restored instance has no context, handler, provider
        // or callbacks until initialize and the setters run.
        dest.writeParcelable(bestLocation, flags);
        dest.writeParcelable(cachedLocation, flags);
        dest.writeParcelable(fallbackLocation, flags);
        dest.writeString(Boolean.toString(listening));
        dest.writeInt(timeoutMillis);
    }

    public GeoLocator() {
    }

    private GeoLocator(Parcel in) {
        bestLocation = in.readParcelable(getClass().getClassLoader());
        cachedLocation = in.readParcelable(getClass().getClassLoader());
        fallbackLocation = in.readParcelable(getClass().getClassLoader());
        // May restore true even though no provider is running.
        listening = Boolean.parseBoolean(in.readString());
        timeoutMillis = in.readInt();
    }

    public static final Creator<GeoLocator> CREATOR = new Creator<GeoLocator>() {
        @Override
        public GeoLocator createFromParcel(Parcel source) {
            return new GeoLocator(source);
        }

        @Override
        public GeoLocator[] newArray(int size) {
            return new GeoLocator[size];
        }
    };

    public boolean hasCachedLocation() {
        return cachedLocation != null;
    }

    // true between initialize and release
    public boolean hasContext() {
        return context != null;
    }

    boolean isListening() {
        return listening;
    }

    void setListening(boolean listening) {
        this.listening = listening;
    }

    public void setLocationFoundCallback(Runnable callback) {
        locationFoundCallback = callback;
    }

    public void setTimeoutCallback(Runnable callback) {
        this.timeoutCallback = callback;
    }

    public void setPartialLocationCallback(Runnable callback) {
        this.partialLocationCallback = callback;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        // Seconds to milliseconds, e.g. 3 becomes 3000.
        this.timeoutMillis = timeoutSeconds * 1000;
    }

    public Location getFallbackLocation() {
        return fallbackLocation;
    }

    public Location getBestLocation() {
        return bestLocation;
    }

    public Location getCachedLocation() {
        return cachedLocation;
    }

    public boolean hasFallbackLocation() {
        return fallbackLocation != null;
    }
}
