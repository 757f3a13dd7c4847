/*
 * Loads a forecast for one app widget and writes it into that widget's RemoteViews. The location
 * comes from one of three places: coordinates saved for the widget, the app's default location, or
 * the device location found through GeoLocator. Control passes through chained Runnables.
 * startUpdate picks the source, the locator callbacks fall back from a fresh fix to cached and
 * fallback locations, onForecastDownloaded fills in the text, and onIconReady sets the image
 * before finishAndNotify ends the update. Per-widget state is kept in the "appWidget" preferences
 * under keys prefixed with the widget id, which lets showSavedForecast redraw the last values
 * without a download. Widgets accepted by AppBootstrap.handlesWidget are drawn through
 * AppBootstrap and synced via WearUpdateService instead of AppWidgetManager.
 */
package app.bootstrap;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WearUpdateService;
import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.model.Day;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Hazard;
import com.solriria.weatherhere.model.Icon;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.model.Units;
import com.solriria.weatherhere.util.FileContainer;
import com.solriria.weatherhere.widget.WeatherAppWidgetProviderMedium;
import com.solriria.weatherhere.widget.WeatherAppWidgetProviderSmall;
import com.solriria.weatherhere.widget.WeatherAppWidgetProviderWide;

import api.ForecastFragmentLoader;
import app.util.DateParser;
import app.util.GeoMath;
import app.util.UnitConversions;

/**
 * Loads a forecast for an app widget, either at the device location or at a saved location,
 * and shows it in the widget's views. Also drives the updates of Wear widgets.
 */
public class WidgetLoader {

    /**
     * Run at the end of onUpdateFailed, while onDone ends the success path and every bail-out
     * through finishAndNotify; a caller that must learn of every outcome has to supply both.
     */
    private Runnable onFinished;
    private Runnable onDone;
    private Context context;
    private RemoteViews views;
    private int widgetId;
    private Class<?> widgetClass;
    /**
     * The three pending intents are only handed to AppBootstrap when drawing Wear widget views.
     */
    private PendingIntent refreshIntent;
    private PendingIntent settingsIntent;
    private PendingIntent forecastIntent;

    /**
     * Preference file "appWidget", read and written with keys of the form "<widgetId>.<name>", so
     * several widgets can share it.
     */
    private SharedPreferences prefs;
    /**
     * Created in startUpdate or showSavedForecast; the callbacks check it for null because they
     * can run before or after either path.
     */
    private ForecastFragmentLoader forecastLoader;
    /**
     * Only set on the device-location path of startUpdate, so it stays null for saved and default
     * locations.
     */
    private GeoLocator locator;

    /**
     * Static and created lazily on the first update that meets the short-interval test; every
     * later loader in the process reuses the same instance.
     */
    private static FileContainer fileContainer;
    private AppWidgetManager widgetManager;

    /**
     * Public and also passed to loadForecast as the failure callback, so it runs for both location
     * and download failures.
     */
    public final Runnable onUpdateFailed = new Runnable() {
        @Override
        public void run() {
            Log.d("WidgetLoader", "Widget - failed");

            String locationName;

            // Only widgets that depend on the device location report a permission problem;
            // FOREGROUND_LOCATION_ACCESS counts as missing here, because only FULL_LOCATION_ACCESS
            // passes.
            if (usesDeviceLocation() && !getLocationPermission(context).equals("FULL_LOCATION_ACCESS")) {
                locationName = "Location Permission Needed";
            } else {
                locationName = "Update Error";
            }

            // If this is a Wear widget display status in widget
            if (AppBootstrap.handlesWidget(widgetId)) {
                // The Wear branch releases and cancels directly instead of calling finishUpdate,
                // so no WearUpdateService sync is started for a failure.
                AppBootstrap.showWearStatus(context, locationName, views, refreshIntent, settingsIntent, forecastIntent);
                if (locator != null) {
                    locator.release();
                }
                if (forecastLoader != null) {
                    forecastLoader.setCanceled(true);
                }
                onFinished.run();
                return;
            }

            // Show error icon if the widget was never updated
            if (!prefs.contains(widgetId + ".lastUpdate")) {
                // lastUpdate is only written after a successful download, so its absence means
                // this widget has never shown data; otherwise the previous image is left in place.
                views.setImageViewResource(R.id.widget_current_image, R.drawable.ic_dialog_alert_holo_light);
            }

            // customize location title if location permission missing
            if (locationName.equals("Location Permission Needed")) {
                // Narrower layouts get shorter text: Small shows "No Permission", Medium shows "No
                // location Permission", and any other class keeps "Location Permission Needed".
                if (widgetClass == WeatherAppWidgetProviderSmall.class) {
                    locationName = "No Permission";
                } else if (widgetClass == WeatherAppWidgetProviderMedium.class) {
                    locationName = "No location Permission";
                }
            }

            // Save the title shown
            prefs.edit().putString(widgetId + ".lastLocationName", locationName).apply();
            views.setTextViewText(R.id.widgetLocation, locationName);

            // Only onFinished follows; onDone is not run on this path.
            finishUpdate(); // ensure location manager stopped
            onFinished.run();
        }
    };



