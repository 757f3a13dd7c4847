/*
 * Runnable that calls WeatherActivity.updateViews; it is posted to the activity handler after
 * weather data or an icon has been loaded.
 */
package com.solriria.weatherhere;

class UpdateUiRunnable implements Runnable {
    final WeatherActivity activity;

    UpdateUiRunnable(WeatherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updateViews();
    }
}
