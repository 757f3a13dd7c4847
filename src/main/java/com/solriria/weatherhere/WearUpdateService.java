/*
 * Links the phone app and a paired wearable over the Wearable Data API, using one GoogleApiClient
 * opened in onCreate and closed in onDestroy. Watch requests arrive through onDataChanged as
 * "/app/request" data items, and each becomes a WEARABLE_LOAD start of WearLoaderService. Start
 * commands flow the other way: the action decides whether to push current weather, a short
 * forecast, a removal marker or an error notice, as data items under "/notification" or "/app". A
 * command that arrives while the client is still connecting is held in pendingIntent and restarted
 * from onConnected.
 */
package com.solriria.weatherhere;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.solriria.weatherhere.model.Day;
import com.solriria.weatherhere.model.Forecast;
import com.solriria.weatherhere.model.Observations;
import com.safedk.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class WearUpdateService extends WearableListenerService implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * The client is created and connected in onCreate, so it exists for every later callback. All
     * five send methods check isConnected, and they log rather than send when the client is not
     * connected.
     */
    private GoogleApiClient apiClient;

    // start command held back until the api client is connected
    private Intent pendingIntent;

    @Override
    public void onCreate() {
        super.onCreate();

        // create API client
        Log.d("WearUpdateService", "Connecting to Google API client");
        // connect() returns at once; the outcome is reported later through onConnected or
        // onConnectionFailed.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        apiClient.connect();
    }

    /*
     * Wearable methods
     */
    /**
     * Called when the data items have been changed.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        if (Log.isLoggable("WearUpdateService", Log.DEBUG)) {
            Log.d("WearUpdateService", "onDataChanged: " + dataEvents);
        }

        // The events are copied into a standalone list, because a DataEventBuffer's contents are
        // only valid during this callback.
        final List<DataEvent> events = FreezableUtils.freezeIterable(dataEvents);

        // WearableListenerService delivers this callback off the main thread, so it can block. It
        // waits up to 30 seconds for a connection instead of relying on the asynchronous connect
        // from onCreate.
        ConnectionResult connectionResult =
                apiClient.blockingConnect(30, TimeUnit.SECONDS);

        if (!connectionResult.isSuccess()) {
            Log.e("WearUpdateService", "Failed to connect to GoogleApiClient.");
            return;
        }

        Log.e("WearUpdateService", "Processing request");
        // Start the loader service for each app request
        for (DataEvent event : events) {
            // Only items at exactly "/app/request" trigger a load; every other path is ignored
            // here.
            if (event.getDataItem().getUri().getPath().equals("/app/request")) {
                DataMapItem dataMapItem = DataMapItem.fromDataItem(event.getDataItem());
                DataMap data = dataMapItem.getDataMap();

                String loader = data.getString("provider");

                Intent intent = new Intent(this, WearLoaderService.class);
                intent.setAction("com.solriria.weatherhere.WearLoaderService.WEARABLE_LOAD");
                intent.putExtra("provider", loader);
                // lat and lon are attached only with a provider. WearLoaderService treats a
                // missing provider as "use the saved default or the current location".
                if (loader != null) {
                    intent.putExtra("lat", data.getDouble("lat"));
                    intent.putExtra("lon", data.getDouble("lon"));
                }
                startService(intent);
            }
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("WearUpdateService", "onConnected(): Successfully connected to Google API client");

        // The held command goes back through onStartCommand, this time with the client connected.
        // Clearing the field stops it from being sent twice.
        if(pendingIntent != null) {
            startService(pendingIntent);
            pendingIntent = null;
        }

    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("WearUpdateService", "onConnectionSuspended(): Connection to Google API client was suspended");

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("WearUpdateService", "onConnectionFailed(): Failed to connect, with result: " + connectionResult);

    }

    /**
     * Returns the base class's start mode for every start, whether it was held, handled or
     * unrecognised.
     */
    public int handleStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {

            // wait for API connection to go through
            if (!apiClient.isConnected() && apiClient.isConnecting()) {
                Log.d("WearUpdateService", "Waiting for API connection...");

                // Only one command is held, so a second start during connecting replaces the
                // first.
                pendingIntent = intent;

            } else {

                if ("com.solriria.weatherhere.SYNC_NOTE_WEARABLE".equals(intent.getAction())) {
                    // send weather to notification

                    Location location = intent.getParcelableExtra("location");
                    Forecast forecast = intent.getParcelableExtra("forecast");

                    // Current conditions need both a location and observations, while days are
                    // sent whenever they exist. A notification can therefore get either part on
                    // its own.
                    if (forecast != null) {
                        if (location != null && forecast.hasObservations()) {
                            sendCurrentWeather(forecast, location, "/notification");
                        }

                        if (forecast.hasDays()) {
                            sendForecast(forecast, "/notification");
                        }
                    }

                } else if ("com.solriria.weatherhere.REMOVE_NOTE_WEARABLE".equals(intent.getAction())) {
                    // remove notification

                    sendRemoveNotification();

                } else if ("com.solriria.weatherhere.SYNC_APP_WEARABLE".equals(intent.getAction())) {
                    // send weather to app

                    Location location = intent.getParcelableExtra("location");
                    Forecast forecast = intent.getParcelableExtra("forecast");

                    // The app path receives only current conditions; no forecast days are sent
                    // under "/app".
                    sendCurrentWeather(forecast, location, "/app");

                } else if ("com.solriria.weatherhere.SYNC_APP_WEARABLE_ERROR".equals(intent.getAction())) {
                    // send error notice

                    sendErrorNotice();

                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Pairs with the connect() in onCreate.
        apiClient.disconnect();
        super.onDestroy();
    }

    // logs the call for SafeDK, then handles the command
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("AndroidWear|SafeDK: Execution> Lcom/solriria/weatherhere/WearUpdateService;->onStartCommand(Landroid/content/Intent;II)I");
        return handleStartCommand(intent, flags, startId);
    }

    private void sendRemoveNotification() {
        if (!apiClient.isConnected()) {
            Log.e("WearUpdateService", "Not connected to Google API client.");
            return;
        }
        // Each item carries the current time, so its content differs on every call. The Data API
        // reports a change only when an item's data differs, so repeated sends still reach the
        // watch.
        PutDataMapRequest dataMap = PutDataMapRequest.create("/notification/remove");
        dataMap.getDataMap().putLong("timeStamp", System.currentTimeMillis());

        PutDataRequest request = dataMap.asPutDataRequest();

        Wearable.DataApi.putDataItem(apiClient, request)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(@NonNull DataApi.DataItemResult dataItemResult) {
                        // The result is only logged; a failed put is not retried.
                        Log.e("WearUpdateService", "/notification/remove: "
                                + (dataItemResult.getStatus().isSuccess() ? "success" : "failed")
                                +", status: " + dataItemResult.getStatus().getStatusCode());
                    }
                });
    }

    private void sendCurrentWeather(Forecast forecast, Location location, final String pathPrefix) {
        if (!apiClient.isConnected()) {
            Log.e("WearUpdateService", "Not connected to Google API client.");
            return;
        }
        final Observations observations = forecast.getObservations();
        if (observations == null) {
            Log.e("WearUpdateService", "Error loading current observations.");
            return;
        }

        // The icon goes out as a separate "/currentIcon" item once loadAsync finishes. It is
        // independent of the text item built below, so either can reach the watch first.
        observations.getIcon().loadAsync(new Runnable() {
            @Override
            public void run() {
                sendCurrentIcon(observations, pathPrefix);
            }
        }, this);

        PutDataMapRequest dataMap = PutDataMapRequest.create(pathPrefix + "/current");
        dataMap.getDataMap().putLong("timeStamp", System.currentTimeMillis());

        // A provider starting with "Saved" marks a preset location from WearLoaderService, and
        // substring(5) drops those five letters, so "SavedHome" shows as "Home". Any other
        // location uses the forecast's own location name.
        dataMap.getDataMap().putString("location", location.getProvider().startsWith("Saved") ?
                location.getProvider().substring(5) :
                forecast.getLocation());
        dataMap.getDataMap().putString("conditions", observations.getSummary());
        // Every value is sent as a string in the forecast's units. The temperature unit name
        // travels as its own key, while the speed unit name is appended to the number: a speed of
        // 12 with a unit name of "mph" becomes "12 mph".
        dataMap.getDataMap().putString("temp", String.valueOf(observations.getTemperatureIn(forecast.getUnits())));
        dataMap.getDataMap().putString("tempDegree", forecast.getUnits().getTemperatureUnitName());

        dataMap.getDataMap().putString("wind", observations.getWindSpeedIn(forecast.getUnits()) +
                " " + forecast.getUnits().getSpeedUnitName());

        dataMap.getDataMap().putString("windDirShort", observations.getWindDirectionShort());
        dataMap.getDataMap().putString("windDir", observations.getWindDirectionText());

        // Only whether any hazards exist is sent, not their details.
        dataMap.getDataMap().putBoolean("hazards", forecast.hasHazards());

        PutDataRequest request = dataMap.asPutDataRequest();

        Wearable.DataApi.putDataItem(apiClient, request)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(@NonNull DataApi.DataItemResult dataItemResult) {
                        Log.e("WearUpdateService", pathPrefix + "/current: "
                                + (dataItemResult.getStatus().isSuccess() ? "success" : "failed")
                                + ", status: " + dataItemResult.getStatus().getStatusCode());
                    }
                });
    }

    private void sendCurrentIcon(Observations observations, final String pathPrefix) {
        if (!apiClient.isConnected()) {
            Log.e("WearUpdateService", "Not connected to Google API client.");
            return;
        }
        PutDataMapRequest dataMap = PutDataMapRequest.create(pathPrefix + "/currentIcon");
        dataMap.getDataMap().putLong("timeStamp", System.currentTimeMillis());

        // This runs from the loadAsync callback, so the bitmap is read after the icon has been
        // loaded.
        Asset asset = bitmapToAsset(observations.getIcon().getBitmap());

        dataMap.getDataMap().putAsset("icon", asset);

        PutDataRequest request = dataMap.asPutDataRequest();

        Wearable.DataApi.putDataItem(apiClient, request)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(@NonNull DataApi.DataItemResult dataItemResult) {
                        Log.e("WearUpdateService", pathPrefix + "/currentIcon: "
                                + (dataItemResult.getStatus().isSuccess() ? "success" : "failed")
                                +", status: " + dataItemResult.getStatus().getStatusCode());
                    }
                });
    }

    private void sendForecast(Forecast forecast, final String pathPrefix) {
        if (!apiClient.isConnected()) {
            Log.e("WearUpdateService", "Not connected to Google API client.");
            return;
        }
        PutDataMapRequest dataMap = PutDataMapRequest.create(pathPrefix + "/forecast");
        dataMap.getDataMap().putLong("timeStamp", System.currentTimeMillis());

        Day[] days = forecast.getDays();

        // At most two days are sent: 7 days give 2, 1 gives 1, and 0 gives a dayCount of 0 with no
        // day keys.
        int daysToSend = days.length > 2 ? 2 : days.length;

        dataMap.getDataMap().putInt("dayCount", daysToSend);

        for (int i = 0; i < daysToSend; i++) {
            // Keys start with the day index, as in "0dayName" and "1nightIcon". A reader uses
            // dayCount to know which indexes are present.
            dataMap.getDataMap().putString(i + "dayName", days[i].getDayName());

            dataMap.getDataMap().putString(i + "dayTemp", days[i].getHighTemp(forecast.getUnits()) +
                    forecast.getUnits().getDegreeSymbol());

            dataMap.getDataMap().putString(i + "nightTemp", days[i].getLowTemp(forecast.getUnits()) +
                    forecast.getUnits().getDegreeSymbol());

            // Unlike the current icon, each day and night icon is loaded through ensureLoaded on
            // this thread before its bitmap is encoded.
            days[i].getDayIcon().ensureLoaded(this);
            Asset dayIcon = bitmapToAsset(days[i].getDayIcon().getBitmap());
            dataMap.getDataMap().putAsset(i + "dayIcon", dayIcon);

            days[i].getNightIcon().ensureLoaded(this);
            Asset nightIcon = bitmapToAsset(days[i].getNightIcon().getBitmap());
            dataMap.getDataMap().putAsset(i + "nightIcon", nightIcon);
        }

        PutDataRequest request = dataMap.asPutDataRequest();

        Wearable.DataApi.putDataItem(apiClient, request)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(@NonNull DataApi.DataItemResult dataItemResult) {
                        Log.e("WearUpdateService", pathPrefix + "/forecast: "
                                + (dataItemResult.getStatus().isSuccess() ? "success" : "failed")
                                +", status: " + dataItemResult.getStatus().getStatusCode());
                    }
                });
    }

    private void sendErrorNotice() {
        Log.e("WearUpdateService", "Failed to download forecast.");
        if (!apiClient.isConnected()) {
            Log.e("WearUpdateService", "Not connected to Google API client.");
            return;
        }
        // The notice carries only a timestamp; the "/app/error" path itself signals the failure.
        PutDataMapRequest dataMap = PutDataMapRequest.create("/app/error");
        dataMap.getDataMap().putLong("timeStamp", System.currentTimeMillis());

        PutDataRequest request = dataMap.asPutDataRequest();

        Wearable.DataApi.putDataItem(apiClient, request)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(@NonNull DataApi.DataItemResult dataItemResult) {
                        Log.e("WearUpdateService", "/app/error: "
                                + (dataItemResult.getStatus().isSuccess() ? "success" : "failed")
                                +", status: " + dataItemResult.getStatus().getStatusCode());
                    }
                });
    }

    private static Asset bitmapToAsset(Bitmap bitmap) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect. The whole image is
        // encoded in memory and wrapped as an Asset that travels with the data item.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);

        return Asset.createFromBytes(byteStream.toByteArray());
    }

}
