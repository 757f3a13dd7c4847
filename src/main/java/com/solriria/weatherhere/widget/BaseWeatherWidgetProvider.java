/*
 * Base class for the app's home-screen weather widget providers: each subclass supplies a layout
 * id, default size and view tweaks through the protected hooks, and onUpdate packs these into an
 * intent for WidgetUpdateService. From Android 6 on, that intent goes to WidgetUpdateJobService to
 * be scheduled; on older versions it starts the service directly. onDeleted undoes the per-widget
 * state that the service creates: it removes preference keys prefixed with the widget id, cancels
 * the job or alarm, and drops the retry-list entry. The static helpers map a layout back to its
 * provider class, check whether an id is still bound, and clear every widget.
 */
package com.solriria.weatherhere.widget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.solriria.weatherhere.R;

import java.util.Map;

import app.bootstrap.AppBootstrap;

public class BaseWeatherWidgetProvider extends AppWidgetProvider {

    /**
     * Hooks that subclasses override; -1 and the empty body are the base class's values, and they
     * end up in the extras of createUpdateIntent.
     */
    protected int getLayoutId() { return -1; }
    protected int getDefaultWidth() { return -1; }
    protected int getDefaultHeight() { return -1; }
    protected void customizeViews(RemoteViews rv) {}

    /**
     * Inverse of getLayoutId, used by the service to rebuild the provider from the layout extra;
     * the notification layout maps to AppBootstrap and any unknown id falls back to this base
     * class.
     */
    public static Class<?> getProviderClass(int layoutId) {
        switch (layoutId) {
            case R.layout.appwidget_small:
                return WeatherAppWidgetProviderSmall.class;
            case R.layout.appwidget_medium:
                return WeatherAppWidgetProviderMedium.class;
            case R.layout.appwidget_wide:
                return WeatherAppWidgetProviderWide.class;
            case R.layout.appwidget_large:
                return WeatherAppWidgetProviderLarge.class;
            case R.layout.appwidget_lockscreen:
                return WeatherAppWidgetProviderLockscreen.class;
            case R.layout.notification:
                return AppBootstrap.class;
            default:
                return BaseWeatherWidgetProvider.class;
        }
    }

    /**
     * Settings' "Clear all widgets": deletes every id bound to the five providers through a host
     * with id 0.
     */
    public static void removeAllAppWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        AppWidgetHost host = new AppWidgetHost(context, 0);
        for (Class<?> provider : new Class<?>[]{WeatherAppWidgetProviderSmall.class, WeatherAppWidgetProviderMedium.class,
                WeatherAppWidgetProviderWide.class, WeatherAppWidgetProviderLarge.class, WeatherAppWidgetProviderLockscreen.class}) {
            // Ids are looked up per provider component, so each of the five providers' bound ids
            // is deleted.
            for (int appWidgetId : manager.getAppWidgetIds(new ComponentName(context, provider))) {
                host.deleteAppWidgetId(appWidgetId);
            }
        }
    }

    /**
     * AppWidgetManager returns null info for an id that is not bound to a provider, so this is
     * false once the widget is gone.
     */
    public static boolean hasWidgetInstance(Context context, int appWidgetId) {
        return AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId) != null;
    }

    /**
     * The service reads these extras back; fromUser starts false so the update counts as
     * automatic, and the boolean becomes "loadFromSettings", which the service uses to show the
     * saved forecast when offline.
     */
    public Intent createUpdateIntent(Context context, int appWidgetId, boolean fullUpdateOnHourOnly) {
        return new Intent(context, WidgetUpdateService.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                .putExtra("layoutId", getLayoutId())
                .putExtra("width", getDefaultWidth())
                .putExtra("height", getDefaultHeight())
                .putExtra("fromUser", false)
                .putExtra("loadFromSettings", fullUpdateOnHourOnly);
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Shares the "appWidget" file that WidgetUpdateService reads; every per-widget key there
        // is "<id>.<name>".
        SharedPreferences prefs = context.getSharedPreferences("appWidget", Context.MODE_PRIVATE);
        String prefsName;
        // The retry list is only opened below Android 6, so retryPrefs stays null there and the
        // removal at the end of the loop is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            prefsName = null;
        else prefsName = "appWidgetRetryList";
        SharedPreferences retryPrefs = prefsName != null ? context.getSharedPreferences(prefsName, Context.MODE_PRIVATE) : null;
        SharedPreferences.Editor prefEdit = prefs.edit();
        for (int appWidgetId : appWidgetIds) {
            Log.d("WeatherAppWidget", "removing widget " + appWidgetId);
            Map<String, ?> kv = prefs.getAll();
            for (String k : kv.keySet()) {
                // The trailing dot keeps other ids apart: deleting widget 12 removes "12.color"
                // but not "123.color".
                if (k.startsWith(appWidgetId + ".")) {
                    prefEdit.remove(k);
                }
            }
            prefEdit.commit();

            // Cancels the scheduled job whose job id equals the widget id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                context.getSystemService(JobScheduler.class).cancel(appWidgetId);
            else {
                // Rebuilds the same component, action and request code that
                // WidgetUpdateService.scheduleUpdate uses, so the cancel matches that alarm;
                // PendingIntent matching ignores extras, so their values don't matter here.
                Intent service = createUpdateIntent(context, appWidgetId, false);
                service.setAction("com.solriria.weatherhere.UPDATE_WIDGET_FROM_ALARM");
                PendingIntent pi;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    pi = PendingIntent.getService(context, appWidgetId, service, PendingIntent.FLAG_UPDATE_CURRENT);
                else
                    pi = PendingIntent.getService(context, appWidgetId, service, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                am.cancel(pi);
            }

            if (retryPrefs != null && retryPrefs.contains(String.valueOf(appWidgetId)))
                retryPrefs.edit().remove(String.valueOf(appWidgetId)).commit();
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("WeatherAppWidget", "Broadcast " + intent.getAction());
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for(int appWidgetId : appWidgetIds) {

            Log.d("WeatherAppWidget", "Updating widget " + appWidgetId);

            ConnectivityManager con = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // True when there is no active, connected network; it becomes the intent's
            // "loadFromSettings" extra, so an offline update shows saved data instead of fetching.
            boolean fullUpdate = con.getActiveNetworkInfo() == null || !con.getActiveNetworkInfo().isConnected();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                WidgetUpdateJobService.scheduleWidgetUpdate(createUpdateIntent(context, appWidgetId, fullUpdate), context);
            else
                context.startService(createUpdateIntent(context, appWidgetId, fullUpdate));
        }
    }
}
