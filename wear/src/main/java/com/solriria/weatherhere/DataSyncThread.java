/*
 * Background thread that reads the stored data items from the Wearable data layer. It applies an
 * /app/current item to the activity's WeatherInfo and starts icon decoding for an /app/currentIcon
 * item. It then schedules the retry check and asks for a fresh forecast. Screen updates go through
 * activity.handler because run executes off the main thread.
 */
package com.solriria.weatherhere;

import android.util.Log;

import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

/**
 * Loads the last stored data.
 */
class DataSyncThread extends Thread {
    final WeatherActivity activity;

    DataSyncThread(WeatherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // await() blocks until the data layer answers, which is why this work runs on its own
        // thread.
        DataItemBuffer dataItems = Wearable.DataApi.getDataItems(activity.apiClient).await();
        if (dataItems.getStatus().isSuccess() && dataItems.getCount() > 0) {
            // Freeze the items to avoid a
            // ConcurrentModificationException if there is a new event on
            // the data layer.
            List<DataItem> events = FreezableUtils.freezeIterable(dataItems);
            // need to release the buffer to avoid the memory leak
            dataItems.c();
            for (DataItem dataEvent : events) {
                final String path = dataEvent.getUri().getPath();

                DataMapItem dataItem = DataMapItem.fromDataItem(dataEvent);
                final DataMap dataMap = dataItem.getDataMap();
                // Items with any other path are ignored. /app/current fields are copied
                // synchronously here, while the /app/currentIcon icon is decoded on another thread
                // that posts updateUiTask itself when done.
                if (path.equals("/app/current")) {
                    activity.weatherInfo.updateCurrent(dataMap);
                    activity.handler.post(activity.updateUiTask);
                } else if (path.equals("/app/currentIcon")) {
                    activity.weatherInfo.loadIconAsync(activity.apiClient, dataMap, activity.handler, activity.updateUiTask);
                }
            }
        } else {
            dataItems.c();
        }
        // diff is in milliseconds and the log uses integer division, e.g. a timeStamp 90500 ms old
        // logs "90 seconds ago".
        long diff = System.currentTimeMillis() - activity.weatherInfo.timeStamp;
        Log.d("WeatherActivity", activity.weatherInfo.timeStamp > 0 ? "Last update " + diff / 1000 + " seconds ago" : "Unknown last update");

        // retryTask runs after 10000 ms and shows the retry layout only if the activity is still
        // loading at that point.
        activity.handler.postDelayed(activity.retryTask, 10000);
        activity.requestForecast(null);
    }
}
