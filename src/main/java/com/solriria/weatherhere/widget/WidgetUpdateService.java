/*
 * Turns widget update intents into RemoteViews: it wires the tap targets for refresh,
 * configuration or forecast, paints a gradient background, and passes the views to WidgetLoader,
 * or shows saved or error state when offline. All per-widget settings come from the "appWidget"
 * preferences under "<id>.<name>" keys. Below Android 6 it also sets the next alarm, which
 * re-enters this service with the same intent. The static activeCount counts starts in progress;
 * onStartCommand raises it, and stopRunnable, which WidgetLoader or the offline path runs when
 * work ends, lowers it and stops the service at zero.
 */
package com.solriria.weatherhere.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.location.GeoLocator;

import app.bootstrap.AppBootstrap;
import app.bootstrap.WidgetLoader;

public class WidgetUpdateService extends Service {

    /**
     * Builds a left-to-right gradient from two shades of baseColor, keeping its alpha and hue and
     * shifting only HSV value; returns null if anything throws.
     */
    public static Bitmap createBackgroundBitmap(int baseColor, int width, int height, Context context) {
        try {
            int apha = Color.alpha(baseColor);
            float[] hsv = new float[3];
            Color.colorToHSV(baseColor, hsv);
            // Example: a value of 0.5 gives color1 at 0.4, and since hsv[2] now holds 0.4, color2
            // is 0.4 + 0.3 = 0.7, not 0.8.
            float val = (float)( hsv[2] - 0.10); // Color is hue, saturation, value, so subtract 0.1 of value for first color
            hsv[2] = val;
            int color1 = Color.HSVToColor(apha, hsv);
            val = (float)( hsv[2] + 0.30); // and add 0.3 for second color
            hsv[2] = val;
            int color2 = Color.HSVToColor(apha, hsv);

            GradientDrawable gradDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{color1, color2});
            gradDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            // Eight radii are x/y pairs for the four corners, so every corner is rounded by 4 px.
            gradDrawable.setCornerRadii(new float[]{ 4, 4, 4, 4, 4, 4, 4, 4 });

            // Sizes are in dp and are scaled by density and 1.5: density 2 makes scale 3, so a
            // 100x50 widget gets a 300x150 px bitmap.
            float scale = (float)( context.getResources().getDisplayMetrics().density * 1.5 );
            Bitmap b = Bitmap.createBitmap(Math.round(width * scale), Math.round(height * scale), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            gradDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            gradDrawable.draw(canvas);
            return b;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Applies the provider's view customizations and background to rv, shows the updating
     * indicator, and pushes the result unless the id is the notification (AppBootstrap).
     */
    public static void updateWidgetViews(SharedPreferences prefs, int widgetId, Class<?> provider, RemoteViews rv, int width, int height, Context context) {
        try {
            // Needs a public no-arg constructor on the provider class; if instantiation fails, the
            // views are left uncustomized and the background is still drawn.
            BaseWeatherWidgetProvider baseProvider = (BaseWeatherWidgetProvider)provider.newInstance();
            baseProvider.customizeViews(rv);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // The default doubles as a marker for "no stored color", in which case the app's default
        // background color is used instead.
        int color = prefs.getInt(widgetId + ".color", 0x000CE1A);
        Log.d("WidgetUpdateService", "color " + color);
        if (color == 0x000CE1A) {
            Bitmap b = createBackgroundBitmap(context.getResources().getColor(R.color.app_bg_75p_alt), width, height, context);
            rv.setImageViewBitmap(R.id.widgetBgColor, b);
        }
        else {
            Bitmap b = createBackgroundBitmap(color, width, height, context);
            if (b != null)
                rv.setImageViewBitmap(R.id.widgetBgColor, b);
        }

        // Swaps the refresh control for the "updating" indicator; WidgetLoader is handed rv
        // afterwards, so any later change to these views is its own.
        rv.setViewVisibility(R.id.widgetUpdate, View.GONE);
        rv.setViewVisibility(R.id.widgetUpdating, View.VISIBLE);

        if (!AppBootstrap.handlesWidget(widgetId))
            AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rv);
    }

    private SharedPreferences prefs;
    /**
     * Static, so the count spans every intent handled by the running instance; onCreate resets it
     * for a fresh instance.
     */
    private static int activeCount = 0;
    private int startId;
    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("WidgetUpdateService", "Widget - finished");
            // Clamped at zero so extra runs can't push the count negative, which would keep
            // stopSelf from firing at the next finish.
            activeCount = activeCount < 1 ? 0 : activeCount - 1;
            if (activeCount == 0)
                stopSelf();
        }
    };

