/*
 * DataSyncThread posts this with a 10000 ms delay. If the activity is still loading then, it hides
 * the progress bar, shows the retry layout and sets retryShown.
 */
package com.solriria.weatherhere;

import android.view.View;

class RetryRunnable implements Runnable {
    final WeatherActivity activity;

    RetryRunnable(WeatherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.loading) {
            return;
        }

        activity.loadingProgress.setVisibility(View.GONE);
        activity.retryLayout.setVisibility(View.VISIBLE);
        activity.retryShown = true;
    }
}
