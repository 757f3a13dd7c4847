/*
 * Shows weather imagery on a Google map as tile overlays, with a side drawer of controls for the
 * imagery provider, layer, opacity, hazard, warning, county and saved-location layers, and a
 * player that steps through timed frames. Settings live in the "mapsSettings" preferences. Each
 * control saves its value, then either shows or hides one overlay or rebuilds them all through
 * reloadMap and loadMap. loadMap picks between one static overlay (loadLayer) and an
 * AnimatedTileOverlay (startAnimation), whose frame times are fetched on a background thread and
 * handed back through Runnables posted to the handler. The map arrives asynchronously: until
 * onMapReady sets googleMap, load and onVisible only leave a "loadOnCreate" argument that
 * onMapReady acts on.
 */
package com.solriria.weatherhere.maps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.WeatherApplication;
import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.util.CustomDrawerLayout;
import com.solriria.weatherhere.util.FileContainer;

import app.cache.CountyLinesProvider;
import app.cache.GoesSatelliteProvider;
import app.cache.MapTileProvider;
import app.cache.MesonetProvider;
import app.cache.NowCoastForecastProvider;
import app.cache.NowCoastLongDurationHazardsProvider;
import app.cache.NowCoastProvider;
import app.cache.NowCoastShortHazardsProvider;
import app.cache.NwsRadarProvider;
import app.cache.ObservationProduct;
import app.cache.RadarProduct;
import app.cache.SatelliteProduct;
import app.cache.StormTrackingProduct;
import app.nws.ForecastMetadataParser;
import app.nws.NwsUrls;
import app.util.DateParser;

import analytics.Analytics;
import analytics.HelpSpinnerAdapter;

import ui.DialogActivity;
import ui.ForecastSource;

import tabs.RadarTab;

/**
 * The host given to onAttach must be a DialogActivity. It receives update times, location names
 * and details, and it supplies saved locations and the current location.
 */
public class MapsFragment extends Fragment implements ForecastSource, RadarTab, OnMapReadyCallback {

    /**
     * Entries must match the case labels in createLayer exactly, because the selected spinner text
     * is what picks the tile provider. The saved "mapProvider" preference is matched against this
     * array, and an unknown value falls back to index 0.
     */
    private static final String[] providerNames = WeatherApplication.isBeta
            ? new String[]{"Radar", "Satellite", "Observations", "Forecasts", "Storm Tracking", "NWS IDP", "Mesonet", "Colorized Satellite"}
            : new String[]{"Radar", "Satellite", "Observations", "Forecasts", "Storm Tracking", "NWS IDP", "Mesonet", "Colorized Satellite"};

    private Spinner providerSpinner, imageTypeSpinner, mapTypeSpinner;
    private HelpSpinnerAdapter imageLayerAdapter;
    private SeekBar opacitySeekBar, hazardsLongOpacitySeekBar, hazardsShortOpacitySeekBar;
    private CheckBox myLocationCheckBox, savedLocationsCheckBox, legendCheckBox, legacyWarningsCheckBox;
    private CheckBox hazardsLongCheckBox, hazardsShortCheckBox, countyLinesCheckBox, highResCheckBox;

    private ImageButton playButton;
    private SeekBar frameSeekBar, animSpeedSeekBar;
    private TextView statusText, animSpeedText;
    private ImageView legendImage, expandedLegendImage, warningLegendImage;
    private LinearLayout statusLayout;
    private CustomDrawerLayout drawerLayout;

    private GoogleMap googleMap;
    /**
     * Null while saved-location markers are hidden; otherwise one marker per saved coordinate, all
     * removed and rebuilt together by updateSavedLocations.
     */
    private Marker[] markers;
    /**
     * Last location passed to load or adopted from the my-location dot. onVisible compares against
     * it to decide whether to recenter, and updateUserLocation uses it to decide whether to look
     * up a new place name.
     */
    private Location lastLocation;

    /**
     * Bound to the looper of the thread that builds the fragment. Background threads post their
     * results here so that views are touched only from that thread.
     */
    private Handler handler = new Handler();

    private DialogActivity contentListener;
    private SharedPreferences prefs;

    /**
     * Position of the image layer last acted on. The layer spinner's listener ignores selections
     * at this position, which keeps programmatic setSelection calls from causing reloads.
     */
    private int imageTypeIndex;
    /**
     * Overlay of a non-animated layer. It is hidden while the animator shows frames, and loadLayer
     * shows it again instead of rebuilding it while it still exists.
     */
    private TileOverlay frameOverlay;
    private MapTileProvider currentLayer;
    private TileOverlay hazardsLongOverlay, hazardsShortWatchOverlay, hazardsShortWarningOverlay, countyLinesOverlay;
    private NowCoastShortHazardsProvider watchesLayer, warningsLayer;
    private NowCoastLongDurationHazardsProvider hazardsLongTileLayer;
    private HazardLoader featureInfo;
    private WarningLoader legacyWarningsLayer;
    /**
     * Set by load so that the next startAnimation fetches frame times again even when the animator
     * already holds frames; startAnimation clears it.
     */
    private boolean reloadPending;

    private AnimatedTileOverlay animator;
    private MapsViewState viewState;
    /**
     * Written on a background thread in startAnimation and read on the handler thread in
     * loadFramesRunnable. It is also saved in MapsViewState, so a recreated fragment can reload
     * frames without fetching times.
     */
    private long[] frameTimes;
    /**
     * Written by the thread in fetchCurrentTime and shown by timeStopRunnable.
     */
    private long currentTimeStop;

    private int frameIndex = 0;
    /**
     * The frame loop keeps reposting itself only while this is true.
     */
    private volatile boolean animating = false;

    /**
     * Set only when setupMap had to add a new map fragment, so onMapReady centers on the host's
     * location once and not on every map callback.
     */
    private boolean centerOnStart = false;
    /**
     * A frame position restored from saved state, used once by the next startAnimation; -1 means
     * there is none.
     */
    private int pendingFrame = -1;

    /**
     * Starts loading frames for the selected provider and layer once startAnimation has set the
     * status to "Loading". The non-empty status check and the hidden static overlay check make it
     * do nothing when the user cleared the status by stopping the load, or when a static layer is
     * showing. When loading finishes, frameReadyRunnable starts playback.
     */
    private final Runnable loadFramesRunnable = new Runnable() {
        @Override
        @SuppressLint("SetTextI18n")
        public void run() {
            if (getActivity() == null || getView() == null || googleMap == null)
                return;
            // Missing or empty times lead to the error state rather than to an animator with no
            // frames.
            if (frameTimes == null || frameTimes.length == 0) {
                loadErrorRunnable.run();
                return;
            }
            if (!statusText.getText().equals("") && (frameOverlay == null || !frameOverlay.isVisible())) {
                statusText.setText("Loading...");
                animator.loadFrames(frameTimes, opacitySeekBar, providerSpinner.getSelectedItem().toString(), contentListener, imageTypeSpinner.getSelectedItem().toString(), getImageFormat());
                // A negative legend id becomes 0, which clears the legend image.
                legendImage.setImageResource(Math.max(animator.getLegendImage(), 0));
                // Frames may already be in place; then playback starts at once instead of waiting
                // for a load callback.
                if (animator.allFramesLoaded()) {
                    frameReadyRunnable.run();
                } else {
                    animator.setOnLoadedListener(frameReadyRunnable);
                }
            }
        }
    };

