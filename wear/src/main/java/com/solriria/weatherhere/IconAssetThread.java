/*
 * Decodes the current-conditions icon on its own thread, because loadBitmap blocks, then stores it
 * in WeatherInfo.icon and posts completionTask to the handler.
 */
package com.solriria.weatherhere;

import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;

class IconAssetThread extends Thread {
    final WeatherInfo info;
    final GoogleApiClient apiClient;
    final Asset asset;
    final Handler handler;
    final Runnable completionTask;

    IconAssetThread(WeatherInfo info, GoogleApiClient apiClient, Asset asset, Handler handler, Runnable completionTask) {
        this.info = info;
        this.apiClient = apiClient;
        this.asset = asset;
        this.handler = handler;
        this.completionTask = completionTask;
    }

    @Override
    public void run() {
        // icon becomes null if the connection or decoding fails; a null asset makes loadBitmap
        // throw, so completionTask is never posted.
        info.icon = info.loadBitmap(apiClient, asset);
        handler.post(completionTask);
    }
}
