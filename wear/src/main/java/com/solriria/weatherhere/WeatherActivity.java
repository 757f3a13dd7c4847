/*
 * Shows current weather on a watch from data items that the phone side writes. Each resume
 * connects a GoogleApiClient, and onConnected adds the data listener. A worker thread then applies
 * the stored /app/current and /app/currentIcon items, arms a 10-second timer and writes an
 * /app/request item. onDataChanged fills the shared WeatherInfo from replies and posts updateViews
 * to the handler. An /app/error item, or the timer firing while requestPending is still true,
 * shows the retry layout until retry is tapped, and each pause cancels the timer and disconnects.
 */
package com.solriria.weatherhere;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.wearable.view.BoxInsetLayout;
import android.support.wearable.view.WatchViewStub;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.data.FreezableUtils;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class WeatherActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        DataApi.DataListener {

    /**
     * Built once in onCreate, connected on each resume and disconnected on each pause.
     */
    private GoogleApiClient apiClient;
    private ProgressBar loadingProgress;
    private BoxInsetLayout currentLayout;
    private BoxInsetLayout retryLayout;
    private TextView locationText;
    private TextView tempText;
    private TextView windText;
    private TextView conditionsText;
    private LinearLayout hazardLayout;
    private ImageView currentIcon;
    private ImageView windIcon;
    /**
     * Filled both from onDataChanged and from the onConnected worker thread, and read by
     * updateViews on the handler's thread.
     */
    private WeatherInfo forecast = new WeatherInfo();
    private Handler handler;
    /**
     * Set true by requestForecast on the worker thread or in retry, and cleared by each handled
     * reply path in onDataChanged.
     */
    private volatile boolean requestPending = false;
    /**
     * Once retryRunnable sets this, updateViews does nothing until retry clears it, so late data
     * cannot hide the retry layout.
     */
    private volatile boolean errorShown = false;

    Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            updateViews();
        }
    };

    private void updateViews() {
        if (errorShown) {
            return;
        }

        loadingProgress.setVisibility(requestPending ? VISIBLE : GONE);
        currentLayout.setVisibility(VISIBLE);
        retryLayout.setVisibility(GONE);

        // "Loading..." shows only while a request is pending and no location has arrived yet;
        // otherwise the view gets forecast.location, which may be null.
        locationText.setText(requestPending && forecast.location == null  ? "Loading..." : forecast.location);
        tempText.setText(forecast.temp == null ? "" : forecast.temp + forecast.tempDegree);

        windIcon.setVisibility(forecast.wind == null ? GONE : VISIBLE);

        windText.setText(forecast.wind == null ? "" : forecast.windDirShort + " " + forecast.wind);
        conditionsText.setText(forecast.conditions);
        hazardLayout.setVisibility(forecast.hazards ? VISIBLE : GONE);

        // A null icon leaves the previous bitmap in place.
        if (forecast.icon != null)
            currentIcon.setImageBitmap(forecast.icon);
    }

    Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // A reply that already cleared requestPending turns a late timer or error post into a
            // no-op.
            if (!requestPending)
                return;
            loadingProgress.setVisibility(GONE);
            retryLayout.setVisibility(VISIBLE);
            errorShown = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        // The view fields stay null until the stub calls back; only the progress bar is shown at
        // first.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                loadingProgress = (ProgressBar) stub.findViewById(R.id.loadingProgress);
                currentLayout = (BoxInsetLayout) stub.findViewById(R.id.currentLayout);
                retryLayout = (BoxInsetLayout) stub.findViewById(R.id.retryLayout);
                locationText = (TextView) stub.findViewById(R.id.locationText);
                tempText = (TextView) stub.findViewById(R.id.tempText);
                windText = (TextView) stub.findViewById(R.id.windText);
                conditionsText = (TextView) stub.findViewById(R.id.conditionsText);
                hazardLayout = (LinearLayout) stub.findViewById(R.id.hazardLayout);
                currentIcon = (ImageView) stub.findViewById(R.id.currentIcon);
                windIcon = (ImageView) stub.findViewById(R.id.windIcon);

                loadingProgress.setVisibility(VISIBLE);
                retryLayout.setVisibility(GONE);
                currentLayout.setVisibility(GONE);
            }
        });
        // Created on onCreate's thread, so runnables posted from the worker thread or listeners
        // run on that thread, where views may be changed.
        handler = new Handler();

        apiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cancelling the timer keeps it from showing the retry layout while paused; the listener
        // is removed before the client disconnects.
        handler.removeCallbacks(retryRunnable);
        Wearable.DataApi.removeListener(apiClient, this);
        apiClient.disconnect();
    }

    @Override
    protected void onResume() {
        super.onResume();

        apiClient.connect();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEventBuffer) {
        if (!apiClient.isConnected()) {
            Log.e("WeatherActivity", "Not connected to Google API client.");
            return;
        }

        Log.e("WeatherActivity", "onDataChanged()");
        // Frozen copies, so the events stay usable apart from the buffer.
        List<DataEvent> events = FreezableUtils.freezeIterable(dataEventBuffer);

        for(DataEvent dataEvent : events) {
            Uri uri = dataEvent.getDataItem().getUri();
            String path = uri.getPath();

            DataMap dataMap = DataMapItem.fromDataItem(dataEvent.getDataItem()).getDataMap();

            Log.d("WeatherActivity", "onDataChanged: " + path);
            // Current and days data update the model and redraw at once. The icon paths pass
            // apiClient, handler and updateRunnable on to WeatherInfo's loaders.
            if (path.equals("/app/current")) {
                forecast.updateCurrent(dataMap);
                handler.post(updateRunnable);
            } else if (path.equals("/app/currentIcon")) {
                forecast.loadIconAsync(apiClient, dataMap, handler, updateRunnable);
            } else if (path.equals("/app/days")) {
                forecast.updateDays(dataMap);
                handler.post(updateRunnable);
            } else if (path.equals("/app/dayIcons")) {
                forecast.loadDayIconsAsync(apiClient, dataMap, handler, updateRunnable);
            } else {
                // errors and unknown paths leave the request pending
                if (path.equals("/app/error")) {
                    // Any timer still queued is dropped and the retry layout is shown right away,
                    // once. The continue below keeps requestPending true, so retryRunnable's check
                    // passes.
                    handler.removeCallbacks(retryRunnable);
                    handler.post(retryRunnable);
                }
                continue;
            }

            // Any of the four data paths counts as the reply to the pending request.
            requestPending = false;
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("WeatherActivity", "onConnectionSuspended(): Connection to Google API client was suspended");
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d("WeatherActivity", "onConnected(): Successfully connected to Google API client");

        // The listener is added before the stored items are read, so an item that changes during
        // that read still arrives through onDataChanged.
        Wearable.DataApi.addListener(apiClient, this);

        // await() blocks until the result is ready, so the read runs on a new thread rather than
        // the main thread.
        new Thread() {
            @Override
            public void run() {
                DataItemBuffer result =
                        (DataItemBuffer) Wearable.DataApi.getDataItems(apiClient).await();

                if (result.getStatus().isSuccess()) {
                    // Only current conditions and their icon are applied from stored items; day
                    // data comes only through onDataChanged.
                    if (result.getCount() > 0) {
                        List events = FreezableUtils.freezeIterable(result);

                        for (DataItem event : (List<DataItem>) events) {
                            Uri uri = event.getUri();
                            String path = uri.getPath();

                            DataMap dataMap = DataMapItem.fromDataItem(event).getDataMap();

                            if (path.equals("/app/current")) {
                                forecast.updateCurrent(dataMap);
                                handler.post(updateRunnable);
                            } else if (path.equals("/app/currentIcon")) {
                                forecast.loadIconAsync(apiClient, dataMap, handler, updateRunnable);
                            }
                        }
                    }
                }
                // Released whether or not the read succeeded.
                result.release();

                // Milliseconds since the last stored update, so 90500 logs "90 seconds". timeStamp
                // stays 0 until updateCurrent runs.
                long ts = System.currentTimeMillis() - forecast.timeStamp;
                Log.d("WeatherActivity", forecast.timeStamp > 0 ? "Last update " + ts / 1000 + " seconds ago" : "Unknown last update");

                // Armed before the request is sent: if no reply clears requestPending within 10
                // seconds, the retry layout appears.
                handler.postDelayed(retryRunnable, 10000); // 10 seconds
                requestForecast(null);
            }
        }.start();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("WeatherActivity", "onConnectionFailed(): Failed to connect, with result: " + connectionResult);

        // Lets the services library show its resolution dialog for the error code, with request
        // code 0.
        GoogleApiAvailability.getInstance().showErrorDialogFragment(this, connectionResult.getErrorCode(), 0);
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    private void requestForecast(Location location) {
        Log.d("WeatherActivity", "requesting forecast_row");

        requestPending = true;

        // The current time makes each request's data differ from the last, so the write counts as
        // a change even when nothing else differs.
        PutDataMapRequest appRequest = PutDataMapRequest.create("/app/request");
        PutDataMapRequest request = appRequest;
        request.getDataMap().putLong("timeStamp", System.currentTimeMillis());

        // Both callers pass null, so requests carry only the time stamp.
        if (location != null) {
            request.getDataMap().putString("provider", location.getProvider());
            request.getDataMap().putDouble("lat", location.getLatitude());
            request.getDataMap().putDouble("lon", location.getLongitude());
            request.getDataMap().putDouble("accuracy", location.getAccuracy());
            request.getDataMap().putDouble("altitude", location.getAltitude());
        }

        PutDataRequest requestData = request.asPutDataRequest();
        // The callback only logs. A failed write leaves requestPending set, so the timer still
        // leads to the retry layout.
        Wearable.DataApi.putDataItem(apiClient, requestData)
                .setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult dataItemResult) {
                        Log.e("WeatherActivity", "/app/request: " + (dataItemResult.getStatus().isSuccess() ? "success" : "failed") + ", status: " + dataItemResult.getStatus().getStatusCode());
                    }
                });
    }

    public void retry(View v) {
        // Clears errorShown so later updates draw again, shows progress and re-arms the 10-second
        // timer before asking again.
        errorShown = false;
        loadingProgress.setVisibility(VISIBLE);
        retryLayout.setVisibility(GONE);
        handler.postDelayed(retryRunnable, 10000); // 10 seconds
        requestForecast(null);
    }
}
