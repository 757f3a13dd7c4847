/*
 * Fills a one-day forecast page once the WatchViewStub layout is inflated, using the DayForecast
 * passed as the "day" parcelable extra of the activity's intent. A dayTemp containing "--" selects
 * the single layout, which shows only the day name, night temperature and night icon. Otherwise
 * the double layout also gets the day temperature and day icon. Both branches end by binding the
 * same three fields to the views chosen.
 */
package com.solriria.weatherhere;

import android.content.Intent;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class NoteForecastInflateListener implements WatchViewStub.OnLayoutInflatedListener {
    final NoteForecastActivity activity;

    NoteForecastInflateListener(NoteForecastActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutInflated(WatchViewStub watchViewStub) {
        // Load the intent and get the forecast day.
        final Intent intent = activity.getIntent();
        // The extra must be present and carry a non-null dayTemp; otherwise the contains check
        // below throws NullPointerException.
        final DayForecast day = intent.getParcelableExtra("day");

        RelativeLayout single, doubleLayout;

        // Example: dayTemp "--" selects the single layout, and "12°" selects the double one.
        boolean isSingle = day.dayTemp.contains("--");

        final TextView dayNameText, nightTempText;
        final ImageView nightIcon;

        // Only this branch changes visibility, showing the single page and hiding the double page.
        if (isSingle) {
            single = (RelativeLayout) activity.findViewById(R.id.forecastPageSingle);
            doubleLayout = (RelativeLayout) activity.findViewById(R.id.forecastPageDouble);

            single.setVisibility(View.VISIBLE);
            doubleLayout.setVisibility(View.GONE);

            dayNameText = (TextView) activity.findViewById(R.id.dayNameSingle);
            nightTempText = (TextView) activity.findViewById(R.id.nightTempSingle);
            nightIcon = (ImageView) activity.findViewById(R.id.nightIconSingle);
        } else {
            final TextView dayTempText = (TextView) activity.findViewById(R.id.dayTemp);
            final ImageView dayIcon = (ImageView) activity.findViewById(R.id.dayIcon);
            dayTempText.setText(day.dayTemp);
            dayIcon.setImageBitmap(day.dayIcon);

            dayNameText = (TextView) activity.findViewById(R.id.dayName);
            nightTempText = (TextView) activity.findViewById(R.id.nightTemp);
            nightIcon = (ImageView) activity.findViewById(R.id.nightIcon);
        }

        // These three views belong to whichever layout the branch above chose.
        dayNameText.setText(day.dayName);
        nightTempText.setText(day.nightTemp);
        nightIcon.setImageBitmap(day.nightIcon);
    }
}
