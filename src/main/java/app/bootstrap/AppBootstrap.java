package app.bootstrap;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.solriria.weatherhere.R;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.model.Units;
import com.solriria.weatherhere.widget.BaseWeatherWidgetProvider;
import com.solriria.weatherhere.widget.WidgetConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import api.ForecastFragmentLoader;
import app.util.UnitConversions;

/**
 * The weather notification, run as one more widget: it has a reserved widget id and the layout
 * R.layout.notification, and the widget services update it. Its settings are kept in the
 * "appWidget" preferences under that id, as a widget's are.
 */
public class AppBootstrap extends BaseWeatherWidgetProvider {
    /** The notification's widget id; the system hands out widget ids from 1 up. */
    public static final int NOTIFICATION_ID = Integer.MAX_VALUE;
    private static final String CHANNEL_ID = "weatherNote";

    @Override
    protected int getLayoutId() {
        return R.layout.notification;
    }

    /**
     * At the app's start: while the notification is on ("showNotification"), its updates are
     * scheduled again, as a widget's are.
     */
    public static void start(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).contains("showNotification")) {
            new AppBootstrap().onUpdate(context, AppWidgetManager.getInstance(context), new int[]{NOTIFICATION_ID});
        }
    }

    /** True for the id that is the notification rather than a home-screen widget. */
    public static boolean handlesWidget(int appWidgetId) {
        return appWidgetId == NOTIFICATION_ID;
    }

    /**
     * The launcher shortcut: opens the configuration screen for the notification with its saved
     * settings, as a widget's tap does for a widget.
     */
    public static void launchNote(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("appWidget", Context.MODE_PRIVATE);
        Bundle extras = new Bundle();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith(NOTIFICATION_ID + ".")) continue;
            String key = entry.getKey().substring((NOTIFICATION_ID + ".").length());
            Object value = entry.getValue();
            if (value instanceof Boolean) extras.putBoolean(key, (Boolean) value);
            else if (value instanceof Integer) extras.putInt(key, (Integer) value);
            else if (value instanceof String) extras.putString(key, (String) value);
        }
        extras.putString("unitsS", extras.getString("speedUnits"));
        extras.putString("unitsL", extras.getString("lengthUnits"));
        activity.startActivity(new Intent(activity, WidgetConfiguration.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtras(extras)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, NOTIFICATION_ID));
    }

    /** The notification was set up: it is on from now, and Android 13+ is asked to show it. */
    public static void onWidgetConfigured(Activity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("showNotification", true).apply();
        if (Build.VERSION.SDK_INT >= 33)
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 43);
    }

    /** Shows a status ("Loading...", an error) as the notification's title. */
    public static void showWearStatus(Context context, String status, RemoteViews views, PendingIntent refreshIntent,
                                      PendingIntent appIntent, PendingIntent configIntent) {
        views.setTextViewText(R.id.widgetLocation, status);
        post(context, views, status, null, refreshIntent, appIntent, configIntent);
    }

    /**
     * Posts the notification from the views the loader filled. From Android 12 on, custom views
     * are cramped, so the notification is a plain one that lists the chosen observations.
     */
    public static void setupWearViews(Context context, RemoteViews views, ForecastFragmentLoader loader, PendingIntent refreshIntent,
                                      PendingIntent appIntent, PendingIntent configIntent) {
        views.setViewVisibility(R.id.widgetUpdate, View.VISIBLE);
        views.setViewVisibility(R.id.widgetUpdating, View.GONE);
        SharedPreferences prefs = context.getSharedPreferences("appWidget", Context.MODE_PRIVATE);
        Forecast forecast = loader == null ? null : loader.getForecast();
        String title = prefs.getString(NOTIFICATION_ID + ".lastLocationName", "");
        String text = forecast == null ? null : observationText(prefs, forecast);
        post(context, views, title, text, refreshIntent, appIntent, configIntent);
    }

    /** The observation fields chosen on the configuration screen, in its order. */
    private static String observationText(SharedPreferences prefs, Forecast forecast) {
        Station station = forecast.getStation();
        Observations obs = forecast.getObservations();
        Units units = forecast.getUnits();
        String id = NOTIFICATION_ID + ".";
        List<String> parts = new ArrayList<>();
        if (prefs.getBoolean(id + "obsConditions", false) && obs.hasSummary()) parts.add(obs.getSummary());
        if (prefs.getBoolean(id + "obsTemp", true) && obs.hasTemperature()) parts.add(obs.getTemperatureIn(units) + units.getDegreeSymbol());
        if (prefs.getBoolean(id + "obsWind", true) && obs.hasWindSpeedValue())
            parts.add("Wind " + (obs.hasValidWindDirection() ? obs.getWindDirectionShort() + " " : "") + obs.getWindSpeedIn(units) + " " + units.getSpeedUnitName());
        if (prefs.getBoolean(id + "obsHumidity", true) && obs.hasHumidity()) parts.add("Humidity " + obs.getHumidity() + "%");
        if (prefs.getBoolean(id + "obsDewpoint", false) && obs.hasDewPoint()) parts.add("Dewpoint " + obs.getDewPointIn(units) + units.getDegreeSymbol());
        if (prefs.getBoolean(id + "obsPressure", false) && obs.hasBarometricPressure())
            parts.add("Pressure " + obs.barometricPressureIn(UnitConversions.feetToMeters(station.getElevation()), units) + " " + units.getPressureUnitName());
        if (prefs.getBoolean(id + "obsSun", false) && forecast.getSunrise() != null)
            parts.add("Sunrise " + forecast.getSunrise() + ", sunset " + forecast.getSunset());
        if (prefs.getBoolean(id + "obsStation", true) && station.getName() != null) parts.add(station.getName());
        if (prefs.getBoolean(id + "obsStationUpdated", true) && obs.getObservedAt() != null) parts.add(station.formatTime());
        return TextUtils.join(" · ", parts);
    }

    /**
     * Before Android 12 the notification is the widget layout in the chosen theme; from 12 on,
     * a title and text with buttons to update and to configure. A tap opens the app.
     */
    private static void post(Context context, RemoteViews views, String title, String text, PendingIntent refreshIntent,
                             PendingIntent appIntent, PendingIntent configIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Weather notification", NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_menu_noaa)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentIntent(appIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setContentTitle(title).setContentText(text)
                    .addAction(0, "Update", refreshIntent)
                    .addAction(0, "Settings", configIntent);
        } else {
            boolean dark = "dark".equals(context.getSharedPreferences("appWidget", Context.MODE_PRIVATE)
                    .getString(NOTIFICATION_ID + ".theme", null));
            views.setInt(R.id.notificationBackground, "setBackgroundColor", dark ? Color.DKGRAY : Color.WHITE);
            for (int id : new int[]{R.id.widgetLocation, R.id.widgetCurrentTemp, R.id.widgetHighTemp, R.id.widgetLowTemp,
                    R.id.widgetUpdateTime, R.id.windSpeed, R.id.windSpeedLeft, R.id.humidity})
                views.setTextColor(id, dark ? Color.WHITE : Color.BLACK);
            builder.setCustomContentView(views);
        }
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build());
    }
}