    private boolean isNetworkConnected() {
        try {
            ConnectivityManager con = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            if (con != null && con.getActiveNetworkInfo() != null && con.getActiveNetworkInfo().isConnected())
                return true;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reuses the caller's intent, so the alarm re-delivers the same widget, layout and size extras
     * with fromUser false. The request code is the widget id, so each widget holds one alarm and
     * FLAG_UPDATE_CURRENT replaces its extras.
     */
    private void scheduleUpdate(int intervalMillis, Intent intent, int appWidgetId) {
        Log.d("WidgetUpdateService", "setting alarm/job: " + appWidgetId + " - " + intervalMillis);
        intent.putExtra("fromUser", false);
        intent.setAction("com.solriria.weatherhere.UPDATE_WIDGET_FROM_ALARM");
        PendingIntent pi;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            pi = PendingIntent.getService(this, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        else
            pi = PendingIntent.getService(this, appWidgetId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        long systemUptime = SystemClock.elapsedRealtime();
        // From Android 6 on, no alarm is kept; any pending one is cancelled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.cancel(pi);
            return;
        }
        // An interval of zero or less turns off periodic updates by cancelling the alarm.
        if (intervalMillis > 0)
            am.set(AlarmManager.ELAPSED_REALTIME, systemUptime + intervalMillis, pi);
        else
            am.cancel(pi);
    }

    private void handleUpdateRequest(Intent intent) {

        if (intent != null && intent.getExtras() != null) {

            // Missing int extras read as 0, so the intent must come from createUpdateIntent or a
            // copy of it.
            int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            int layoutId = intent.getExtras().getInt("layoutId");
            int width = intent.getExtras().getInt("width");
            int height = intent.getExtras().getInt("height");
            boolean fromUser = intent.getExtras().getBoolean("fromUser");
            RemoteViews rv = new RemoteViews(getPackageName(), layoutId);
            Class<?> provider = BaseWeatherWidgetProvider.getProviderClass(layoutId);
            Log.d("WidgetUpdateService", "running service for " + appWidgetId + " (" + provider.getSimpleName() +
                    ") from user:" + fromUser + ", action:" + intent.getAction() + ", layoutId:" + layoutId +
                    ", w:" + width + ", h:" + height);

            // Load from settings only once; later intents built from this one won't
            boolean loadFromSettings = intent.getExtras().getBoolean("loadFromSettings");
            // Cleared before the intent is copied into the click, forecast and alarm intents
            // below, so only this delivery shows the saved forecast when offline.
            intent.putExtra("loadFromSettings", false);

            // Allow clicking to update
            Intent service = new Intent(this, getClass()).putExtras(intent);
            // A different action from the alarm's, so this PendingIntent and the alarm's don't
            // replace each other even though both use the widget id as request code.
            service.setAction(getPackageName() + ".UPDATE_WIDGET_FROM_USER");
            service.putExtra("fromUser", true);
            PendingIntent updateIntent;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                updateIntent = PendingIntent.getService(this, appWidgetId, service, PendingIntent.FLAG_UPDATE_CURRENT);
            else
                updateIntent = PendingIntent.getService(this, appWidgetId, service, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.click_area_update, updateIntent);

            // Allow re-configuring or opening forecast
            String locType = prefs.getString(appWidgetId + ".locationType", null);
            Intent i = new Intent(this, WidgetConfiguration.class);
            i.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
            i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            i.putExtra("locationType", locType);
            i.putExtra("useShortName", prefs.getBoolean(appWidgetId + ".useShortName", true));
            i.putExtra("interval", prefs.getInt(appWidgetId + ".interval", 3600000));
            i.putExtra("color", prefs.getInt(appWidgetId + ".color", getResources().getColor(R.color.app_bg_75p_alt)));
            i.putExtra("theme", prefs.getString(appWidgetId + ".theme", "gray"));
            i.putExtra("units", prefs.getString(appWidgetId + ".units", "Fahrenheit"));
            i.putExtra("unitsS", prefs.getString(appWidgetId + ".speedUnits", "mph"));
            i.putExtra("unitsL", prefs.getString(appWidgetId + ".lengthUnits", "US"));
            i.putExtra("obsConditions", prefs.getBoolean(appWidgetId + ".obsConditions", false));
            i.putExtra("obsTemp", prefs.getBoolean(appWidgetId + ".obsTemp", true));
            i.putExtra("obsWind", prefs.getBoolean(appWidgetId + ".obsWind", true));
            i.putExtra("obsHumidity", prefs.getBoolean(appWidgetId + ".obsHumidity", true));
            i.putExtra("obsDewpoint", prefs.getBoolean(appWidgetId + ".obsDewpoint", false));
            i.putExtra("obsPressure", prefs.getBoolean(appWidgetId + ".obsPressure", false));
            i.putExtra("obsSun", prefs.getBoolean(appWidgetId + ".obsSun", false));
            i.putExtra("obsStation", prefs.getBoolean(appWidgetId + ".obsStation", true));
            i.putExtra("obsStationUpdated", prefs.getBoolean(appWidgetId + ".obsStationUpdated", true));
            PendingIntent configIntent;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                configIntent = PendingIntent.getActivity(this, appWidgetId, i, PendingIntent.FLAG_UPDATE_CURRENT);
            else
                configIntent = PendingIntent.getActivity(this, appWidgetId, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Intent forecast = new Intent(this, WeatherActivity.class);
            forecast.putExtras(intent);
            // Saved locations keep latitude and longitude as strings; they are parsed here and
            // passed to the forecast as a Location named "Saved" plus the stored name.
            if (locType != null && locType.equals("saved")) {
                String lat = prefs.getString(appWidgetId + ".lat", null);
                String lon = prefs.getString(appWidgetId + ".lon", null);
                String name = prefs.getString(appWidgetId + ".name", null);
                Location loc = GeoLocator.createLocation(Double.parseDouble(lat), Double.parseDouble(lon), "Saved" + name);
                forecast.putExtra("widgetLocation", loc);
            }
            PendingIntent viewIntent;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                viewIntent = PendingIntent.getActivity(this, appWidgetId, forecast, PendingIntent.FLAG_UPDATE_CURRENT);
            else
                viewIntent = PendingIntent.getActivity(this, appWidgetId, forecast, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // With "reconfigure" unset or true, tapping the widget opens configuration; otherwise
            // it opens the forecast.
            rv.setOnClickPendingIntent(R.id.click_area_app, prefs.getBoolean(appWidgetId + ".reconfigure", true) ? configIntent : viewIntent);

            int interval = prefs.getInt(appWidgetId + ".interval", 3600000);

            // Ids handled by AppBootstrap skip updateWidgetViews, so they get no background or
            // direct push through AppWidgetManager here.
            if (!AppBootstrap.handlesWidget(appWidgetId))
                updateWidgetViews(prefs, appWidgetId, provider, rv, width, height, this);
            scheduleUpdate(interval, intent, appWidgetId);

            // Perform the work
            WidgetLoader woLoader = new WidgetLoader(this, provider, rv, appWidgetId, stopRunnable, stopRunnable, updateIntent, viewIntent, configIntent);
            if (!isNetworkConnected()) {
                if (interval > 0) {
                    Log.d("WidgetUpdateService", "Setting retry");
                    // Records the widget id with its provider class name in the retry list, but
                    // only for widgets with periodic updates on.
                    getSharedPreferences("appWidgetRetryList", Context.MODE_PRIVATE).edit().
                            putString(String.valueOf(appWidgetId), provider.getName()).apply();
                }

                if (loadFromSettings)
                    woLoader.showSavedForecast();
                else {
                    if (AppBootstrap.handlesWidget(appWidgetId)) {
                        AppBootstrap.showWearStatus(this, "Update Error", rv, updateIntent,
                                viewIntent, configIntent);
                        // No loader work was started, so this start's count is released here.
                        stopRunnable.run();
                    }
                    else woLoader.onUpdateFailed.run();
                }
            }
            else woLoader.startUpdate(fromUser);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // Clears any count left from an earlier instance, which would otherwise stop stopSelf from
        // ever being reached.
        activeCount = 0;
        prefs = getSharedPreferences("appWidget", Context.MODE_PRIVATE);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.d("WidgetUpdateService", "WidgetUpdateService.onDestroy(" + startId + ")");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("WidgetUpdateService", "onStartCommand() - " + startId);
        this.startId = startId;
        // The count is raised for each start.
        ++activeCount;
        handleUpdateRequest(intent);
        // If the process is killed before stopSelf, the system restarts the service and redelivers
        // the last intent, so the update is retried.
        return START_REDELIVER_INTENT;
    }
}
