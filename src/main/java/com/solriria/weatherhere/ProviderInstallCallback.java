/*
 * Receives the result of the asynchronous security provider install that WeatherApplication starts
 * on older Android versions. Success and failure, with the error code and recovery intent, are
 * only written to the debug log.
 */
package com.solriria.weatherhere;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.security.ProviderInstaller;

class ProviderInstallCallback implements ProviderInstaller.ProviderInstallListener {
    final WeatherApplication application;
    ProviderInstallCallback(WeatherApplication application) {
        this.application = application;
    }
    @Override
    public void onProviderInstalled() {
        Log.d("WeatherApplication", "onProviderInstalled: success");
    }

    @Override
    public void onProviderInstallFailed(int i, Intent intent) {
        Log.d("WeatherApplication", "onProviderInstallFailed() called with: i = [" + i + "], intent = [" + intent + "]");
    }

}
