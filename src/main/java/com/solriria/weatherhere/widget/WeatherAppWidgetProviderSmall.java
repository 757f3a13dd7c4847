/*
 * Declares the small widget variant: the appwidget_small layout and a 40 by 40 default size that
 * WidgetConfiguration forwards with its update intent. onUpdate logs and then delegates, and
 * WidgetConfiguration hides the short-name option for this class.
 */
package com.solriria.weatherhere.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.util.Log;

import com.solriria.weatherhere.R;

public class WeatherAppWidgetProviderSmall extends BaseWeatherWidgetProvider {

    @Override
    protected int getLayoutId() {
        return R.layout.appwidget_small;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("WeatherAppWidgetSmall", "onUpdate small");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    protected int getDefaultWidth() {
        return 40;
    }

    @Override
    protected int getDefaultHeight() {
        return 40;
    }
}
