/*
 * Supplies the lockscreen widget variant to BaseWeatherWidgetProvider with the
 * appwidget_lockscreen layout. Apart from its layout and log tag it matches the large variant: the
 * dewpoint and visibility rows are shown, text sizes are fixed in dip, and the default size is 120
 * by 80. WidgetConfiguration reads that size and layout from a reflectively created instance and
 * forwards them with the first update request.
 */
package com.solriria.weatherhere.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.solriria.weatherhere.R;

public class WeatherAppWidgetProviderLockscreen extends BaseWeatherWidgetProvider {

    @Override
    protected int getLayoutId() {
        return R.layout.appwidget_lockscreen;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("WeatherAppWidgetLock", "onUpdate lockscreen");
        // The override only logs under its own tag; the update itself is done by the superclass.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    protected void customizeViews(RemoteViews views) {
        // show dewpoint and visibility rows
        views.setViewVisibility(R.id.dewpoint, View.VISIBLE);
        // The value views and the matching Left views are both switched to visible, so no row
        // appears half shown.
        views.setViewVisibility(R.id.visibility, View.VISIBLE);
        views.setViewVisibility(R.id.dewpointLeft, View.VISIBLE);
        views.setViewVisibility(R.id.visibilityLeft, View.VISIBLE);
        // adjust text sizes
        views.setTextViewTextSize(R.id.widgetUpdateTimeTop, TypedValue.COMPLEX_UNIT_DIP, 14);
        views.setTextViewTextSize(R.id.widgetUpdateTime, TypedValue.COMPLEX_UNIT_DIP, 14);

        // Dip units follow screen density and ignore the user's font-scale setting.
        views.setTextViewTextSize(R.id.windSpeedLeft, TypedValue.COMPLEX_UNIT_DIP, 16);
        views.setTextViewTextSize(R.id.humidityLeft, TypedValue.COMPLEX_UNIT_DIP, 16);
        views.setTextViewTextSize(R.id.dewpointLeft, TypedValue.COMPLEX_UNIT_DIP, 16);
        views.setTextViewTextSize(R.id.visibilityLeft, TypedValue.COMPLEX_UNIT_DIP, 16);

        views.setTextViewTextSize(R.id.windSpeed, TypedValue.COMPLEX_UNIT_DIP, 16);
        views.setTextViewTextSize(R.id.humidity, TypedValue.COMPLEX_UNIT_DIP, 16);
        views.setTextViewTextSize(R.id.dewpoint, TypedValue.COMPLEX_UNIT_DIP, 16);
        views.setTextViewTextSize(R.id.visibility, TypedValue.COMPLEX_UNIT_DIP, 16);
        views.setTextViewTextSize(R.id.widgetHighTempLabel, TypedValue.COMPLEX_UNIT_DIP, 16);
        // The high and low temperatures get 20 and sit above their 16-dip labels.
        views.setTextViewTextSize(R.id.widgetHighTemp, TypedValue.COMPLEX_UNIT_DIP, 20);
        views.setTextViewTextSize(R.id.widgetLowTempLabel, TypedValue.COMPLEX_UNIT_DIP, 16);
        views.setTextViewTextSize(R.id.widgetLowTemp, TypedValue.COMPLEX_UNIT_DIP, 20);
    }

    @Override
    protected int getDefaultWidth() {
        // Read through a fresh instance in WidgetConfiguration.completeConfiguration and sent as
        // the width extra; the height goes out as the height extra.
        return 120;
    }

    @Override
    protected int getDefaultHeight() {
        return 80;
    }
}
