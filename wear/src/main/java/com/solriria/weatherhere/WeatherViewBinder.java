/*
 * Once the WatchViewStub inflates the weather layout, this listener looks up its views and stores
 * them in WeatherActivity fields, then leaves only the loading progress visible. RetryRunnable
 * uses the loadingProgress and retryLayout fields assigned here, so it depends on this listener
 * having run before it.
 */
package com.solriria.weatherhere;

import android.support.wearable.view.BoxInsetLayout;
import android.support.wearable.view.WatchViewStub;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

class WeatherViewBinder implements WatchViewStub.OnLayoutInflatedListener {
    final WeatherActivity activity;

    WeatherViewBinder(WeatherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutInflated(WatchViewStub watchViewStub) {
        // Views are looked up on the inflated stub, so each id must exist in the layout the stub
        // inflated or the field stays null.
        activity.loadingProgress = (ProgressBar) watchViewStub.findViewById(R.id.loadingProgress);
        activity.currentLayout  = (BoxInsetLayout) watchViewStub.findViewById(R.id.currentLayout);
        activity.retryLayout = (BoxInsetLayout) watchViewStub.findViewById(R.id.retryLayout);
        activity.locationText = (TextView) watchViewStub.findViewById(R.id.locationText);
        activity.tempText = (TextView) watchViewStub.findViewById(R.id.tempText);
        activity.windText = (TextView) watchViewStub.findViewById(R.id.windText);
        activity.conditionsText = (TextView) watchViewStub.findViewById(R.id.conditionsText);
        activity.hazardLayout = (LinearLayout) watchViewStub.findViewById(R.id.hazardLayout);
        activity.currentIcon= (ImageView) watchViewStub.findViewById(R.id.currentIcon);
        activity.windIcon = (ImageView) watchViewStub.findViewById(R.id.windIcon);

        // Starting state: the progress bar is visible and the retry and current layouts are gone;
        // RetryRunnable later swaps the progress bar for the retry layout if loading has not
        // finished.
        activity.loadingProgress.setVisibility(View.VISIBLE);
        activity.retryLayout.setVisibility(View.GONE);
        activity.currentLayout.setVisibility(View.GONE);
    }
}
