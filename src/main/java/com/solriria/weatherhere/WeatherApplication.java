/*
 * Application entry point that sets up process-wide state before any screen runs: build flags and
 * version code from resources and the package manager, preferences, logging, analytics, messaging
 * topics and Firebase Remote Config. applyRemoteConfig copies remote values into static fields of
 * several loader and helper classes, so those classes read settings without a context.
 * getRemoteConfig creates the config lazily and, when the "requiresFetch" preference is present,
 * fetches new values. onConfigFetched then activates them and runs applyRemoteConfig again so the
 * statics pick up the fetched values. onCreate must set prefs before applyRemoteConfig runs,
 * because both methods read it.
 */
package com.solriria.weatherhere;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;

import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solriria.weatherhere.alerts.AlertManager;
import com.solriria.weatherhere.alerts.SyncAlertsWorker;
import com.solriria.weatherhere.forecast.ForecastFragment;
import com.solriria.weatherhere.forecast.StationLoader;
import com.solriria.weatherhere.hourly.HourlyLoader;
import com.solriria.weatherhere.location.LocationSearcher;
import com.solriria.weatherhere.util.FileLog;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import analytics.Analytics;
import analytics.IOManager;
import api.ForecastFragmentLoader;
import app.bootstrap.AppBootstrap;
import app.cache.MapTileProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import app.nws.NwsUrls;
import app.nws.ObservationLoader;
import app.util.DateParser;

/**
 * Entry point class for the weather application
 */
public class WeatherApplication extends MultiDexApplication implements Configuration.Provider {

    /**
     * Filled in onCreate from the package info and stays 0 if that lookup throws. It is matched
     * against version tags in notification text.
     */
    public static int versionCode;
    /**
     * Installer name as reported by the package manager; it may be null.
     */
    public static String installerPackageName;
    /**
     * Read from boolean resources in onCreate, so the build's resources decide these flags.
     */
    public static boolean isPro;
    public static boolean isFree;
    public static boolean isBeta;
    public static boolean featureEnabled = true;

    private FirebaseRemoteConfig remoteConfig;
    private SharedPreferences prefs;

    /**
     * Check if the installing package was detected to be Amazon
     *
     * @return True if the installer package is Amazon
     */
    public static boolean isAmazonInstall() {
        // A null installer name gives false.
        return installerPackageName != null && installerPackageName.startsWith("com.amazon");
    }

    /**
     * Stores the installation ID only when the task succeeds. Once it is stored, onCreate no
     * longer requests it, and applyRemoteConfig can use it as the user-agent suffix.
     */
    private void storeFirebaseId(Task<String> task) {
        if (task.isSuccessful()) {
            String newId = task.getResult();
            prefs.edit().putString("firebaseId", newId).apply();
            Analytics.setUserProperty("token", newId);
        }
    }

