/*
 * Keeps home-screen weather widgets refreshed through JobScheduler. scheduleWidgetUpdate fires an
 * immediate one-shot run through the nested receiver and registers a periodic job keyed by the
 * widget id; both copy the widget id, layout, size and flags into persisted job extras. onStartJob
 * rebuilds the widget's RemoteViews and click targets from the "appWidget" preferences, then hands
 * a WidgetLoader success and failure callbacks that end the job. Periodic runs, unlike
 * user-triggered ones, may cancel themselves for stale widgets, throttle overly frequent runs on
 * Android 6, and ask for a retry on failure. Per-widget state lives in preference keys prefixed
 * with the widget id.
 */
package com.solriria.weatherhere.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.WeatherApplication;
import com.solriria.weatherhere.location.GeoLocator;

import analytics.Analytics;
import app.bootstrap.AppBootstrap;
import app.bootstrap.WidgetLoader;

/**
 * Each widget has two job ids: the periodic job uses the widget id itself and the one-shot job
 * uses -43 minus it, so widget 7 gets ids 7 and -50 and scheduling one does not replace the other.
 */
@SuppressLint("SpecifyJobSchedulerIdRange")
@RequiresApi(api = Build.VERSION_CODES.M)
public class WidgetUpdateJobService extends JobService {

    private static final String TAG = "WidgetUpdateJobService";

