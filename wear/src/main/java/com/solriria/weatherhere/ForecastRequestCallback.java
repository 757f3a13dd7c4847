/*
 * Logs the outcome of the /app/request data-layer call with its status at error level, whether it
 * succeeded or failed, and changes no state.
 */
package com.solriria.weatherhere;

import android.util.Log;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;

class ForecastRequestCallback implements ResultCallback<DataApi.DataItemResult> {
    final WeatherActivity activity;

    ForecastRequestCallback(WeatherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(DataApi.DataItemResult result) {
        Log.e("WeatherActivity", "/app/request: " + (result.getStatus().isSuccess() ? "success" : "failed") + ", status: " + result.getStatus().e());
    }
}