    private void subscribeToTopics() {
        // Subscriptions are requested in turn; an exception stops the remaining ones and is only
        // printed.
        try {
            FirebaseMessaging instance = FirebaseMessaging.getInstance();
            instance.subscribeToTopic("updateConfig");
            instance.subscribeToTopic("newAPI");
            instance.subscribeToTopic("autoSwitchAPI");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read all the values from remote config
     */
    private void applyRemoteConfig() {
        // One try covers every assignment, so an exception part way through leaves the earlier
        // statics updated and the later ones at their previous values.
        try {
            FirebaseRemoteConfig config = getRemoteConfig();
            // Remote values are in seconds; multiplying as a long before the int cast turns 15
            // into 15000 ms.
            IOManager.connectTimeoutMs = (int) (config.getLong("connect_timeout") * 1000L);
            IOManager.readTimeoutMs = (int) (config.getLong("read_timeout") * 1000L);
            IOManager.allowRedirects = config.getBoolean("follow_redirects");
            IOManager.userAgentPrefix = config.getString("user_agent");
            if (config.getBoolean("user_agent_use_unique")) {
                // Until an installation ID is stored, this appends the separator followed by
                // "no_id".
                IOManager.userAgentSuffix = config.getString("user_agent_separator") + prefs.getString("firebaseId", "no_id");
            }
            ForecastFragmentLoader.testMode = prefs.getBoolean("autoSwitchAPI", false);
            boolean useNewAPI = config.getBoolean("use_new_api");
            // A local override wins only when overrideRemoteConfigUseNewAPI is true. In that case
            // the useNewAPI preference is used, falling back to the remote value if it is unset.
            if (prefs.getBoolean("overrideRemoteConfigUseNewAPI", false)) {
                useNewAPI = prefs.getBoolean("useNewAPI", useNewAPI);
            }
            Log.d("WeatherApplication", "useNewAPI: " + useNewAPI);
            ForecastFragmentLoader.cacheFirst = useNewAPI;
            HourlyLoader.persistEnabled = useNewAPI;
            StationLoader.stationsEnabled = useNewAPI;
            // The chained assignment gives both classes the same blocked flag, and the next line
            // gives them the same message.
            HourlyLoader.offlineMode = ForecastFragmentLoader.useStoredError = config.getBoolean("blocked_user");
            HourlyLoader.offlineMessage = ForecastFragmentLoader.storedError = config.getString("blocked_user_message");

            MapTileProvider.cacheEnabled = config.getBoolean("use_maps_cache");
            MapTileProvider.maxRequestsPerSecond = (int) config.getLong("maps_max_requests_per_second");
            MapTileProvider.burstAllowance = (int) config.getLong("maps_burst_period_seconds");
            MapTileProvider.falseLimitThreshold = (int) config.getLong("min_requests_for_rate_limit");
            MapTileProvider.rateLimiterType = config.getString("maps_rate_limiter_type");
            MapTileProvider.limiterEnabled = config.getBoolean("maps_rate_logging_enabled");
            MapTileProvider.logLimiterScale = (int) config.getLong("maps_log_limiter_period");

            LocationSearcher.primarySource = config.getString("auto_complete_source_city");
            LocationSearcher.zipSource = config.getString("auto_complete_source_zip");
            LocationSearcher.otherSource = config.getString("auto_complete_source_other");
            LocationSearcher.minQueryLength = config.getLong("auto_complete_min_char");

            NwsUrls.SYNOPTIC_TOKEN = config.getString("mesowest_token");
            StationLoader.useAlternateUrl = config.getBoolean("mesowest_use_alt_stations_list_url");
            StationLoader.nearbyEnabled = config.getBoolean("mesowest_allow_station_list_requests");
            StationLoader.maxStations = (int) config.getLong("mesowest_max_stations");
            ObservationLoader.allowMesowest = config.getBoolean("mesowest_allow_station_requests");

            ForecastFragment.singleColumnWidth = (int) config.getLong("default_max_single_column_width");

            NwsUrls.ALERTS_BASE_URL = config.getString("alert_location_lookup_server");
            NwsUrls.CAP_BASE_URL = config.getString("alert_id_lookup_server");
            NwsUrls.NOAA_WEATHER_BASE_URL = config.getString("alert_fips_lookup_server");
            AlertManager.serverVersion = config.getString("alert_server_version");
            AlertManager.alertsProjectId = config.getString("alternate_alert_project_id");
            AlertManager.apiKey = config.getString("alternate_alert_api_key");
            AlertManager.defaultAppId = config.getString("alternate_alert_app_id_beta");
            AlertManager.alternateAppId = config.getString("alternate_alert_app_id_free");
            AlertManager.otherAppId = config.getString("alternate_alert_app_id_pro");
            AlertManager.setUseAlternateAccount(this, prefs, config.getBoolean("use_alternate_alert_firebase_account"));

            SyncAlertsWorker.Companion companion = SyncAlertsWorker.Companion;
            companion.setUpdateThresholdHours(config.getLong("sync_repeat_interval_hours"));
            companion.setActivityThresholdHours(config.getLong("sync_max_auto_locate_age_hours"));

            FileLog.maxLines = (int) config.getLong("max_log_lines");
            FileLog.trimSlack = (int) config.getLong("max_log_lines_allowed_overwrite");
            FileLog.delayMinutes = (int) config.getLong("log_frequency_minutes");

            // The returned task is not awaited; the values read above come from whatever was
            // active at that point.
            config.ensureInitialized();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate() {
        // SafeDK instrumentation hooks
        Logger.d("SafeDK|SafeDK: App> Lcom/solriria/weatherhere/WeatherApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);

        Log.d("WeatherApplication", "onCreate");
        isPro = getResources().getBoolean(R.bool.is_pro);
        isFree = getResources().getBoolean(R.bool.is_free);
        isBeta = getResources().getBoolean(R.bool.is_beta);
        try {
            // If either lookup fails, installerPackageName and versionCode keep their defaults;
            // the version code is read only if the installer lookup succeeds.
            installerPackageName = getPackageManager().getInstallerPackageName(getPackageName());
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

        } catch (Exception e) {
            e.printStackTrace();
        }
        // ProviderInstaller updates the security provider through Google Play services. Here it is
        // requested only below Android 6.0, asynchronously, and its result is only logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ProviderInstaller.installIfNeededAsync(getApplicationContext(), new ProviderInstallCallback(this));
        }

        // Must be set before storeFirebaseId, applyRemoteConfig or getRemoteConfig run, since each
        // of them reads prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("fileLoggingEnabled", false)) {
            FileLog.init(this);
            FileLog.serverUploadEnabled = prefs.getBoolean("fileLogUploadEnabled", false);
        }

        Analytics.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // "no_id" marks a missing ID, so the request is made only until one has been stored.
        if (prefs.getString("firebaseId", "no_id").equals("no_id")) {
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> storeFirebaseId(task));
        }
        subscribeToTopics();


        // Setting the flag before applyRemoteConfig makes its getRemoteConfig call start a fetch
        // on every beta launch.
        if (isBeta) {
            // beta installs always force a remote config fetch
            prefs.edit().putBoolean("requiresFetch", true).apply();

        }
        // Also creates remoteConfig through getRemoteConfig, which the sync check below relies on.
        applyRemoteConfig();

        DateParser.use24HourFormat = DateFormat.is24HourFormat(this);
        AlertManager.createNotificationChannels(this, prefs);

        AppBootstrap.start(this);

        // Background alert sync is scheduled only when an alerts token has been stored and the
        // remote switch allows it.
        if (prefs.contains("alertsToken") && remoteConfig.getBoolean("set_alert_server_sync")) {
            SyncAlertsWorker.Companion.scheduleSync(this);
        }

        super.onCreate();
    }

    /**
     * Synchronized so that concurrent callers share one instance. It activates the latest fetched
     * values on each call. If "requiresFetch" is present, it removes the key before fetching, so
     * the applyRemoteConfig that follows the fetch does not fetch again.
     */
    @SuppressLint("ApplySharedPref")
    synchronized public FirebaseRemoteConfig getRemoteConfig() {
        if (remoteConfig == null) {
            remoteConfig = FirebaseRemoteConfig.getInstance();


            // beta installs may fetch new values as often as once a minute
            if (isBeta) {
                // Lowers the minimum fetch interval to 60 seconds; other builds keep the library
                // default.
                FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(60L)
                        .build();
                remoteConfig.setConfigSettingsAsync(settings);
            }

            // Defaults from the XML resource serve any key not yet fetched.
            remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        }
        remoteConfig.activate();
        // and check if we force an update
        if (prefs.contains("requiresFetch")) {
            Log.d("WeatherApplication", "getRemoteConfig: forcing update...");
            // commit writes the removal synchronously before the fetch starts.
            prefs.edit().remove("requiresFetch").commit();
            remoteConfig.fetch().addOnCompleteListener(task -> onConfigFetched(task));
        }

        return remoteConfig;
    }

    /**
     * WorkManager starts on its first use with this (library manifests are not merged, so its own
     * start-up provider is not there).
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    @Override
    public void onTerminate() {
        Log.d("WeatherApplication", "onTerminate");
        super.onTerminate();
    }

    private void onConfigFetched(Task task) {
        // Runs whether the fetch succeeded or failed; either way the current values are activated
        // and then reapplied to the statics.
        remoteConfig.activate().addOnCompleteListener(activated -> applyRemoteConfig());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loads the secondary dex files right after the base context is attached, before code in
        // them is needed.
        MultiDex.install(this);
    }

}