    /**
     * Returns true only when an active network exists and reports itself connected; a missing
     * service, no active network, or a NullPointerException while querying all give false.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                if (activeNetworkInfo.isConnected()) {
                    return true;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void finishJob(JobParameters jobParameters) {
        Log.d(TAG, "Widget - finished");
        jobFinished(jobParameters, false);
    }

    /**
     * Failure callback handed to WidgetLoader; passing true to jobFinished asks JobScheduler to
     * retry this run with backoff.
     */
    private void handleFailure(boolean fromUser, SharedPreferences prefs, int appWidgetId, JobParameters jobParameters) {
        Log.d(TAG, "Widget - failed");
        // User-triggered failures finish here without a retry.
        if (!fromUser) {
            // update failed and user didn't trigger it, reschedule
            boolean reSchedule = true;
            // On Android 6 only, remote config can cap retries: with jobs_retry_if_excessive false
            // and jobs_excessive_reschedules at 3, a widget whose excessiveReschedules counter has
            // reached 3 finishes without retry. Any exception here leaves the retry on.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                try {
                    FirebaseRemoteConfig remoteConfig = ((WeatherApplication) getApplication()).getRemoteConfig();
                    boolean retryIfExcessive = remoteConfig.getBoolean("jobs_retry_if_excessive");
                    int excessive = prefs.getInt(appWidgetId + ".excessiveReschedules", 0);
                    long maxExcessive = remoteConfig.getLong("jobs_excessive_reschedules");
                    if (!retryIfExcessive && excessive >= maxExcessive) {
                        reSchedule = false; // prevent excessive rescheduling to save battery
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            jobFinished(jobParameters, reSchedule);
        } else {
            jobFinished(jobParameters, false);
        }
    }

    /**
     * The starter's extras must hold the widget id and should hold layoutId, width, height and
     * loadFromSettings; missing int keys read as 0. The broadcast gives an immediate user-style
     * run, then the periodic job is registered under the widget id, replacing any job already
     * scheduled with that id.
     */
    public static void scheduleWidgetUpdate(final Intent starter, Context context) {
        // first start job immediately for faster initial update and reschedule
        Intent startNow = new Intent(context, WidgetJobStarter.class);
        startNow.fillIn(starter, Intent.FILL_IN_DATA);
        context.sendBroadcast(startNow);

        int appWidgetId = starter.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        SharedPreferences sharedPref = context.getSharedPreferences(
                "appWidget", Context.MODE_PRIVATE);
        int interval = sharedPref.getInt(appWidgetId + ".interval", -1);

        Log.d(TAG, "setting job: " + appWidgetId + " - " + interval);

        try {
            if (((WeatherApplication) context.getApplicationContext()).getRemoteConfig().getBoolean("debug")) {
                Analytics.logSelectContentVariant(TAG, "jobs", "scheduleUpdates", appWidgetId + ", " + interval + ", " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);

        // The interval is in milliseconds, as setPeriodic expects. An interval of 0 cancels an
        // existing periodic job; a missing interval (-1) or any other negative value returns
        // without touching the scheduler.
        if (interval <= 0) { // ensures a job with this id isn't scheduled
            if (interval == 0) {
                jobScheduler.cancel(appWidgetId);
            }
            return;
        }

        ComponentName jobService = new ComponentName(context, WidgetUpdateJobService.class);
        JobInfo.Builder builder = new JobInfo.Builder(appWidgetId, jobService);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The flex window is a tenth of the period: for 3600000 ms (one hour) the run may land
            // anywhere in the last 360000 ms (six minutes) of each period.
            builder.setPeriodic(interval, interval / 10); // setting flex period
        } else {
            builder.setPeriodic(interval);
        }

        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        builder.setRequiresDeviceIdle(false);
        builder.setRequiresCharging(false);

        // parts of starter intent that will be needed for updates
        PersistableBundle bundle = new PersistableBundle();
        bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        bundle.putInt("layoutId", starter.getExtras().getInt("layoutId"));
        bundle.putInt("width", starter.getExtras().getInt("width"));
        bundle.putInt("height", starter.getExtras().getInt("height"));
        bundle.putBoolean("fromUser", false);
       bundle.putBoolean("loadFromSettings", starter.getExtras().getBoolean("loadFromSettings"));
        builder.setExtras(bundle);

        jobScheduler.schedule(builder.build());
    }

    /**
     * Returning false tells the system the work is already over; returning true means a
     * WidgetLoader callback or the failure path will call jobFinished later.
     */
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.d(TAG, "onStartJob() called: " + jobParameters.getJobId());

        SharedPreferences prefs = getSharedPreferences("appWidget", Context.MODE_PRIVATE);

        PersistableBundle extras = jobParameters.getExtras();

        int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        boolean fromUser = extras.getBoolean("fromUser");

        String sss = "" + appWidgetId;
        // With the remote flag jobs_cancel_rouge on, a periodic run cancels its own job and stops
        // when the widget's interval preference is gone, when AppBootstrap handles this id but the
        // default preferences lack showNotification, or when an id it does not handle has no
        // widget instance. Errors in these checks fall through to a normal update.
        if (!fromUser) {
            try {
                if (((WeatherApplication) getApplication()).getRemoteConfig().getBoolean("jobs_cancel_rouge")) {
                    if (!prefs.contains("" + appWidgetId + ".interval")) {
                        Analytics.logSelectContentVariant(TAG, "jobs", "no interval", sss);
                        // cancel job
                        cancelJob(appWidgetId, this);
                        return false;
                    } else if (AppBootstrap.handlesWidget(appWidgetId) && !PreferenceManager.getDefaultSharedPreferences(this).contains("showNotification")) {
                        Analytics.logSelectContentVariant(TAG, "jobs", "removed notification", sss);
                        // cancel job
                        cancelJob(appWidgetId, this);
                        return false;
                    } else if (!AppBootstrap.handlesWidget(appWidgetId) && !BaseWeatherWidgetProvider.hasWidgetInstance(this, appWidgetId)) {
                        Analytics.logSelectContentVariant(TAG, "jobs", "removed widget", sss);
                        // cancel job
                        cancelJob(appWidgetId, this);
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        int layoutId = extras.getInt("layoutId");
        int width = extras.getInt("width");
        int height = extras.getInt("height");
        boolean loadFromSettings = extras.getBoolean("loadFromSettings");

        RemoteViews updateViews = new RemoteViews(getPackageName(), layoutId);
        // The provider class is chosen from the layout id and is used both for rendering and in
        // the log lines.
        Class<?> clazz = BaseWeatherWidgetProvider.getProviderClass(layoutId);

        Log.d(TAG, "running job for " + appWidgetId + " (" + clazz.getSimpleName() + ") from user:" + fromUser + ", layoutId:" + layoutId + ", w:" + width + ", h:" + height);

        // Serves as the tap-to-refresh broadcast and as the extras source for the app launch
        // intent; loadFromSettings is false, so a tap-triggered run with no network reports
        // failure instead of showing the saved forecast.
        final Intent starter = new Intent(this, WidgetJobStarter.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra("layoutId", layoutId)
                .putExtra("width", width)
                .putExtra("height", height)
                .putExtra("loadFromSettings", false);

        // on Marshmallow, limit periodic updates that come in much more often than scheduled
        if (!fromUser && Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            try {
                if (((WeatherApplication) getApplication()).getRemoteConfig().getBoolean("jobs_cancel_excessive")) {
                    // The timestamp is the elapsedRealtime of the last periodic run that went
                    // ahead, or -1 if none, so the first run only records the time.
                    long timestamp = prefs.getLong(appWidgetId + ".timestamp", -1);
                    int interval = prefs.getInt(appWidgetId + ".interval", -1);
                    long currentTime = SystemClock.elapsedRealtime();
                    long diff = currentTime - timestamp;

                    if (timestamp > 0) {
                        int excessive = prefs.getInt(appWidgetId + ".excessiveUpdates", 0);

                        // A run is excessive when it starts within one hundredth of the interval
                        // after the previous one, which is 36000 ms for a one-hour interval. Each
                        // excessive run adds one to the counter and each normally spaced run
                        // removes one, so scattered early runs cancel out.
                        if (diff < interval / 100) {
                            // we seem to be receiving updates too often
                            Log.d(TAG, "onStartJob: excessive updates: " + excessive);
                            prefs.edit().putInt(appWidgetId + ".excessiveUpdates", excessive + 1).apply();

                            String clsname = clazz.getSimpleName();
                            // Drops the first 24 characters, the length of
                            // WeatherAppWidgetProvider, so a name made of that prefix plus a
                            // suffix is logged as just the suffix.
                            if (clsname.contains("WeatherAppWidgetProvider")) {
                                clsname = clsname.substring(24);
                            }

                            // log the excessive update
                            Bundle bundleLog = new Bundle();
                            bundleLog.putInt("getJobId()", jobParameters.getJobId());
                            bundleLog.putInt("appWidgetId", appWidgetId);
                            bundleLog.putInt("interval", prefs.getInt(appWidgetId + ".interval", -1));
                            bundleLog.putString("clsname", clsname);
                            bundleLog.putBoolean("loadFromSettings", loadFromSettings);
                            bundleLog.putInt("Build.VERSION.SDK_INT", Build.VERSION.SDK_INT);
                            bundleLog.putInt("updates", excessive);
                            Analytics.logViewItemList(TAG, "jobs", "onStartJob", bundleLog);
                        } else if (excessive > 0) {
                            prefs.edit().putInt(appWidgetId + ".excessiveUpdates", excessive - 1).apply();
                        }
                    }

                    // Five net excessive runs cancel the periodic job and register it again
                    // through scheduleWidgetUpdate, which also fires a user-style immediate run;
                    // the counter is cleared and excessiveReschedules, which handleFailure reads,
                    // goes up by one. This run then ends without updating.
                    if (prefs.getInt(appWidgetId + ".excessiveUpdates", 0) >= 5) {
                        cancelJob(appWidgetId, this);
                        scheduleWidgetUpdate(starter, this);
                        int excessiveReschedules = prefs.getInt(appWidgetId + ".excessiveReschedules", 0) + 1;
                        prefs.edit().remove(appWidgetId + ".excessiveUpdates").putInt(appWidgetId + ".excessiveReschedules", excessiveReschedules).apply();
                        Analytics.logSelectContentVariant(TAG, "jobs", "re-scheduling", appWidgetId + ": " + excessiveReschedules);
                        return false;
                    }

                    // Stored only for runs that go ahead, so the next spacing is measured from
                    // this run.
                    prefs.edit().putLong(appWidgetId + ".timestamp", SystemClock.elapsedRealtime()).apply();
                }
            } catch (Exception e) {
                // Errors in the throttling step are only logged and the update continues.
                try {
                    Analytics.logSelectContentVariant(TAG, "jobs", "error", e.getMessage());
                } catch (Exception ignored) {
                }
            }
        }

        // Request code appWidgetId keeps each widget's PendingIntents apart, and
        // FLAG_UPDATE_CURRENT makes an existing one take the new extras. Tapping the refresh area
        // broadcasts the starter to WidgetJobStarter, producing a user-triggered run.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingUpdate = PendingIntent.getBroadcast(this, appWidgetId, starter, flags);
        updateViews.setOnClickPendingIntent(R.id.click_area_update, pendingUpdate);

        final String locationType = prefs.getString("" + appWidgetId + ".locationType", null);

        //Open config activity
        Intent configIntent = new Intent(this, WidgetConfiguration.class);
        configIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configIntent.putExtra("locationType", locationType);
        configIntent.putExtra("useShortName", prefs.getBoolean("" + appWidgetId + ".useShortName", true));
        configIntent.putExtra("interval", prefs.getInt("" + appWidgetId + ".interval", (3600 * 1000)));
        configIntent.putExtra("color", prefs.getInt("" + appWidgetId + ".color", getResources().getColor(R.color.app_bg_75p_alt)));
        configIntent.putExtra("theme", prefs.getString("" + appWidgetId + ".theme", "gray"));
        configIntent.putExtra("units", prefs.getString("" + appWidgetId + ".units", "Fahrenheit"));
        configIntent.putExtra("unitsS", prefs.getString("" + appWidgetId + ".speedUnits", "mph"));
        configIntent.putExtra("unitsL", prefs.getString("" + appWidgetId + ".lengthUnits", "US"));
        configIntent.putExtra("obsConditions", prefs.getBoolean("" + appWidgetId + ".obsConditions", false));
        configIntent.putExtra("obsTemp", prefs.getBoolean("" + appWidgetId + ".obsTemp", true));
        configIntent.putExtra("obsWind", prefs.getBoolean("" + appWidgetId + ".obsWind", true));
        configIntent.putExtra("obsHumidity", prefs.getBoolean("" + appWidgetId + ".obsHumidity", true));
        configIntent.putExtra("obsDewpoint", prefs.getBoolean("" + appWidgetId + ".obsDewpoint", false));
        configIntent.putExtra("obsPressure", prefs.getBoolean("" + appWidgetId + ".obsPressure", false));
        configIntent.putExtra("obsSun", prefs.getBoolean("" + appWidgetId + ".obsSun", false));
        configIntent.putExtra("obsStation", prefs.getBoolean("" + appWidgetId + ".obsStation", true));
        configIntent.putExtra("obsStationUpdated", prefs.getBoolean("" + appWidgetId + ".obsStationUpdated", true));

        flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingConfigIntent = PendingIntent.getActivity(this, appWidgetId, configIntent, flags);

        Intent appIntent = new Intent(this, WeatherActivity.class);
        // Copying the starter's extras tells the app which widget and layout opened it.
        appIntent.putExtras(starter);

        // saved location
        if (locationType != null && locationType.equals("saved")) {
            String lat = prefs.getString("" + appWidgetId + ".lat", null);
            String lon = prefs.getString("" + appWidgetId + ".lon", null);
            String name = prefs.getString("" + appWidgetId + ".name", null);
            String parm = "Saved" + name;
            appIntent.putExtra("widgetLocation", GeoLocator.createLocation(Double.parseDouble(lat), Double.parseDouble(lon), parm));
        }

        flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingAppIntent = PendingIntent.getActivity(this, appWidgetId, appIntent, flags);

        // set on-click intent
        if (prefs.getBoolean(appWidgetId + ".reconfigure", true)) {
            updateViews.setOnClickPendingIntent(R.id.click_area_app, pendingConfigIntent);
        } else {
            updateViews.setOnClickPendingIntent(R.id.click_area_app, pendingAppIntent);
        }

        // update UI with current data for snappier widget updates
        if (!AppBootstrap.handlesWidget(appWidgetId))
            WidgetUpdateService.updateWidgetViews(prefs, appWidgetId, clazz, updateViews, width, height, this);

        // load fresh data
        final WidgetLoader loader = new WidgetLoader(this, clazz, updateViews, appWidgetId,
                () -> finishJob(jobParameters),
                () -> handleFailure(fromUser, prefs, appWidgetId, jobParameters),
                pendingUpdate,
                pendingAppIntent,
                pendingConfigIntent
        );

        // Offline with loadFromSettings set, the saved forecast is shown and the job ends at once,
        // so false is returned after jobFinished; otherwise the failure callback runs and ends the
        // job itself.
        if (!isNetworkConnected()) {
            if (loadFromSettings) {
                loader.showSavedForecast();
                jobFinished(jobParameters, false);
                return false;
            } else {
                loader.onUpdateFailed.run();
                // The failure callback finishes the job for both user-triggered and periodic runs.
                return true; // the failure callback finishes the job
            }
        }

        // load new data
        loader.startUpdate(fromUser);

        // The job stays open until the loader invokes one of its two callbacks.
        return true; // Answers the question: "Is there still work going on?"
    }

    /**
     * Cancels only the periodic job whose id equals the widget id; the one-shot job under -43
     * minus that id is left alone.
     */
    public static void cancelJob(int appWidgetId, Context context) {
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.cancel(appWidgetId);
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.d(TAG, "onStopJob() called: " + jobParameters.getJobId());
        // A stopped run is not retried; a periodic job still runs again at its next period.
        return false; // no need to reschedule
    }

    /**
     * Turns a broadcast carrying a widget's starter extras into a one-shot job marked as
     * user-triggered.
     */
    public static class WidgetJobStarter extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive() called with: context = [" + context + "], intent = [" + intent + "]");

            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            ComponentName jobService = new ComponentName(context, WidgetUpdateJobService.class);

            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

            // On Android 12 and later the job is expedited; before that, zero latency and a zero
            // override deadline make it due immediately. No network constraint is set, so an
            // offline run still reaches onStartJob and takes its offline path.
            JobInfo.Builder builder = new JobInfo.Builder(-43 - appWidgetId, jobService);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setExpedited(true);
            } else {
                builder.setMinimumLatency(0);
                builder.setOverrideDeadline(0);
            }

            PersistableBundle bundle = new PersistableBundle();
            bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            bundle.putInt("layoutId", intent.getExtras().getInt("layoutId"));
            bundle.putInt("width", intent.getExtras().getInt("width"));
            bundle.putInt("height", intent.getExtras().getInt("height"));
            // fromUser true skips the cleanup checks and throttling in onStartJob and makes
            // handleFailure finish without retry. Because schedule replaces a pending job with the
            // same id, rapid taps leave one pending run per widget.
            bundle.putBoolean("fromUser", true);
            bundle.putBoolean("loadFromSettings", intent.getExtras().getBoolean("loadFromSettings"));
            builder.setExtras(bundle);

            jobScheduler.schedule(builder.build());
        }
    }
}
