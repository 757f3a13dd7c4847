package com.solriria.weatherhere;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Mirrors the phone's weather notification on the watch. The phone sends "/notification/current",
 * "/notification/currentIcon" and "/notification/forecast" items, and "/notification/remove" to
 * take it away. Each forecast day becomes a page that NoteForecastActivity shows.
 */
public class NotificationUpdateService extends WearableListenerService {
    static final int NOTIFICATION_ID = 1;
    static final String CHANNEL_ID = "weather";

    /**
     * Static, because each batch of items may reach a new instance of this service while the
     * notification is built from all of them.
     */
    static WeatherInfo info = new WeatherInfo();

    GoogleApiClient apiClient;
    Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Items arrive on a background thread; the notification is built on the main thread.
        handler = new Handler(Looper.getMainLooper());
        // loadBitmap connects it when an icon is loaded.
        apiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : FreezableUtils.freezeIterable(dataEvents)) {
            String path = event.getDataItem().getUri().getPath();
            DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();

            if (path.equals("/notification/current")) {
                info.updateCurrent(dataMap);
                handler.post(new NotificationUpdateRunnable(this));
            } else if (path.equals("/notification/currentIcon")) {
                info.loadIconAsync(apiClient, dataMap, handler, new NotificationUpdateRunnable(this));
            } else if (path.equals("/notification/forecast")) {
                info.updateDays(dataMap);
                info.loadDayIconsAsync(apiClient, dataMap, handler, new NotificationRefreshRunnable(this));
            } else if (path.equals("/notification/remove")) {
                // Forgets the data too, so a late icon does not bring the notification back.
                info = new WeatherInfo();
                NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
            }
        }
    }

    /**
     * Shows the current conditions, with a page per day when there are days to show. Nothing is
     * shown before the current conditions have arrived.
     */
    void updateNotification() {
        if (info.location == null) {
            return;
        }
        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID,
                NotificationManagerCompat.IMPORTANCE_LOW).setName(getString(R.string.app_name)).build());

        NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
        if (info.hasDays()) {
            for (int i = 0; i < info.days.length; i++) {
                Intent intent = new Intent(this, NoteForecastActivity.class).putExtra("day", info.days[i]);
                PendingIntent page = PendingIntent.getActivity(this, i, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                extender.addPage(new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .extend(new NotificationCompat.WearableExtender().setDisplayIntent(page)
                                .setCustomSizePreset(NotificationCompat.WearableExtender.SIZE_FULL_SCREEN))
                        .build());
            }
        }

        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(info.temp + info.tempDegree + " " + info.location)
                .setContentText(info.conditions)
                .setLargeIcon(info.icon)
                .extend(extender)
                .build());
    }
}