    /**
     * Error path of startAnimation and loadFramesRunnable: stops the loop, shows "Error" and
     * resets the play button so the user can try again.
     */
    private final Runnable loadErrorRunnable = new Runnable() {
        @Override
        @SuppressLint("SetTextI18n")
        public void run() {
            // This is posted from a background thread, so the fragment may have left its activity
            // by the time it runs.
            if (getActivity() == null || isDetached())
                return;
            animating = false;
            statusText.setText("Error");
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.play));
            Toast.makeText(getActivity(), "Error loading map frames.", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Runs when every frame has loaded. The update time is posted rather than set directly, so the
     * host is called from the handler's thread.
     */
    private final Runnable frameReadyRunnable = new Runnable() {
        @Override
        public void run() {
            if (contentListener != null && getContext() != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (contentListener == null || getActivity() == null)
                            return;
                        contentListener.setUpdateTime(DateParser.formatUpdateTime(System.currentTimeMillis(), getActivity()), MapsFragment.this);
                    }
                });
            }
            // Restarts at the first frame. startAnimation then finds a non-empty animator and
            // either loops from 0 or, when paused, shows the newest frame.
            frameIndex = 0;
            startAnimation();
        }
    };

    /**
     * showFrame takes a completion callback; this one does nothing.
     */
    private final Runnable emptyRunnable = new Runnable() {
        @Override
        public void run() { }
    };

    /**
     * One step of the playback loop: shows frameIndex, moves the seek bar, then schedules itself
     * again.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            if (animating && animator.isAttached()) {
                animator.showFrame(frameIndex, emptyRunnable);
                frameSeekBar.setProgress(frameIndex);
                // With speed progress 0, 1 and 2 the delay is (2-0)*300+100 = 700, 400 and 100 ms.
                // On the last frame it doubles, for example to 800 ms at medium speed, before
                // wrapping to frame 0.
                int delayPerFrame = (-animSpeedSeekBar.getProgress() + 2) * 300 + 100;
                if (frameIndex == animator.getFrameCount() - 1) {
                    frameIndex = 0;
                    delayPerFrame *= 2;
                } else {
                    ++frameIndex;
                }
                handler.postDelayed(this, delayPerFrame);
            } else if (animating){
                Log.d("MapsFragmentNew", "isAnimated: delaying...");
                handler.postDelayed(this, 200);
            }
        }
    };

    /**
     * Completion callback of a static layer. It first unregisters itself, so later tile loads do
     * not report again until loadLayer sets it anew; it then posts the update time to the host.
     */
    private final Runnable layerUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            currentLayer.setCompletionCallback(null);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (contentListener == null)
                        return;
                    contentListener.setUpdateTime(DateParser.formatUpdateTime(System.currentTimeMillis(), (Context) contentListener), MapsFragment.this);
                }
            });
        }
    };

    /**
     * Puts the latest time found by fetchCurrentTime into the status text. It is posted to the
     * handler because that time is read on another thread.
     */
    private final Runnable timeStopRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null)
                return;
            Log.d("MapsFragmentNew", "currentTimeStop: " + currentTimeStop);
            statusText.setText(DateParser.formatTime(currentTimeStop, getActivity()));
        }
    };

    /**
     * Either a fine or a coarse grant counts as permission. When neither is granted and
     * showRequest is true, only fine location is requested, with request code 67, and the answer
     * arrives in onRequestPermissionsResult. onMapReady and onHiddenChanged pass false so they
     * never prompt.
     */
    private boolean checkLocationPermission(boolean showRequest) {
        if (getContext() == null || getActivity() == null) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (showRequest)
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 67);
            Log.d("MapsFragmentNew", "Maps location permission request failed");
            return false;
        }
    }

    /**
     * A null location maps to the fixed coordinate (40.0, -100), so camera moves and log lines
     * always have a position.
     */
    private LatLng toLatLng(Location location) {
        if (location == null) {
            return new LatLng(40.0, -100);
        } else {
            return new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    /**
     * Called on a background thread by startAnimation. When no static layer was built yet, it
     * makes a throwaway provider for the spinner's current provider. NowCoast providers supply
     * their own time stops, and Mesonet gets a fixed eleven-value array. Any provider reporting
     * supportsAnimation, and every other provider, yields null, which startAnimation turns into
     * the error state.
     */
    private long[] getFrameTimes() {
        MapTileProvider layer = currentLayer == null ? createLayerFor(providerSpinner.getSelectedItem().toString()) : currentLayer;
        if (layer.supportsAnimation()) {
            return null;
        } else if (layer instanceof NowCoastProvider) {
            return ((NowCoastProvider) layer).getTimeStops();
        } else if (layer instanceof MesonetProvider) {
            return new long[]{0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50};
        } else {
            return null;
        }
    }

    /**
     * -1 means the current layer cannot report a latest time; fetchCurrentTime then leaves the
     * status unchanged.
     */
    private long getLatestTime() {
        return currentLayer instanceof NowCoastProvider ? ((NowCoastProvider) currentLayer).getLatestTime() : -1;
    }

    /**
     * Static factory keyed by the display names in providerNames; a name with no match returns
     * null. Storm Tracking always uses "png32", and the Mesonet and Colorized Satellite providers
     * take no format, so the high-resolution box affects only the other providers.
     */
    static MapTileProvider createLayer(String providerName, String layer, String imageFormat, SeekBar opacitySeekBar, DialogActivity contentListener) {
        switch (providerName) {
            case "Radar":
                return new RadarProduct(layer, opacitySeekBar, contentListener, imageFormat);
            case "Satellite":
                return new SatelliteProduct(layer, opacitySeekBar, contentListener, imageFormat);
            case "Observations":
                return new ObservationProduct(layer, opacitySeekBar, contentListener, imageFormat);
            case "Forecasts":
                return new NowCoastForecastProvider(layer, opacitySeekBar, contentListener, imageFormat);
            case "Storm Tracking":
                return new StormTrackingProduct(layer, opacitySeekBar, contentListener, "png32");
            case "NWS IDP":
                return new NwsRadarProvider(layer, opacitySeekBar, contentListener, imageFormat);
            case "Mesonet":
                return new MesonetProvider(layer, opacitySeekBar, contentListener);
            case "Colorized Satellite":
                return new GoesSatelliteProvider(layer, opacitySeekBar, contentListener);
            default:
                return null;
        }
    }

    /**
     * Mesonet and NWS IDP return before any thread starts. For other providers the latest time is
     * read on a new thread; any exception is printed and the status text stays as it was.
     */
    private void fetchCurrentTime() {
        if (providerSpinner.getSelectedItem().equals("Mesonet") || providerSpinner.getSelectedItem().equals("NWS IDP")) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long latestTime = getLatestTime();
                    if (latestTime != -1) {
                        currentTimeStop = latestTime;
                        handler.post(timeStopRunnable);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The overlay is built on the first call made while the box is checked, and is only shown or
     * hidden afterwards. Its provider therefore keeps the opacity bar and image format from
     * creation until reloadMap removes it and nulls the field. A zIndex of -0.5 draws it beneath
     * the main layer (default 0) and the county lines (0.5).
     */
    private void updateLongHazards() {
        if (googleMap == null)
            return;
        updateLegendVisibility();
        if (!hazardsLongCheckBox.isChecked()) {
            if (hazardsLongOverlay != null) {
                hazardsLongOverlay.setVisible(false);
            }
            return;
        } else if (hazardsLongOverlay != null) {
            hazardsLongOverlay.setVisible(true);
            return;
        }

        hazardsLongTileLayer = new NowCoastLongDurationHazardsProvider(null, hazardsLongOpacitySeekBar, contentListener, getImageFormat());
        TileOverlayOptions options = new TileOverlayOptions();
        options.tileProvider(hazardsLongTileLayer);
        options.zIndex(-0.5f);
        hazardsLongOverlay = googleMap.addTileOverlay(options);
    }

    /**
     * Follows the same show, hide or build pattern as updateLongHazards, for two overlays made
     * together: watches and warnings, each a NowCoastShortHazardsProvider on its own layer,
     * sharing one opacity bar. They are created and removed as a pair, so a non-null watch overlay
     * is taken to mean the warning overlay exists too.
     */
    private void updateShortHazards() {
        if (googleMap == null)
            return;
        updateLegendVisibility();
        if (!hazardsShortCheckBox.isChecked()) {
            if (hazardsShortWatchOverlay != null) {
                hazardsShortWatchOverlay.setVisible(false);
            }
            if (hazardsShortWarningOverlay != null) {
                hazardsShortWarningOverlay.setVisible(false);
            }
            return;
        } else if (hazardsShortWatchOverlay != null) {
            hazardsShortWatchOverlay.setVisible(true);
            hazardsShortWarningOverlay.setVisible(true);
            return;
        }

        watchesLayer = new NowCoastShortHazardsProvider(null, hazardsShortOpacitySeekBar, contentListener, getImageFormat());
        watchesLayer.setLayer("wwa_meteoceanhydro_shortduration_hazards_watches_time");
        TileOverlayOptions watchesOptions = new TileOverlayOptions();
        watchesOptions.tileProvider(watchesLayer);
        watchesOptions.zIndex(-0.5f);
        hazardsShortWatchOverlay = googleMap.addTileOverlay(watchesOptions);

        warningsLayer = new NowCoastShortHazardsProvider(null, hazardsShortOpacitySeekBar, contentListener, getImageFormat());
        warningsLayer.setLayer("wwa_meteoceanhydro_shortduration_hazards_warnings_time");
        TileOverlayOptions warningsOptions = new TileOverlayOptions();
        warningsOptions.tileProvider(warningsLayer);
        warningsOptions.zIndex(-0.5f);
        hazardsShortWarningOverlay = googleMap.addTileOverlay(warningsOptions);
    }

    /**
     * The loader is created on first use and kept across calls. loadWarnings receives the check
     * box and reads its state itself.
     */
    private void updateLegacyWarnings() {
        if (legacyWarningsLayer == null)
            legacyWarningsLayer = new WarningLoader();
        legacyWarningsLayer.loadWarnings(googleMap, legacyWarningsCheckBox, contentListener);
        updateLegendVisibility();
    }

    /**
     * Entry point after reloadMap or load. Unless the status starts with "Loading", it resumes
     * animation when the frame bar is shown or an animator exists, and otherwise builds the static
     * layer. The hazard, warning and county layers are refreshed in every case. During a load from
     * load(), reloadPending leaves animating as it was, so a paused player stays paused while its
     * frames refresh.
     */
    private void loadMap() {
        Log.d("MapsFragmentNew", "loadMap() called");
        if (googleMap == null)
            return;

        // A status of "Loading" or "Loading..." means frames are already on their way, and
        // starting again would begin a second load.
        if (!statusText.getText().toString().startsWith("Loading")) {
            if (frameSeekBar.getVisibility() == View.VISIBLE || animator != null) {
                if (!reloadPending)
                    animating = true;
                startAnimation();
            } else {
                loadLayer();
            }
        }
        updateLongHazards();
        updateShortHazards();
        updateLegacyWarnings();
        updateCountyLines();
    }

    /**
     * Called on each my-location change. It goes on only when the camera center is within .01 of
     * the new fix and the fix is not within 1 of lastLocation, both as GeoLocator.isWithinDistance
     * measures them. It then tells the host, shows "Updating location..." and fetches the points
     * URL for the fix. When that finishes, the host gets the parsed relative location and
     * elevation details, or "Not Available".
     */
    private void updateUserLocation(final Location location) {
        if (location == null)
            return;
        LatLng mapCenter = googleMap.getCameraPosition().target;
        if (!GeoLocator.isWithinDistance(GeoLocator.createUnknownLocation(mapCenter.latitude, mapCenter.longitude), location, .01)) {
            return;
        }
        if (!GeoLocator.isWithinDistance(lastLocation, location, 1)) {
            lastLocation = location;
            contentListener.onLocated(location);
            final String url = NwsUrls.pointsUrl(lastLocation);
            final FileContainer container = new FileContainer(new Handler());
            Runnable onFinished = new Runnable() {
                @Override
                public void run() {
                    contentListener.onLocated(location);
                    String pointInfo = ForecastMetadataParser.describeRelativeLocation(container.getContent(url));
                    if (pointInfo == null)
                        contentListener.setLocationName("Not Available");
                    else {
                        contentListener.setLocationName(pointInfo);
                        contentListener.setDetails(ForecastMetadataParser.describeWithElevation(container.getContent(url)));
                    }
                }
            };
            contentListener.setLocationName("Updating location...");
            container.fetch(url, onFinished);
        }
    }

    private void reloadMap() {
        Log.d("MapsFragmentNew", "reload map");
        // Tears down every overlay and the animator so loadMap rebuilds them with the current
        // provider, layer, opacity and image format.
        if (frameOverlay != null) {
            frameOverlay.remove();
        }
        frameOverlay = null;
        if (animator != null) {
            if (animator.isAttached())
                animator.clear();
        }
        animator = null;
        if (hazardsLongOverlay != null)
            hazardsLongOverlay.remove();
        hazardsLongOverlay = null;
        if (hazardsShortWarningOverlay != null)
            hazardsShortWarningOverlay.remove();
        hazardsShortWarningOverlay = null;
        if (hazardsShortWatchOverlay != null)
            hazardsShortWatchOverlay.remove();
        hazardsShortWatchOverlay = null;
        frameSeekBar.setVisibility(View.GONE);
        // An empty status lets loadMap proceed, and the hidden seek bar with a null animator
        // routes it to loadLayer.
        statusText.setText("");
        playButton.setImageDrawable(getResources().getDrawable(R.drawable.play));
        // Playback stops on every reload, and the play icon is reset to match.
        animating = false;
        loadMap();
    }

    /**
     * Spinner positions 0 to 3 map to GoogleMap map types 1 to 4 (normal, satellite, terrain,
     * hybrid), hence the +1. This runs from onActivityCreated and again from onMapReady; the
     * listener changes the map only once googleMap is set, and it saves the position on every
     * selection.
     */
    private void setupMapTypeSpinner() {
        if (getView() == null)
            return;
        Log.d("MapsFragmentNew", "setting google map type");
        mapTypeSpinner = getView().findViewById(R.id.mapGoogleMapType);
        String[] optionArray = new String[]{"Normal", "Satellite", "Terrain", "Hybrid"};
        ArrayAdapter<String> adapter = new HelpSpinnerAdapter(getActivity(), R.layout.spinner_layout, optionArray, "GOOGLE MAPS TYPE", -1, -1);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mapTypeSpinner.setAdapter(adapter);
        mapTypeSpinner.setSelection(prefs.getInt("googleMapType", 0), false);
        mapTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (googleMap != null
                        )
                    googleMap.setMapType(mapTypeSpinner.getSelectedItemPosition() + 1);
                prefs.edit().putInt("googleMapType", mapTypeSpinner.getSelectedItemPosition()).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Does nothing once a map is held. The map fragment is first looked up in the child fragment
     * manager, so a recreated fragment reuses the one restored with it; only a newly added one
     * sets centerOnStart. getMapAsync delivers the map to onMapReady.
     */
    private void setupMap() {
        Log.d("MapsFragmentNew", "setupMap() called");
        if (googleMap != null) {
            return;
        }
        FragmentManager fragmentManager = getChildFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.googleMapLayout);
        if (mapFragment == null) {
            Log.d("MapsFragmentNew", "create new mapFragment");
            mapFragment = SupportMapFragment.newInstance();
            fragmentManager.beginTransaction().add(R.id.googleMapLayout, mapFragment).commit();
            centerOnStart = true;
        }
        mapFragment.getMapAsync(this);
    }

    /**
     * Binds every drawer control, restores each from the preferences and attaches listeners that
     * save a new value before acting on it. state is the restored MapsViewState or null, and it
     * supplies the layer list and the selected layer index. prefs must already be loaded.
     */
    private void setupControls(final MapsViewState state) {
        providerSpinner = getView().findViewById(R.id.mapMapProvider);

        HelpSpinnerAdapter adapter = new HelpSpinnerAdapter(getActivity(), R.layout.spinner_layout, providerNames, "IMAGE TYPE", -1, R.string.image_provider_help);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        providerSpinner.setAdapter(adapter);
        // When nothing was saved, the default provider comes from the remote config key
        // "map_provider".
        final String defaultProvider = ((WeatherApplication) getContext().getApplicationContext()).getRemoteConfig().getString("map_provider");
        String savedProvider = prefs.getString("mapProvider", defaultProvider);
        int selectedIndex = 0;
        // The last matching name wins; with no match the spinner stays at index 0, "Radar".
        for (int i = 0; i < providerNames.length; i++) {
            if (savedProvider.equals(providerNames[i]))
                selectedIndex = i;
        }
        providerSpinner.setSelection(selectedIndex, false);
        Analytics.logSelectContent("MapsFragmentNew", "mapSavedProvider", savedProvider);
        providerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedProvider = ((Spinner) parent).getSelectedItem().toString();
                // Picking the provider that is already saved does nothing, including the spinner's
                // own first callback, so only a real change reloads.
                if (selectedProvider.equals(prefs.getString("mapProvider", defaultProvider))) {
                    Log.d("MapsFragmentNew", "mapProvider.OnItemSelected - skipping selection");
                    return;
                }
                Log.d("MapsFragmentNew", "mapProvider.OnItemSelected - " + selectedProvider);
                prefs.edit().putString("mapProvider", selectedProvider).apply();
                // Resets layer state. The single empty entry makes loadLayer, reached through
                // reloadMap, fill the spinner with the new provider's layer names.
                imageTypeIndex = 0;
                imageLayerAdapter.replaceItems(new String[]{""});
                imageTypeSpinner.setSelection(0, false);
                reloadMap();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        imageTypeSpinner = getView().findViewById(R.id.mapMapImageType);

        // Restored layer names keep the spinner's entries across recreation. Otherwise a single
        // empty entry waits for loadLayer to fill it.
        String[] layersArray = state != null ? state.layers : new String[]{""};
        imageLayerAdapter = new HelpSpinnerAdapter(getActivity(), R.layout.spinner_layout, layersArray, "IMAGE LAYER", -1, -1);
        imageLayerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        imageTypeSpinner.setAdapter(imageLayerAdapter);
        imageTypeIndex = state != null ? state.imageTypeIndex : 0;
        imageTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedLayer = (String) parent.getSelectedItem();
                Log.d("MapsFragmentNew", "noaaMapType.OnItemSelected - " + selectedLayer);
                // An equal position means nothing changed, as after the setSelection(0) made when
                // the provider changes.
                if (position == imageTypeIndex)
                    return;
                imageTypeIndex = position;
                // The empty placeholder entry never causes a reload.
                if (selectedLayer != null && !selectedLayer.isEmpty()) {
                    animating = false;
                    reloadMap();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        opacitySeekBar = getView().findViewById(R.id.mapMapOpacity);
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar moves in steps of ten: progress 7 is stored as 70 and restored by
                // dividing by 10, and 70 is the default.
                progress *= 10;
                if (fromUser) {
                    prefs.edit().putInt("opacity", progress).apply();
                    // Cached tiles are cleared so that no tile drawn at the old setting is reused
                    // after the reload.
                    MapTileProvider.tileCache.evictAll();
                    reloadMap();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Set after the listener is attached; fromUser is false here, so nothing is saved or
        // reloaded.
        opacitySeekBar.setProgress(prefs.getInt("opacity", 70) / 10);

        expandedLegendImage = getView().findViewById(R.id.mapExpandedLegend);
        legendImage = getView().findViewById(R.id.mapLegend);
        legendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLegend(true);
            }
        });
        warningLegendImage = getView().findViewById(R.id.mapWarningLegend);
        legendCheckBox = getView().findViewById(R.id.mapLegendLegend);
        legendCheckBox.setChecked(prefs.getBoolean("showLegend", true));
        legendCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateLegendVisibility();
            }
        });

        myLocationCheckBox = getView().findViewById(R.id.mapLayersLocation);
        myLocationCheckBox.setChecked(prefs.getBoolean("showMyLocation", true));
        myLocationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Without a map yet, only the preference is saved; onMapReady applies it later.
                if (googleMap != null) {
                    if (isChecked) {
                        if (checkLocationPermission(true)) {
                            googleMap.setMyLocationEnabled(true);
                        } else {
                            // Unchecking the box here runs this listener again with isChecked
                            // false.
                            myLocationCheckBox.setChecked(false);
                        }
                    } else
                        googleMap.setMyLocationEnabled(false);
                }
                updateLegendVisibility();
                prefs.edit().putBoolean("showMyLocation", isChecked).apply();
            }
        });

        savedLocationsCheckBox = getView().findViewById(R.id.mapLayersSavedLocations);
        savedLocationsCheckBox.setChecked(prefs.getBoolean("showSavedLocations", false));
        savedLocationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.edit().putBoolean("showSavedLocations", isChecked).apply();
                updateSavedLocations();
            }
        });

        legacyWarningsCheckBox = getView().findViewById(R.id.mapLayersWarnings);
        legacyWarningsCheckBox.setChecked(prefs.getBoolean("showLegacyWarnings", false));
        legacyWarningsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.edit().putBoolean("showLegacyWarnings", isChecked).apply();
                updateLegacyWarnings();
            }
        });

        hazardsLongCheckBox = getView().findViewById(R.id.mapLayersHazardsLong);
        hazardsLongCheckBox.setChecked(prefs.getBoolean("showHazardsLong", true));
        hazardsLongCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.edit().putBoolean("showHazardsLong", isChecked).apply();
                updateLongHazards();
                // When both hazard layers are off, any hazard marker is removed from the map.
                if (!isChecked && !hazardsShortCheckBox.isChecked() && featureInfo != null)
                    featureInfo.removeMarker();
            }
        });
        hazardsLongOpacitySeekBar = getView().findViewById(R.id.mapHazardsOpacityLong);
        hazardsLongOpacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress *= 10;
                if (fromUser) {
                    prefs.edit().putInt("hazardsLongOpacity", progress).apply();
                    MapTileProvider.tileCache.evictAll();
                    reloadMap();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The default of 50 restores as progress 5.
        hazardsLongOpacitySeekBar.setProgress(prefs.getInt("hazardsLongOpacity", 50) / 10);

        hazardsShortCheckBox = getView().findViewById(R.id.mapLayersHazardsShort);
        hazardsShortCheckBox.setChecked(prefs.getBoolean("showHazardsShort", true));
        hazardsShortCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.edit().putBoolean("showHazardsShort", isChecked).apply();
                updateShortHazards();
                if (!isChecked && !hazardsLongCheckBox.isChecked() && featureInfo != null)
                    featureInfo.removeMarker();
            }
        });
        hazardsShortOpacitySeekBar = getView().findViewById(R.id.mapHazardsOpacityShort);
        hazardsShortOpacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress *= 10;
                if (fromUser) {
                    prefs.edit().putInt("hazardsShortOpacity", progress).apply();
                    MapTileProvider.tileCache.evictAll();
                    reloadMap();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        hazardsShortOpacitySeekBar.setProgress(prefs.getInt("hazardsShortOpacity", 50) / 10);

        countyLinesCheckBox = getView().findViewById(R.id.mapLayersCounty);
        countyLinesCheckBox.setChecked(prefs.getBoolean("showCountyLines", false));
        countyLinesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.edit().putBoolean("showCountyLines", isChecked).apply();
                updateCountyLines();
            }
        });

        // Switching between "png8" and "png32" rebuilds every overlay through reloadMap. The box
        // is made visible explicitly in beta builds.
        highResCheckBox = getView().findViewById(R.id.mapHighRes);
        highResCheckBox.setChecked(prefs.getBoolean("highRes", false));
        highResCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                prefs.edit().putBoolean("highRes", isChecked).apply();
                reloadMap();
            }
        });

        if (WeatherApplication.isBeta) {
            TextView mapOptionsLabel = getView().findViewById(R.id.mapOptionsLabel);
            View mapOptionsDiv = getView().findViewById(R.id.mapOptionsDiv);
            mapOptionsLabel.setVisibility(View.VISIBLE);
            mapOptionsDiv.setVisibility(View.VISIBLE);
            highResCheckBox.setVisibility(View.VISIBLE);
        }

        updateLegendVisibility();

        playButton = getView().findViewById(R.id.mapPlay);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping during a load also cancels it: the loaded listener is detached and
                // loading stops, then loadMap runs again with the status cleared. Starting sets
                // animating and lets startAnimation load frames if there are none.
                if (animating) {
                    animating = false;
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.play));
                    if (statusText.getText().toString().startsWith("Loading")) {
                        statusText.setText("");
                        animator.setOnLoadedListener(null);
                        animator.stopLoading();
                        loadMap();
                    }
                } else {
                    animating = true;
                    startAnimation();
                }
            }
        });

        animSpeedSeekBar = getView().findViewById(R.id.mapAnimLoopSpeed);
        animSpeedText = getView().findViewById(R.id.mapAnimLoopSpeedText);
        animSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 is "Slow", 1 is "Medium" and any other value is "Fast". The same
                // progress sets the delay in animationRunnable.
                String speedText = progress == 0 ? "Slow" : (progress == 1 ? "Medium" : "Fast");
                animSpeedText.setText(String.format("Speed - %s", speedText));
                if (fromUser) {
                    prefs.edit().putInt("loopSpeed", progress).apply();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The default speed is 1, "Medium".
        animSpeedSeekBar.setProgress(prefs.getInt("loopSpeed", 1));

        statusLayout = getView().findViewById(R.id.mapStatusLayout);
        statusText = getView().findViewById(R.id.mapText);
        frameSeekBar = getView().findViewById(R.id.mapSeek);
        frameSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags move the map's frame; the playback loop has already shown the
                // frame it sets.
                if (fromUser) {
                    animator.showFrame(progress, emptyRunnable);
                }
                // In both cases the status text follows the bar and shows the time of the frame at
                // the new position.
                if (frameSeekBar.getVisibility() == View.VISIBLE && animator != null && animator.isAttached()) {
                    statusText.setText(animator.getFrameTimeText(progress, (Context) contentListener));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        drawerLayout = getView().findViewById(R.id.mapsDrawerLayout);
    }

    /**
     * Shows one non-animated layer. An existing overlay is made visible again and gets its
     * completion callback back. Otherwise a provider is built for the selected provider and layer,
     * its legend and status row are set up, and it is added as a tile overlay. In both paths the
     * latest time is then fetched for the status text.
     */
    private void loadLayer() {
        frameSeekBar.setVisibility(View.GONE);
        statusText.setText("");
        if(animator != null)
            animator.stopLoading();
        if (frameOverlay != null) {
            frameOverlay.setVisible(true);
            currentLayer.setCompletionCallback(layerUpdateRunnable);
            fetchCurrentTime();
            return;
        }
        currentLayer = createLayerFor(providerSpinner.getSelectedItem().toString());
        String selectedLayer = (String) imageTypeSpinner.getSelectedItem();
        // An empty selection means the spinner still holds the placeholder, so the provider's
        // default layer is used and its layer names fill the spinner.
        if (selectedLayer != null && !selectedLayer.isEmpty()) {
            currentLayer.setLayer(selectedLayer);
        } else {
            imageLayerAdapter.replaceItems(currentLayer.getLayerNames());
        }
        // -1 is a layer without a legend; resource 0 clears the image.
        legendImage.setImageResource(Math.max(currentLayer.getLegendResId(), 0));
        updateLegendVisibility();
        // The status row is hidden for providers reporting supportsAnimation.
        statusLayout.setVisibility(currentLayer.supportsAnimation() ? View.GONE : View.VISIBLE);
        currentLayer.setCompletionCallback(layerUpdateRunnable);
        TileOverlayOptions options = new TileOverlayOptions();
        options.tileProvider(currentLayer);
        frameOverlay = googleMap.addTileOverlay(options);
        fetchCurrentTime();
    }

    /**
     * With forceToggle true the expanded legend flips. With false it keeps its state and only
     * reloads the image, for example after the layer changed. Layers without an expanded legend
     * always hide it.
     */
    private void toggleLegend(boolean forceToggle) {
        if (currentLayer == null || !currentLayer.hasExpandedLegend()) {
            expandedLegendImage.setVisibility(View.GONE);
            return;
        }
        boolean legendVisible = expandedLegendImage.getVisibility() == View.VISIBLE;
        if (forceToggle != legendVisible) {
            expandedLegendImage.setImageResource(currentLayer.getExpandedLegendResource());
            expandedLegendImage.setVisibility(View.VISIBLE);
        } else {
            expandedLegendImage.setVisibility(View.GONE);
        }
    }

    /**
     * Called by most layer changes, and saves "showLegend" each time. The placeholder keeps its
     * space (INVISIBLE) while the my-location box is checked, and collapses (GONE) otherwise; the
     * legend is positioned against it.
     */
    private void updateLegendVisibility() {
        View legendPadding = getView().findViewById(R.id.mapLocationPlaceholder);
        legendPadding.setVisibility(myLocationCheckBox.isChecked() ? View.INVISIBLE : View.GONE);
        boolean legendVisible = legendCheckBox.isChecked();
        legendImage.setVisibility(legendVisible ? View.VISIBLE : View.GONE);
        if (legendVisible && currentLayer != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) legendImage.getLayoutParams();
            if (currentLayer.isWideLegend()) {
                // Wide legends sit below the placeholder at the right edge. Narrow ones sit left
                // of it, and against the right edge only when the placeholder is gone. addRule
                // with anchor 0 removes a rule left over from the other arrangement.
                params.addRule(RelativeLayout.BELOW, R.id.mapLocationPlaceholder);
                params.addRule(RelativeLayout.LEFT_OF, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                params.addRule(RelativeLayout.LEFT_OF, R.id.mapLocationPlaceholder);
                params.addRule(RelativeLayout.BELOW, 0);
                if (myLocationCheckBox.isChecked()) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                }
            }
            legendImage.setLayoutParams(params);
        }
        toggleLegend(false);
        // The warning legend needs both the legend box and the legacy warnings box.
        warningLegendImage.setVisibility(legendVisible && legacyWarningsCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        // save visibility to preferences
        prefs.edit().putBoolean("showLegend", legendVisible).apply();
    }

    /**
     * Creates the animator on first use and attaches it to the map if it is not attached. When it
     * has no frames or a reload is pending, it shows "Loading" and ends in loadFramesRunnable or
     * loadErrorRunnable. Otherwise the frames are ready: the bar spans them, and either the loop
     * starts or, when paused, one frame is shown.
     */
    @SuppressLint("SetTextI18n")
    private void startAnimation() {
        if (getView() == null)
            return;
        Log.d("MapsFragmentNew", "animate = " + String.valueOf(animating));
        // The static overlay is hidden so that only frames show.
        if (frameOverlay != null)
            frameOverlay.setVisible(false);

        if (animator == null)
            animator = new AnimatedTileOverlay(googleMap);
        boolean didNotLoad = !animator.isAttached();
        if (didNotLoad)
            animator.init(googleMap);

        if (animator.isEmpty() || reloadPending) {
            reloadPending = false;
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.stop));
            statusText.setText("Loading");
            // an already attached animator fetches fresh frame times, a newly attached one reuses the stored ones
            if (!didNotLoad) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        frameTimes = getFrameTimes();
                        handler.post(frameTimes == null ? loadErrorRunnable : loadFramesRunnable);
                    }
                }).start();
            } else
                loadFramesRunnable.run();
            return;
        }
        animator.stopLoading();
        frameSeekBar.setVisibility(View.VISIBLE);
        // The maximum is the frame count minus one; 10 frames give positions 0 to 9.
        frameSeekBar.setMax(animator.getFrameCount() - 1);
        // A restored pendingFrame overrides both the loop position and the shown frame, once.
        // Without it, a paused player shows the newest frame, 9 of 10.
        frameIndex = pendingFrame == -1 ? frameIndex : pendingFrame;
        final int currentFrame = pendingFrame != -1 ? pendingFrame : animator.getFrameCount() - 1;
        pendingFrame = -1;
        if (animating) {
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.pause));
            // Pending callbacks are removed first, so repeated starts never run two loops at once.
            handler.removeCallbacks(animationRunnable);
            handler.post(animationRunnable);
        } else {
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.play));
            animator.showFrame(currentFrame, emptyRunnable);
            frameSeekBar.setProgress(currentFrame);
            statusText.setText(animator.getFrameTimeText(currentFrame, (Context) contentListener));
        }
    }

    /**
     * Turns refresh off for this view. Before the map exists, it stores "loadOnCreate" so that
     * onMapReady loads, and it requests the map. Afterwards, a changed location recenters at zoom
     * 8 and loads; a null location reloads without moving; an unchanged one leaves the map as it
     * is.
     */
    @Override
    public void onVisible(Location newLocation) {
        Log.d("MapsFragmentNew", "onVisible() called with: location = [" + newLocation + "]");
        if (contentListener != null)
            contentListener.setRefreshAllowed(false);
        if (googleMap == null) {
            // setArguments throws IllegalStateException once the fragment's state is saved. The
            // exception is printed and the map is still requested.
            try {
                Bundle args = new Bundle();
                args.putBoolean("loadOnCreate", true);
                setArguments(args);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            setupMap();
            return;
        }
        if (GeoLocator.isDifferentLocation(lastLocation, newLocation)) {
            moveToLocation(newLocation, false, 8);
            load(newLocation, false);
        } else if (newLocation == null) {
            load(null, false);
        }
    }

    /**
     * A null location or a negative zoom moves the camera without changing the zoom. smoothZoom
     * picks an animated move over a jump.
     */
    @Override
    public void moveToLocation(Location newLocation, boolean smoothZoom, int customZoom) {
        Log.d("MapsFragmentNew", "moving location to " + toLatLng(newLocation).toString());
        if (googleMap == null)
            return;
        LatLng position = toLatLng(newLocation);
        CameraUpdate update = newLocation == null || customZoom < 0 ? CameraUpdateFactory.newLatLng(position) : CameraUpdateFactory.newLatLngZoom(position, customZoom);
        if (smoothZoom) {
            googleMap.animateCamera(update);
        } else {
            googleMap.moveCamera(update);
        }
    }

    /**
     * Whenever both the map and the check box exist, old markers are removed first, so repeated
     * calls never stack duplicates. New ones are added only while the box is checked and the host
     * returns a non-null array, each at 0.7 alpha.
     */
    @Override
    public void updateSavedLocations() {
        if (googleMap == null || savedLocationsCheckBox == null)
            return;
        if (markers != null) {
            for (Marker m : markers) {
                m.remove();
            }
            markers = null;
        }
        if (savedLocationsCheckBox.isChecked()) {
            LatLng[] latLngArray = contentListener.getSavedLocations();
            if (latLngArray == null)
                return;
            markers = new Marker[latLngArray.length];
            for (int i = 0; i < latLngArray.length; i++) {
                markers[i] = googleMap.addMarker(new MarkerOptions().position(latLngArray[i]).alpha(0.7f));
            }
        }
    }

    @Override
    public void closeFilters() {
        if (drawerLayout == null)
            return;
        drawerLayout.closeDrawer(Gravity.END);
    }

    /**
     * prefs is loaded before setupControls, which reads it throughout. Saved state restores the
     * status row and text. When frames were showing or loading, it also restores the frame bar,
     * play state, pending frame and frame times, with an unattached animator so that the next
     * startAnimation loads frames from the stored times. setupMap runs last, once the controls
     * exist.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d("MapsFragmentNew", "onActivityCreated() called");
        viewState = savedInstanceState != null ? (MapsViewState) savedInstanceState.getParcelable("viewState") : null;
        prefs = getActivity().getSharedPreferences("mapsSettings", Context.MODE_PRIVATE);
        setupControls(viewState);
        setupMapTypeSpinner();
        if (viewState != null) {
            statusLayout.setVisibility(viewState.statusVisibility);
            statusText.setText(viewState.statusText);
            // Only a visible frame bar or a loading status means frames were in use; otherwise the
            // static layer is rebuilt later.
            final boolean safeToLoadFrames = viewState.seekBarVisibility == View.VISIBLE || viewState.statusText.startsWith("Loading");
            if (safeToLoadFrames) {
                frameSeekBar.setVisibility(viewState.seekBarVisibility);
                frameSeekBar.setMax(viewState.seekBarMax);
                pendingFrame = viewState.seekBarProgress;
                animating = viewState.animating;
                playButton.setImageDrawable(getResources().getDrawable(
                        animating ? R.drawable.pause : R.drawable.play));
                animator = new AnimatedTileOverlay();
                frameTimes = viewState.frameTimes;
                // Cleared so loadMap does not see a "Loading" status and skip starting the
                // restored animation.
                statusText.setText("");
            }
        }
        setupMap();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MapsFragmentNew", "onActivityResult - " + requestCode + ", " + resultCode);
        // Request code 252 carries a hazard result: OK shows the returned title and text, and any
        // other result resets the marker info.
        if (requestCode == 252) {
            if (resultCode == Activity.RESULT_OK) {
                featureInfo.showHazardText(data.getStringExtra("title"), data.getStringExtra("text"), (WeatherActivity) contentListener);
            } else {
                featureInfo.resetMarkerInfo();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.d("MapsFragmentNew", "onAttach");
        super.onAttach(context);
        try {
            // A host that is not a DialogActivity fails here with a ClassCastException that names
            // it.
            contentListener = (DialogActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ContentListener");
        }
    }

    @Override
    public void onDestroy() {
        Log.d("MapsFragmentNew", "onDestroy");
        super.onDestroy();
    }

    /**
     * Hiding stops the frame loop and the my-location dot. Showing again restarts the loop if it
     * was playing, and restores the dot from the check box without asking for permission,
     * unchecking the box when permission is missing.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.d("MapsFragmentNew", "onHiddenChanged() called with: hidden = [" + hidden + "]");
        if (hidden) {
            handler.removeCallbacks(animationRunnable);
        } else if (animating) {
            animationRunnable.run();
        }
        if (googleMap != null) {
            if (hidden && googleMap.isMyLocationEnabled()) {
                // disable location while hidden
                try {
                    // setMyLocationEnabled throws SecurityException without location permission;
                    // the exception is printed.
                    googleMap.setMyLocationEnabled(false);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            } else if (myLocationCheckBox != null) {
                if (myLocationCheckBox.isChecked()) {
                    if (checkLocationPermission(false)) {
                        googleMap.setMyLocationEnabled(true);
                    } else {
                        myLocationCheckBox.setChecked(false);
                    }
                } else {
                    googleMap.setMyLocationEnabled(false);
                }
            }
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Only the loop's pending callbacks are removed. animating keeps its value, so onResume can
     * restart playback.
     */
    @Override
    public void onPause() {
        Log.d("MapsFragmentNew", "onPause");
        handler.removeCallbacks(animationRunnable);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If the box was unchecked, its listener runs again, checks permission and unchecks the
        // box when permission is still missing.
        myLocationCheckBox.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("MapsFragmentNew", "onResume");
        // The loop restarts only while the fragment is visible; onHiddenChanged restarts it when
        // the fragment is shown.
        if (animating && !isHidden()) {
            animationRunnable.run();
        }
    }

    /**
     * The saved layer list is the animator's frame names while frames are showing, else the static
     * layer's names, else one empty entry, which is what the layer spinner expects on restore. A
     * selected hazard marker's position is saved so that onMapReady can select it again.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        viewState = new MapsViewState();
        AnimatedTileOverlay currentAnimator = animator;
        if (frameSeekBar.getVisibility() == View.VISIBLE && currentAnimator != null && currentAnimator.isAttached() && !currentAnimator.isEmpty()) {
            viewState.layers = currentAnimator.getFrameNames();
        } else if (currentLayer != null) {
            viewState.layers = currentLayer.getLayerNames();
        } else {
            viewState.layers = new String[]{""};
        }
        viewState.imageTypeIndex = imageTypeIndex;
        viewState.statusVisibility = statusLayout.getVisibility();
        viewState.seekBarVisibility = frameSeekBar.getVisibility();
        viewState.seekBarMax = frameSeekBar.getMax();
        viewState.seekBarProgress = frameSeekBar.getProgress();
        viewState.statusText = statusText.getText().toString();
        viewState.animating = animating;
        viewState.frameTimes = frameTimes;
        if (featureInfo != null && featureInfo.hasMarker())
            viewState.selectedPoint = featureInfo.getMarkerPosition();
        outState.putParcelable("viewState", viewState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Before the map exists, this only records "loadOnCreate". Afterwards it clears the cached
     * tiles of every overlay, and the shared cache too when forceLoadLatest is set. It clears
     * legacy warnings, marks reloadPending so startAnimation fetches new frame times, then runs
     * loadMap.
     */
    @Override
    public void load(final Location location, boolean forceLoadLatest) {
        Log.d("MapsFragmentNew", "load() called");
        if (googleMap == null) {
            try {
                Bundle args = new Bundle();
                args.putBoolean("loadOnCreate", true);
                setArguments(args);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return;
        }
        lastLocation = location;
        if (forceLoadLatest)
            MapTileProvider.tileCache.evictAll();
        if (frameOverlay != null)
            frameOverlay.clearTileCache();
        reloadPending = true;
        if (legacyWarningsLayer != null)
            legacyWarningsLayer.clearWarnings(contentListener);
        if (hazardsLongOverlay != null)
            hazardsLongOverlay.clearTileCache();
        if (hazardsShortWatchOverlay != null)
            hazardsShortWatchOverlay.clearTileCache();
        if (hazardsShortWarningOverlay != null)
            hazardsShortWarningOverlay.clearTileCache();
        loadMap();
    }

    @Override
    public void toggleFilters() {
        // drawerLayout is set in setupControls, so this needs the view's controls to exist.
        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END);
        } else {
            drawerLayout.openDrawer(Gravity.END);
        }
    }

    /**
     * Installs the map click handler, the my-location listener and the saved markers, then does
     * any first-time centering and any load deferred by onVisible or load. The "loadOnCreate" key
     * is removed before loading, so a later map callback does not load a second time.
     */
    @Override
    public void onMapReady(GoogleMap newMap) {
        googleMap = newMap;
        Log.d("MapsFragmentNew", "onMapReady() called");
        GoogleMap.OnMapClickListener listener = new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng location) {
                if (legacyWarningsLayer != null)
                    legacyWarningsLayer.showWarningAt(location, contentListener);
                // The HazardLoader is made on the first click and kept for later clicks, marker
                // removal and saved state.
                if (featureInfo == null) {
                    featureInfo = new HazardLoader();
                }
                if (hazardsLongCheckBox.isChecked() || hazardsShortCheckBox.isChecked()) {
                    // Only checked hazard layers are queried. The long-duration provider is passed
                    // as the warning layer, and the short-duration warnings provider as the
                    // outlook layer.
                    featureInfo.setWarningLayer(hazardsLongCheckBox.isChecked() ? hazardsLongTileLayer : null);
                    featureInfo.setWatchLayer(hazardsShortCheckBox.isChecked() ? watchesLayer : null);
                    featureInfo.setOutlookLayer(hazardsShortCheckBox.isChecked() ? warningsLayer : null);
                    LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                    featureInfo.loadHazardsAt(location, bounds, googleMap, contentListener);
                }
            }
        };
        googleMap.setOnMapClickListener(listener);
        // Replaying the saved point through the listener selects the hazard shown before
        // recreation again.
        if (viewState != null && viewState.selectedPoint != null)
            listener.onMapClick(viewState.selectedPoint);

        googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                updateUserLocation(location);
            }
        });
        if (myLocationCheckBox != null && !isHidden() && checkLocationPermission(false)) {
            googleMap.setMyLocationEnabled(myLocationCheckBox.isChecked());
        }
        updateSavedLocations();
        setupMapTypeSpinner();
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        if (!googleMap.getUiSettings().isZoomControlsEnabled() && getView() != null) {
            getView().findViewById(R.id.mapLegendLayout).setPadding(0, 0, 0, 0);
        }
        if (centerOnStart) {
            moveToLocation(contentListener.getLocation(), false, 8);
            centerOnStart = false;
        }
        Bundle args = getArguments();
        if (args != null && args.containsKey("loadOnCreate")) {
            Log.d("MapsFragmentNew", "loading on create");
            args.remove("loadOnCreate");
            load(contentListener.getLocation(), false);
        }
    }

    private MapTileProvider createLayerFor(String providerName) {
        // No specific layer is named, and the main opacity bar and the current image format are
        // used.
        return createLayer(providerName, null, getImageFormat(), opacitySeekBar, contentListener);
    }

    /**
     * Same show, hide or build pattern as the hazard overlays. At zIndex 0.5 the county lines draw
     * above the main layer and the hazards.
     */
    private void updateCountyLines() {
        if (googleMap == null)
            return;
        if (!countyLinesCheckBox.isChecked()) {
            if (countyLinesOverlay != null) {
                countyLinesOverlay.setVisible(false);
            }
            return;
        } else if (countyLinesOverlay != null) {
            countyLinesOverlay.setVisible(true);
            return;
        }

        // Built once; the lines do not change, so later calls only show or hide this overlay.
        TileOverlayOptions options = new TileOverlayOptions();
        options.tileProvider(new CountyLinesProvider(null, opacitySeekBar, contentListener, getImageFormat()));
        options.zIndex(0.5f);
        countyLinesOverlay = googleMap.addTileOverlay(options);
    }

    String getImageFormat() {
        // Read when a provider is created, so a change takes effect only through reloadMap.
        return highResCheckBox.isChecked() ? "png32" : "png8";
    }

    @Override
    public boolean isFiltersOpen() {
        // isDrawerVisible is also true while the drawer is only partly open.
        return drawerLayout.isDrawerVisible(Gravity.END);
    }

    @Override
    public String getName() {
        return "maps";
    }

    @Override
    public boolean isAutoRefresh() {
        // The host never refreshes this view on a timer; reloads come from load.
        return false;
    }

    /**
     * True while map tiles download; the providers keep the host's "maps" flag.
     */
    @Override
    public boolean isLoading() {
        return contentListener != null && contentListener.isLoading("maps");
    }

    /**
     * The map keeps showing its last images when there is no location.
     */
    @Override
    public void setNoContent() {
    }

    /**
     * The map keeps showing its last images while the host locates.
     */
    @Override
    public void setSearching() {
    }

    @Override
    public void onPageSelected() {
    }

    @Override
    public void onPageDeselected() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the child map fragment is added into R.id.googleMapLayout
        // inside this layout.
        return inflater.inflate(R.layout.maps, container, false);
    }
}
