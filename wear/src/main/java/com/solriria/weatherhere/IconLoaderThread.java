/*
 * Decodes the day and night icon for every entry of WeatherInfo.days on one background thread,
 * then posts completionTask once after all of them.
 */
package com.solriria.weatherhere;

import android.os.Handler;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;

class IconLoaderThread extends Thread {
    final WeatherInfo info;
    final GoogleApiClient apiClient;
    final DataMap dataMap;
    final Handler handler;
    final Runnable completionTask;

    IconLoaderThread(WeatherInfo info, GoogleApiClient apiClient, DataMap dataMap, Handler handler, Runnable completionTask) {
        this.info = info;
        this.apiClient = apiClient;
        this.dataMap = dataMap;
        this.handler = handler;
        this.completionTask = completionTask;
    }

    @Override
    public void run() {
        // Needs days already filled by updateDays with no null entries. Assets are keyed by index,
        // e.g. entry 1 reads "1dayIcon" and "1nightIcon". A null asset makes loadBitmap throw,
        // ending the thread before completionTask is posted.
        for (int i = 0; i < info.days.length; i++) {
            info.days[i].dayIcon = info.loadBitmap(apiClient, dataMap.getAsset(i + "dayIcon"));
            info.days[i].nightIcon = info.loadBitmap(apiClient, dataMap.getAsset(i + "nightIcon"));
        }
        handler.post(completionTask);
    }
}
