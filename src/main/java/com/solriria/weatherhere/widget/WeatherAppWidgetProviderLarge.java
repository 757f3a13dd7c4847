/*
 * Supplies the large widget variant to BaseWeatherWidgetProvider. It names the appwidget_large
 * layout, logs each update before handing it to the superclass, and in customizeViews shows the
 * dewpoint and visibility rows and sets fixed text sizes. Its 120 by 80 default size is read by
 * WidgetConfiguration, which creates an instance reflectively and puts these values into the
 * update intent.
 */
package com.solriria.weatherhere.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.solriria.weatherhere.R;

public class WeatherAppWidgetProviderLarge extends BaseWeatherWidgetProvider {

    @Override
    protected int getLayoutId() {
        return R.layout.appwidget_large;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("WeatherAppWidgetLarge", "onUpdate large");
        // The update work itself stays in the superclass; this override only adds a log line
        // first.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    protected void customizeViews(RemoteViews views) {
        // show dewpoint and visibility rows
        views.setViewVisibility(R.id.dewpoint, View.VISIBLE);
        // Both the value views and their Left counterparts are made visible, so each row appears
        // whole.
        views.setViewVisibility(R.id.visibility, View.VISIBLE);
        views.setViewVisibility(R.id.dewpointLeft, View.VISIBLE);
        views.setViewVisibility(R.id.visibilityLeft, View.VISIBLE);
        // adjust text sizes
        views.setTextViewTextSize(R.id.widgetUpdateTimeTop, TypedValue.COMPLEX_UNIT_DIP, 14);
        views.setTextViewTextSize(R.id.widgetUpdateTime, TypedValue.COMPLEX_UNIT_DIP, 14);

        // COMPLEX_UNIT_DIP sizes scale with screen density but not with the user's font-size
        // setting.
        views.setTextViewTextSize(R.id.windSpeedLeft, TypedValue.COMPLEX_UNIT_DIP, 16);
        views.setTextViewTextSize(R.id.humidityLeft, TypedValue.COMPLEX_UNIT_DIP, 16);
        views.setTextViewTextSize(R.id.dewpointLeft, TypedValue.COMPLEX_UNIT_DIP, 16);
        views.setTextViewTextSize(R.id.visibilityLeft, TypedValue.COMPLEX_UNIT_DIP, 16);

        views.setTextViewTextSize(R.id.windSpeed, TypedValue.COMPLEX_UNIT_DIP, 16);
        views.setTextViewTextSize(R.id.humidity, TypedValue.COMPLEX_UNIT_DIP, 16);
        views.setTextViewTextSize(R.id.dewpoint, TypedValue.COMPLEX_UNIT_DIP, 16);
        views.setTextViewTextSize(R.id.visibility, TypedValue.COMPLEX_UNIT_DIP, 16);
        views.setTextViewTextSize(R.id.widgetHighTempLabel, TypedValue.COMPLEX_UNIT_DIP, 16);
        // The temperatures are set to 20 while their labels stay at 16.
        views.setTextViewTextSize(R.id.widgetHighTemp, TypedValue.COMPLEX_UNIT_DIP, 20);
        views.setTextViewTextSize(R.id.widgetLowTempLabel, TypedValue.COMPLEX_UNIT_DIP, 16);
        views.setTextViewTextSize(R.id.widgetLowTemp, TypedValue.COMPLEX_UNIT_DIP, 20);
    }

    @Override
    protected int getDefaultWidth() {
        // WidgetConfiguration sends this as the width extra of its update intent, and the height
        // below as the height extra.
        return 120;
    }

    @Override
    protected int getDefaultHeight() {
        return 80;
    }
}