    /**
     * Locator callback for a fresh fix.
     */
    private final Runnable onLocationFound = new Runnable() {

        @Override
        public void run() {
            Log.d("WidgetLoader", "Widget - locationFound");

            // A null locator means no device-location lookup is active, so the update just ends.
            if (locator == null)
                finishAndNotify();
            else loadForecastAt(locator.getBestLocation());
        }

    };

    /**
     * First timeout of the locator. Tries the cached location, then the fallback location, then
     * one more GPS attempt, and only then fails.
     */
    private final Runnable onLocationNotFound = new Runnable() {
        @Override
        public void run() {
            Log.d("WidgetLoader", "Widget - locationNotFound");

            if (context == null) {
                finishAndNotify();
                return;
            }

            // This local prefs reads the app's default preferences for "gpsDisabled" and shadows
            // the "appWidget" field of the same name.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            if (locator.hasCachedLocation()) {
                loadForecastAt(locator.getCachedLocation());
            } else if (locator.hasFallbackLocation()) {
                loadForecastAt(locator.getFallbackLocation());
            } else if (locator.isGpsEnabled() && !prefs.getBoolean("gpsDisabled", false)) {
                // Swapping the timeout callback sends the second timeout to
                // onLocationNotFoundGiveUp instead of back here, so GPS is retried at most once,
                // for 30 seconds.
                locator.setTimeoutSeconds(30);
                locator.setTimeoutCallback(onLocationNotFoundGiveUp);
                locator.refreshLocation();
            } else {
                onUpdateFailed.run();
            }
        }
    };

    /**
     * Second timeout: same cached and fallback order as onLocationNotFound, but with no further
     * GPS attempt.
     */
    private final Runnable onLocationNotFoundGiveUp = new Runnable() {
        @Override
        public void run() {
            Log.d("WidgetLoader", "Widget - locationNotFoundGiveUp");

            if (locator == null) {
                finishAndNotify();
            } else if (locator.hasCachedLocation()) {
                loadForecastAt(locator.getCachedLocation());
            } else if (locator.hasFallbackLocation()) {
                loadForecastAt(locator.getFallbackLocation());
            } else onUpdateFailed.run();
        }
    };

    private final Runnable onForecastDownloaded = new Runnable() {
        @Override
        public void run() {
            Log.d("WidgetLoader", "Widget - forecastDownloaded");

            // Also reached when the download produced no forecast; the update ends without
            // touching the title.
            if (forecastLoader == null || forecastLoader.getForecast() == null) {
                finishAndNotify();
                return;
            }

            Forecast forecast = forecastLoader.getForecast();

            //update title for device locations
            if (forecastLoader.getLocation() != null
                    && (forecastLoader.getLocation().getProvider().equals("gps")
                    || forecastLoader.getLocation().getProvider().equals("network")
                    || forecastLoader.getLocation().getProvider().equals("fused"))){
                showLocationName(forecast.getLocation(), true);
            }

            //show temperature and wind details
            showTemperatures(forecast);
            // Small widgets have no wind, humidity, dew point or visibility views.
            if (widgetClass != WeatherAppWidgetProviderSmall.class) {
                showWindDetails(forecast);
            }

            //update time
            prefs.edit().putLong(widgetId + ".lastUpdate", System.currentTimeMillis()).commit();
            showUpdateTime(System.currentTimeMillis());

            //download icon image
            if (forecast.hasObservations() && forecast.getObservations().getIcon().hasSource()) {
                forecast.getObservations().getIcon().loadAsync(onIconReady, context);
            } else {
                Icon.initResources(context);
                onIconReady.run();
            }
        }
    };

    /**
     * Last step of a successful update and also of showSavedForecast. It stores the icon source
     * and hazard flag for later redraws, sets the image, then calls finishAndNotify.
     */
    private final Runnable onIconReady = new Runnable() {
        @Override
        public void run() {

            // Any missing piece ends the update without changing the image.
            if (context == null || views == null || forecastLoader == null || forecastLoader.getForecast() == null) {
                finishAndNotify();
                return;
            }

            Icon icon;
            if (forecastLoader.getForecast().hasObservations()) {
                icon = forecastLoader.getForecast().getObservations().getIcon();
            } else {
                icon = new Icon();
            }

            boolean hasHazard = forecastLoader.getForecast().hasHazards();

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                // A null source is stored as is, so loadForecastFromPrefs later gets an Icon with
                // a null source.
                String value = (icon == null) ? null : icon.getSource();
                editor.putString(widgetId + ".lastIconURL", value);
                editor.putBoolean(widgetId + ".lastIconHasHazards", hasHazard);
                editor.commit();
            }

            // Falls back to the N/A drawable when there is no bitmap or only a placeholder.
            if (icon == null || icon.getBitmap() == null || icon.isPlaceholder()) {
                views.setImageViewResource(R.id.widget_current_image, R.drawable.ic_na);
            } else {

                Bitmap bitmap = icon.getBitmap();

                //shrink bitmap on wide widget
                if (widgetClass == WeatherAppWidgetProviderWide.class) {
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                    // The pixel product is int arithmetic, so the division by 4 truncates before
                    // widening to double; the limit is a quarter of the screen area.
                    double maxArea = (metrics.widthPixels * metrics.heightPixels) / 4;
                    float scale = metrics.density * 3;

                    // Each pass divides scale by 1.5, which cuts the area by 2.25. Example: a
                    // 1080x2400 screen at density 3 gives maxArea 648000 and a starting scale of
                    // 9. A 100x100 bitmap gives 900*900 = 810000, which is too large, so scale
                    // becomes 6 and 600*600 = 360000 fits. A 50x50 bitmap keeps scale 9.
                    while (bitmap.getWidth() * scale * bitmap.getHeight() * scale >= maxArea) {
                        scale /= 1.5;
                    }

                    bitmap = icon.getScaledBitmap(scale);
                }

                // The badge is applied to the final, possibly scaled, bitmap.
                if (hasHazard) {
                    bitmap = Icon.withWarningBadge(bitmap);
                }
                //apply changes to widget images
                views.setImageViewBitmap(R.id.widget_current_image, bitmap);
                // ImageView.setAlpha takes 0 to 255, so 200 draws the icon slightly translucent.
                views.setInt(R.id.widget_current_image, "setAlpha", 200);
            }

            finishAndNotify();
        }
    };

    /**
     * Only stores its arguments and opens the "appWidget" preferences in private mode (0); nothing
     * loads until startUpdate or showSavedForecast is called.
     */
    public WidgetLoader(Context context, Class<?> widgetClass, RemoteViews views, int widgetId, Runnable onDone,
            Runnable onFinished, PendingIntent refreshIntent, PendingIntent settingsIntent, PendingIntent forecastIntent) {
        this.context = context;
        this.widgetClass = widgetClass;
        this.views = views;
        this.widgetId = widgetId;
        this.onDone = onDone;
        this.onFinished = onFinished;
        this.refreshIntent = refreshIntent;
        this.settingsIntent = settingsIntent;
        this.forecastIntent = forecastIntent;
        prefs = context.getSharedPreferences("appWidget", 0);
        widgetManager = AppWidgetManager.getInstance(context);
    }

    /**
     * Chooses the location source for the widget and starts either a download or a location
     * lookup; force skips the short-interval branch below.
     */
    public void startUpdate(boolean force) {
        //check location type
        String locationType = prefs.getString(widgetId + ".locationType", null);

        Log.d("WidgetLoader", "location type " + locationType);

        // No stored location type means the widget is not configured yet, so only onDone runs and
        // the views are not touched.
        if (locationType == null) {
            onDone.run();
            return;
        } else if (AppBootstrap.handlesWidget(widgetId)) {
            AppBootstrap.showWearStatus(context, "Loading...", views, refreshIntent, settingsIntent, forecastIntent);
        }

        forecastLoader = new ForecastFragmentLoader();

        //for short update intervals, use the cache in fileContainer
        if (!force && prefs.getInt(widgetId + ".interval", 0) < (60 * 60 * 1000)) {
            forecastLoader.setForceRefresh(true);
            if (fileContainer == null) {
                fileContainer = new FileContainer(new Handler()); //persist file between instances to actually use cache
            }
            forecastLoader.setFileContainer(fileContainer);
        }

        //use no-op callbacks
        forecastLoader.setForecastCallback(ForecastFragmentLoader.NO_OP);
        forecastLoader.setXmlCallback(ForecastFragmentLoader.NO_OP);
        forecastLoader.setAlertCallback(ForecastFragmentLoader.NO_OP);
        forecastLoader.setHazardsCallback(ForecastFragmentLoader.NO_OP);
        forecastLoader.setHwoEnabled(false);

        // "useAppLocation" uses the app's default location only when useDefaultLocation is set;
        // otherwise it, like "geoLocate" or any other type, falls through to the device-location
        // path below.
        if (locationType.equals("useAppLocation")) {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (appPrefs != null && appPrefs.getBoolean("useDefaultLocation", false)) {
                String latitude = appPrefs.getString("defaultLat", null);
                String longitude = appPrefs.getString("defaultLon", null);
                String name = appPrefs.getString("defaultName", null);

                loadSavedLocation(latitude, longitude, name);
                return; //intentionally skip over GPS location check here (saved preference)
            }

        } else if (locationType.equals("saved")) {
            String latitude = prefs.getString(widgetId + ".lat", null);
            String longitude = prefs.getString(widgetId + ".lon", null);
            String name = prefs.getString(widgetId + ".name", null);

            loadSavedLocation(latitude, longitude, name);
            return;
        }

        // Checked before a locator is created, so a widget without background location access
        // fails at once instead of waiting for a timeout.
        if (!getLocationPermission(context).equals("FULL_LOCATION_ACCESS")) {
            onUpdateFailed.run();
            return;
        }
        //start geolocation process
        locator = new GeoLocator();
        locator.setLocationFoundCallback(onLocationFound);
        locator.setTimeoutCallback(onLocationNotFound);

        locator.initialize(context, new Handler());
        locator.startLocating();
    }

    /**
     * Redraws the widget from the values stored by earlier updates without any network access;
     * Wear widgets are skipped.
     */
    public void showSavedForecast() {
        if (AppBootstrap.handlesWidget(widgetId)) {
            return;
        }

        //build forecast from saved values
        Forecast forecast = loadForecastFromPrefs(prefs, widgetId);
        // A single Day makes getDays()[0] valid in showTemperatures and showWindDetails.
        Day day = new Day();
        Day[] days = {day};
        forecast.setDays(days);

        //populate forecastLoader
        if (forecastLoader == null) {
            //in case forecastLoader is null when we land here
            forecastLoader = new ForecastFragmentLoader();
        }

        forecastLoader.setForecast(forecast);

        // The "--" defaults match the "--" test in showTemperatures, so values never stored show
        // as "--". showTemperatures then writes these values back to the same keys.
        day.setHighTemp(prefs.getString(widgetId + ".lastHighTemp", "--"));
        day.setLowTemp(prefs.getString(widgetId + ".lastLowTemp", "--"));

        // Always shortened here through afterOfPhrase, unlike showLocationName, which shortens
        // only when useShortName is set.
        String title = prefs.getString(widgetId + ".lastLocationName", "loading...");
        views.setTextViewText(R.id.widgetLocation, UnitConversions.afterOfPhrase(title));

        showTemperatures(forecast);

        if (widgetClass != WeatherAppWidgetProviderSmall.class) {
            // Without a stored timestamp the update-time view keeps whatever it showed before.
            if (prefs.contains(widgetId + ".lastUpdate")) {
                showUpdateTime(prefs.getLong(widgetId + ".lastUpdate", System.currentTimeMillis()));
            }
            showWindDetails(forecast);

        }

        Icon.initResources(context);
        Icon icon = forecast.getObservations().getIcon();

        if (icon.hasSource()) {
            // Builds the bitmap from the stored source without a download; onIconReady then writes
            // the same source and hazard flag back to prefs.
            icon.setBitmap(Icon.buildSimpleIcon(icon.getSource(), context));
        }

        //update image immediately without waiting for download
        onIconReady.run();
    }

    /**
     * Shows the saved title and starts a download for explicit coordinates given as strings.
     */
    private void loadSavedLocation(String latitude, String longitude, String name) {
        //set location title

        Log.d("WidgetLoader", "Widget - using saved location");

        // When either coordinate is missing, nothing is loaded and the update fails. A coordinate
        // that is not a number makes parseDouble throw NumberFormatException.
        if (latitude != null && longitude != null) {
            showLocationName(name, true);

            // Pushes the title to normal widgets before the download, so it is visible while the
            // data loads.
            if (!AppBootstrap.handlesWidget(widgetId)) {
                widgetManager.updateAppWidget(widgetId, views);
            }

            double lat = Double.parseDouble(latitude);
            double lon = Double.parseDouble(longitude);
            String savedName = "Saved" + name;

            Location location = GeoLocator.createLocation(lat, lon, savedName);
            // A new Units object is passed on each load; the widget's unit preferences are applied
            // later when drawing.
            forecastLoader.loadForecast(location, onForecastDownloaded, onUpdateFailed, context, new Units());
        } else {
            onUpdateFailed.run();
        }
    }

    /**
     * Shared by every locator callback that found a usable location. The locator is stopped first,
     * even when location is null.
     */
    private void loadForecastAt(Location location) {
        if (locator != null) {
            locator.stopLocating();
        }

        if (location == null) {
            finishAndNotify();
            return;
        }

        // The coordinate title is shown unshortened, because shorten is false; after the download
        // it is replaced only for gps, network or fused fixes.
        String locationName = "Lat " + GeoMath.roundTo(location.getLatitude(), 3) + " Lon " + GeoMath.roundTo(location.getLongitude(), 3);
        showLocationName(locationName, false);

        if (!AppBootstrap.handlesWidget(widgetId)) {
            widgetManager.updateAppWidget(widgetId, views);
        }

        forecastLoader.loadForecast(location, onForecastDownloaded, onUpdateFailed, context, new Units());
    }

    /**
     * Common end of every update except the Wear failure branch. It releases the locator, cancels
     * the loader, and either syncs Wear views or restores the refresh control and hides the
     * progress view on a normal widget.
     */
    private void finishUpdate() {
        if (locator != null) {
            locator.release();
        }

        if (forecastLoader != null) {
            forecastLoader.setCanceled(true);
        }

        if (views != null) {

            if (AppBootstrap.handlesWidget(widgetId)) {
                AppBootstrap.setupWearViews(context, views, forecastLoader, refreshIntent, settingsIntent, forecastIntent);
                Intent intent = new Intent(context, WearUpdateService.class);
                intent.setAction("com.solriria.weatherhere.SYNC_NOTE_WEARABLE");
                // The forecast and location are taken from the loader as they stand at this point,
                // including after a download that produced nothing.
                intent.putExtra("forecast", forecastLoader.getForecast());
                intent.putExtra("location", forecastLoader.getLocation());

                // From Android O, background execution limits can make startService throw, so the
                // call is guarded there; the exception is only logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        context.startService(intent);
                    } catch (Exception e) {
                        Log.d("WidgetLoader", "stopUpdate: exception caught");
                        e.printStackTrace();
                    }
                } else {
                    context.startService(intent);
                }
            } else {
                views.setViewVisibility(R.id.widgetUpdate, View.VISIBLE);
                views.setViewVisibility(R.id.widgetUpdating, View.GONE);
                widgetManager.updateAppWidget(widgetId, views);
            }
        }
    }

    /**
     * Used by the success path and all early exits; it differs from onUpdateFailed in running
     * onDone rather than onFinished.
     */
    private void finishAndNotify() {
        finishUpdate();
        onDone.run();
    }

    /**
     * True for "geoLocate", and for "useAppLocation" when the app's useDefaultLocation flag is
     * false. Any other type, including "saved" and a missing type (read as ""), gives false.
     */
    private boolean usesDeviceLocation() {
        String locationType = prefs.getString(widgetId + ".locationType", "");
        boolean usesDeviceLocation = false;

        if (locationType.equals("geoLocate")) {
            usesDeviceLocation = true;
        } else if (locationType.equals("useAppLocation")) {
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            if (appPrefs != null && !appPrefs.getBoolean("useDefaultLocation", false)) {
                usesDeviceLocation = true;
            }
        }

        return usesDeviceLocation;
    }

    /**
     * Returns one of three strings. NO_LOCATION_ACCESS means fine location is denied.
     * FULL_LOCATION_ACCESS means fine location is granted and, on Android 10 and later, background
     * location is too. FOREGROUND_LOCATION_ACCESS means fine location is granted but background
     * location is not.
     */
    public static String getLocationPermission(Context context) {
        // Android 9 and below: fine location access also allows background access
        // Android 10+: background access is an additional permission

        boolean fineLocationPerm = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        if (!fineLocationPerm) {
            Log.d("WidgetLoader", "getLocationPermission: NO_LOCATION_ACCESS");

            return "NO_LOCATION_ACCESS";
        } else {
            boolean backgroundLocationPerm = true; //in 9 and below granting Location perm allows "background" access

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { //Android 10+
                backgroundLocationPerm = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
            }

            if (backgroundLocationPerm) {
                Log.d("WidgetLoader", "getLocationPermission: FULL_LOCATION_ACCESS");

                return "FULL_LOCATION_ACCESS";
            } else {  //background access not granted on android 10+
                Log.d("WidgetLoader", "getLocationPermission: FOREGROUND_LOCATION_ACCESS");

                return "FOREGROUND_LOCATION_ACCESS";
            }
        }
    }

    /**
     * Called from both the download path and showSavedForecast with the time to display.
     */
    private void showUpdateTime(long time) {
        // update the update time ( skip small widgets )
        if (context != null && views != null &&
                widgetClass != WeatherAppWidgetProviderSmall.class) {
            String info = DateParser.formatUpdateTime(time, context);
            views.setTextViewText(R.id.widgetUpdateTime, info);
        }
    }

    /**
     * Stores and shows a title. With a null context or null views it ends the update through
     * finishAndNotify instead.
     */
    private void showLocationName(String newTitle, boolean shorten) {

        if (context == null || views == null) {
            finishAndNotify();
            return;
        }

        if (prefs != null) {
            // The full title is stored before any shortening, so a later redraw by
            // showSavedForecast shortens it again itself.
            prefs.edit().putString(widgetId + ".lastLocationName", newTitle).commit();
        }

        // shorten lets callers opt out; coordinate titles pass false, so the widget's useShortName
        // setting only affects place names.
        if (shorten && prefs.getBoolean(widgetId + ".useShortName", false)) { //short name wanted
            String shortTitle = UnitConversions.afterOfPhrase(newTitle);
            views.setTextViewText(R.id.widgetLocation, shortTitle);
        } else {
            views.setTextViewText(R.id.widgetLocation, newTitle);
        }
    }

    /**
     * Stores the current, high and low temperatures for later redraws, then writes them into the
     * temperature views.
     */
    private void showTemperatures(Forecast forecast) {
        Units units = forecast.getUnits();
        Observations obs;

        if (forecast.hasObservations()) {
            obs = forecast.getObservations();
        } else {
            obs = new Observations();
        }

        // store infos for given units & prepare widget min/max display
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            String units_key = widgetId + ".units";

            // store "last" units used by widget
            String lastUnits = prefs.getString(units_key, "Fahrenheit");
            // lastUnits records the widget's "units" preference (default Fahrenheit), and
            // loadForecastFromPrefs restores it from this key.
            editor.putString(widgetId + ".lastUnits", lastUnits);

            // store last values show on widget
            String lastTemp = Double.toString(obs.getTemperatureIn(units));
            editor.putString(widgetId + ".lastTemp", lastTemp);

            Day today;
            if (forecast.getDays() != null && forecast.getDays()[0] != null) {
                today = forecast.getDays()[0];
                editor.putString(widgetId + ".lastHighTemp", today.getHighTemp(units));
                editor.putString(widgetId + ".lastLowTemp", today.getLowTemp(units));
            }

            editor.commit();
        }

        Day today;
        // The widget's unit preference is applied only when prefs exist and the first day is
        // present; otherwise units keep their incoming setting.
        if (prefs != null && forecast.getDays() != null && forecast.getDays()[0] != null) {
            units.setTemperatureUnit(prefs.getString(widgetId + ".units", "Fahrenheit"));
        }

        String degreeSuffix = forecast.getUnits().getDegreeSymbol();

        // show the current temp if it is known
        CharSequence currentTemp;
        String currentTempSign = "--";
        // Without a known temperature the view shows "--"; otherwise the converted value is
        // followed by the symbol from getDegreeSymbol.
        if (obs.hasTemperature()) {
            currentTempSign = obs.getTemperatureIn(units) + degreeSuffix;
        }
        currentTemp = currentTempSign;

        views.setCharSequence(R.id.widgetCurrentTemp, "setText", currentTemp);

        if (widgetClass != WeatherAppWidgetProviderSmall.class && forecast.getDays() != null && forecast.getDays()[0] != null) {
            today = forecast.getDays()[0];

            // show the temp with its sign if it is known
            String highTempSign = "--";
            String highTemp = today.getHighTemp(units);
            // Any value containing "--", such as the default from showSavedForecast, is shown as a
            // bare "--" without the degree symbol.
            if (!highTemp.contains("--")) {
                highTempSign = highTemp + degreeSuffix;
            }
            views.setCharSequence(R.id.widgetHighTemp, "setText",
                    highTempSign);

            String lowTempSign = "--";
            String lowTemp = today.getLowTemp(units);
            if (!lowTemp.contains("--")) {
                lowTempSign = lowTemp + degreeSuffix;
            }
            views.setCharSequence(R.id.widgetLowTemp, "setText",
                    lowTempSign);
        }
    }

    /**
     * Rebuilds a Forecast from the "last" keys written by showTemperatures, showWindDetails and
     * onIconReady. Units default to Fahrenheit, US and mph when missing.
     */
    public static Forecast loadForecastFromPrefs(SharedPreferences prefs, int widgetId) {

        Log.d("WidgetLoader", "loading from settings");

        Forecast forecast = new Forecast();
        Station station = new Station();
        forecast.setStation(station);

        Units units = new Units();
        units.setTemperatureUnit(prefs.getString(widgetId + ".lastUnits", "Fahrenheit"));
        units.setUnitSystem(prefs.getString(widgetId + ".lastLengthUnits", "US"));
        units.setSpeedUnit(prefs.getString(widgetId + ".lastSpeedUnits", "mph"));
        forecast.setUnits(units);

        Observations observations = new Observations();

        Icon icon = new Icon();
        icon.setSource(prefs.getString(widgetId + ".lastIconURL", null));
        observations.setIcon(icon);

        // A missing key yields the string "NaN", so values never stored come back as NaN rather
        // than 0.
        observations.setTemperature(GeoMath.parseDoubleOrNaN(prefs.getString(widgetId + ".lastTemp", "NaN")));
        observations.setWindSpeed(GeoMath.parseDoubleOrNaN(prefs.getString(widgetId + ".lastWindSpeed", "NaN")));
        observations.setWindDirection(GeoMath.parseDoubleOrNaN(prefs.getString(widgetId + ".lastWindDir", "NaN")));

        observations.setDewPoint(GeoMath.parseDoubleOrNaN(prefs.getString(widgetId + ".lastDewpoint", "NaN")));
        observations.setHumidity(GeoMath.parseDoubleOrNaN(prefs.getString(widgetId + ".lastHumidity", "NaN")));
        observations.setVisibility(GeoMath.parseDoubleOrNaN(prefs.getString(widgetId + ".lastVisibility", "NaN")));

        station.setObservations(observations);

        // The flag is turned back into one placeholder Hazard so that the rebuilt forecast carries
        // hazards, and onIconReady can read it through hasHazards.
        boolean hasHazard = prefs.getBoolean(widgetId + ".lastIconHasHazards", false);
        if (hasHazard) {
            Hazard[] hazards = {new Hazard()};
            hazards[0].setHeadline("placeholderHazard");
            hazards[0].setDetails("placeholderText");
            forecast.setHazards(hazards);
        }

        return forecast;
    }

    /**
     * Stores wind, humidity, dew point and visibility for later redraws, then fills the detail
     * views.
     */
    private void showWindDetails(Forecast forecast) {

        Observations observations;

        if (forecast.hasObservations()) {
            observations = forecast.getObservations();
        } else {
            observations = new Observations();
        }

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            String key = widgetId + ".lastWindSpeed";
            // Double.toString writes NaN as "NaN", which loadForecastFromPrefs reads back through
            // parseDoubleOrNaN.
            String value = Double.toString(observations.getWindSpeed());
            editor.putString(key, value);

            key = widgetId + ".lastWindDir";
            value = Double.toString(observations.getWindDirection());
            editor.putString(key, value);

            key = widgetId + ".lastHumidity";
            value = Double.toString(observations.getHumidity());
            editor.putString(key, value);

            key = widgetId + ".lastDewpoint";
            value = Double.toString(observations.getDewPoint());
            editor.putString(key, value);

            key = widgetId + ".lastVisibility";
            value = Double.toString(observations.getVisibility());
            editor.putString(key, value);

            // The current length and speed unit settings are stored as the "last" units, so a
            // redraw interprets the stored numbers in the same units.
            editor.putString(widgetId + ".lastLengthUnits",
                    prefs.getString(widgetId + ".lengthUnits", "US"));
            editor.putString(widgetId + ".lastSpeedUnits",
                    prefs.getString(widgetId + ".speedUnits", "mph"));

            editor.commit();
        }

        Units units = forecast.getUnits();

        if (prefs != null) {
            // Applied to the forecast's units after the values are stored, so conversions for
            // display use the widget's settings.
            units.setUnitSystem(prefs.getString(widgetId + ".lengthUnits", "US"));
            units.setSpeedUnit(prefs.getString(widgetId + ".speedUnits", "mph"));
        }

        String windSpeed = observations.getWindSpeedIn(units) + " " + units.getSpeedUnitName();

        // Wear widgets get the short wind direction before the speed. Normal widgets instead show
        // the direction text in the left label.
        if (AppBootstrap.handlesWidget(widgetId) && observations.hasValidWindDirection()) {
            windSpeed = observations.getWindDirectionShort() + " " + windSpeed;
        }

        String direction = "";

        if (!AppBootstrap.handlesWidget(widgetId)) {
            direction = "  " + observations.getWindDirectionText();
        }

        views.setTextViewText(R.id.windSpeed, windSpeed);
        views.setTextViewText(R.id.windSpeedLeft, "Wind: " + direction);

        // Each detail view shows "--" when its value is missing; dew point and visibility are
        // converted to the widget's units.
        views.setTextViewText(R.id.humidity, observations.hasHumidity() ? observations.getHumidity() + "%" : "--");
        views.setTextViewText(R.id.dewpoint, observations.hasDewPoint() ? observations.getDewPointIn(units) + units.getDegreeSymbol() : "--");
        views.setTextViewText(R.id.visibility, observations.hasVisibility() ? observations.getVisibilityIn(units) + " " + units.getDistanceUnit() : "--");
    }
}
