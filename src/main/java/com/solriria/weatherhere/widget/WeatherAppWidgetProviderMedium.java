/*
 * Declares the medium widget variant: the appwidget_medium layout and an 80 by 40 default size,
 * which WidgetConfiguration sends with the update request. onUpdate only logs and delegates, and
 * customizeViews is left to the superclass.
 */
package com.solriria.weatherhere.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.util.Log;

import com.solriria.weatherhere.R;

public class WeatherAppWidgetProviderMedium extends BaseWeatherWidgetProvider {

    @Override
    protected int getLayoutId() {
        return R.layout.appwidget_medium;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("WeatherAppWidgetMedium", "onUpdate medium");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    protected int getDefaultWidth() {
        return 80;
    }

    @Override
    protected int getDefaultHeight() {
        return 40;
    }
}
