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

import c1.d_2;
import c1.e_2;

import g1.h_2;
import g1.i_2;
import g1.l_2;
import g1.m_2;
import g1.r_2;
import g1.s_2;
import g1.t_2;

import java.util.List;

import n0.f_2;
import n0.k_2;

import p0.g_2;

public class WeatherActivity extends Activity
        implements f_2.b_2,
        f_2.c_2,
        d_2,
        g1.f_2.b_2 {

    private f_2 apiClient;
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
    private WeatherData forecast = new WeatherData();
    private Handler handler;
    /**
     * Written from background threads and read in the handler's runnables, so it is volatile. It
     * is true from requestForecast until one of the four known data paths arrives.
     */
    private volatile boolean requestPending = false;
    /**
     * While true, updateViews does nothing, so the retry screen stays up until retry() clears this
     * flag.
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

        // The placeholder shows only while waiting with no location yet. Once a location has
        // arrived, it stays visible during later requests.
        locationText.setText(requestPending && forecast.location == null  ? "Loading..." : forecast.location);
        tempText.setText(forecast.temp + forecast.tempDegree);

        windIcon.setVisibility(forecast.wind == null ? GONE : VISIBLE);

        windText.setText(forecast.windDirShort + " " + forecast.wind);
        conditionsText.setText(forecast.conditions);
        hazardLayout.setVisibility(forecast.hazards ? VISIBLE : GONE);

        if (forecast.currentIcon != null)
            currentIcon.setImageBitmap(forecast.currentIcon);
    }

    Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            // A reply already arrived, so the timeout has nothing to do.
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
        // Created in onCreate, so posted runnables run on this activity's thread and touch views
        // there. Background threads reach the UI only through it.
        handler = new Handler();

        apiClient = new f_2.a_2(this)
                .a((n0.a_2) t_2.f)
                .a((n0.a_2) e_2.a)
                .b(this)
                .c(this)
                .d();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops a pending timeout from showing the retry screen while paused.
        handler.removeCallbacks(retryRunnable);
        t_2.a.a(apiClient, this);
        apiClient.f();
    }

    @Override
    protected void onResume() {
        super.onResume();

        apiClient.e();
    }

    @Override
    public void c(h_2 dataEventBuffer) {
        if (!apiClient.k()) {
            Log.e("WeatherActivity", "Not connected to Google API client.");
            return;
        }

        Log.e("WeatherActivity", "onDataChanged()");
        List<g1.g_2> events = g_2.a(dataEventBuffer);

        for(g1.g_2 dataEvent : events) {
            Uri uri = dataEvent.c().i();
            String path = uri.getPath();

            l_2 dataMap = m_2.a(dataEvent.c()).b();

            Log.d("WeatherActivity", "onDataChanged: " + path);
            if (path.equals("/app/current")) {
                forecast.fromDataMap(dataMap);
                handler.post(updateRunnable);
            } else if (path.equals("/app/currentIcon")) {
                forecast.loadCurrentIcon(apiClient, dataMap, handler, updateRunnable);
            } else if (path.equals("/app/days")) {
                forecast.loadDays(dataMap);
                handler.post(updateRunnable);
            } else if (path.equals("/app/dayIcons")) {
                forecast.loadDayIcons(apiClient, dataMap, handler, updateRunnable);
            } else {
                // errors and unknown paths leave the request pending
                if (path.equals("/app/error")) {
                    // Drops the pending 10 second timeout and shows the retry screen at once.
                    // Removing it first keeps it from running a second time later.
                    handler.removeCallbacks(retryRunnable);
                    handler.post(retryRunnable);
                }
                continue;
            }

            // Reached only for the four known paths. After this, the retry timeout returns early.
            requestPending = false;
        }
    }

    @Override
    public void a(int i) {
        Log.d("WeatherActivity", "onConnectionSuspended(): Connection to Google API client was suspended");
    }

    @Override
    public void e(Bundle bundle) {
        Log.d("WeatherActivity", "onConnected(): Successfully connected to Google API client");

        t_2.a.d(apiClient, this);

        new Thread() {
            @Override
            public void run() {
                g1.k_2 result =
                        (g1.k_2) t_2.a.e(apiClient).c();

                // Only current conditions and their icon are restored from stored items here. Day
                // data waits for change events.
                if (result.l().q()) {
                    if (result.getCount() > 0) {
                        List events = g_2.a(result);
                        result.e();

                        for (i_2 event : (List<i_2>) events) {
                            Uri uri = event.i();
                            String path = uri.getPath();

                            l_2 dataMap = m_2.a(event).b();

                            if (path.equals("/app/current")) {
                                forecast.fromDataMap(dataMap);
                                handler.post(updateRunnable);
                            } else if (path.equals("/app/currentIcon")) {
                                forecast.loadCurrentIcon(apiClient, dataMap, handler, updateRunnable);
                            }
                        }
                    }
                }

                // Milliseconds since the last stored update, so 90500 logs "90 seconds". timeStamp
                // stays 0 until fromDataMap runs.
                long ts = System.currentTimeMillis() - forecast.timeStamp;
                Log.d("WeatherActivity", forecast.timeStamp > 0 ? "Last update " + ts / 1000 + " seconds ago" : "Unknown last update");

                // Armed before the request, so a reply that never comes shows the retry screen
                // after 10 seconds.
                handler.postDelayed(retryRunnable, 10000); // 10 seconds
                requestForecast(null);
            }
        }.start();
    }

    @Override
    public void d(m0.a_2 connectionResult) {
        Log.e("WeatherActivity", "onConnectionFailed(): Failed to connect, with result: " + connectionResult);

        m0.d_2.n().o(this, connectionResult.m(), 0);
    }

    @Override
    public void b(Location location) {
    }

    private void requestForecast(Location location) {
        Log.d("WeatherActivity", "requesting forecast_row");

        // Set before sending, so the timeout and the loading label see the request as pending.
        requestPending = true;

        r_2 appRequest = r_2.b("/app/request");
        r_2 request = appRequest;
        request.c().w("timeStamp", System.currentTimeMillis());

        // With null, which every caller here passes, only timeStamp is sent.
        if (location != null) {
            request.c().y("provider", location.getProvider());
            request.c().r("lat", location.getLatitude());
            request.c().r("lon", location.getLongitude());
            request.c().r("accuracy", location.getAccuracy());
            request.c().r("altitude", location.getAltitude());
        }

        s_2 requestData = request.a();
        t_2.a.b(apiClient, requestData)
                .d(new k_2<g1.f_2.a_2>() {
                    @Override
                    public void a(g1.f_2.a_2 dataItemResult) {
                        Log.e("WeatherActivity", "/app/request: " + (dataItemResult.l().q() ? "success" : "failed") + ", status: " + dataItemResult.l().n());
                    }
                });
    }

    public void retry(View v) {
        // Re-enables updateViews and re-arms the same 10 second timeout used on connect.
        errorShown = false;
        loadingProgress.setVisibility(VISIBLE);
        retryLayout.setVisibility(GONE);
        handler.postDelayed(retryRunnable, 10000); // 10 seconds
        requestForecast(null);
    }
}
