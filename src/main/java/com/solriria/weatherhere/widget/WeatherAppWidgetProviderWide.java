/*
 * Supplies the wide widget variant: the appwidget_wide layout, a 160 by 40 default size that
 * WidgetConfiguration forwards with its update intent, and an onUpdate that logs and then defers
 * to the superclass. customizeViews only resizes the high and low temperature texts.
 */
package com.solriria.weatherhere.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.solriria.weatherhere.R;

public class WeatherAppWidgetProviderWide extends BaseWeatherWidgetProvider {

    @Override
    protected int getLayoutId() {
        return R.layout.appwidget_wide;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("WeatherAppWidgetWide", "onUpdate wide");
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    protected void customizeViews(RemoteViews views) {
        // adjust text sizes
        views.setTextViewTextSize(R.id.widgetHighTempLabel, TypedValue.COMPLEX_UNIT_DIP, 14);
        // Values are set to 18 dip and labels to 14, each a step below the 20 and 16 used by the
        // large and lockscreen variants.
        views.setTextViewTextSize(R.id.widgetHighTemp, TypedValue.COMPLEX_UNIT_DIP, 18);
        views.setTextViewTextSize(R.id.widgetLowTempLabel, TypedValue.COMPLEX_UNIT_DIP, 14);
        views.setTextViewTextSize(R.id.widgetLowTemp, TypedValue.COMPLEX_UNIT_DIP, 18);
    }

    @Override
    protected int getDefaultWidth() {
        return 160;
    }

    @Override
    protected int getDefaultHeight() {
        return 40;
    }
}
