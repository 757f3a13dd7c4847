/*
 * Runs one hourly forecast load. load checks the network, creates a fresh Forecast and asks the
 * FileContainer for the digital forecast. When that arrives, onFinished checks it and hands the
 * XML to XMLLoader.load with the caller's callbacks. All state sits in instance fields, so each
 * call to load replaces the callbacks and container of any earlier load. After failed runs,
 * getErrorMessage says why.
 */
package com.solriria.weatherhere.forecast.hourly;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.solriria.weatherhere.forecast.Forecast;
import com.solriria.weatherhere.forecast.ForecastLoader;
import com.solriria.weatherhere.util.FileContainer;

public class HourlyLoader {

    private Location location;

    private Forecast forecast;
    /**
     * Volatile so that a cancel set from another thread is seen when onFinished runs.
     */
    private volatile boolean canceled;
    private String errorMessage;

    private FileContainer fc;
    private Runnable finished;
    private Runnable failed;

    /**
     * Once canceled, neither callback runs. A missing download clears errorMessage.
     */
    private final Runnable onFinished = new Runnable() {
        public void run() {
            if (!canceled) {
                if (fc.getDigitalForecast() == null) {
                    errorMessage = null;
                    failed.run();
                } else {
                    // check for errors
                    errorMessage = ForecastLoader.checkError(fc.getDigitalForecast());
                    if (errorMessage == null) {
                        XMLLoader.load(forecast, fc.getDigitalForecast(), finished, failed);
                    } else {
                        failed.run();
                    }
                }
            }
        }
    };

    public void load(final Activity activity, final Runnable finished, final Runnable failed, final Location location) {
        fc = new FileContainer(new Handler());

        this.finished = finished;
        this.failed = failed;
        this.location = location;

        canceled = false;
        final ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connection, the previous forecast is kept and failed runs right away on the
        // calling thread.
        if (cm == null || cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isConnected()) {
            errorMessage = "No internet connection available.\n\nPlease check your connection and try again.";
            if (failed != null) failed.run();
            return;

        }

        forecast = new Forecast();

        fc.loadDigitalForecast(onFinished, false, location);
    }

    public void setCanceled(final boolean canceled) {
        this.canceled = canceled;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setLocation(final Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }

    public Forecast getForecast() {
        return forecast;
    }

}
