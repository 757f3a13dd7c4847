/*
 * Full-screen map dialog for choosing a station. The constructor creates a SupportMapFragment and
 * requests its map, and onCreateView places that fragment in the layout. onMapReady then wires the
 * listeners, starts background fetches for stations lacking observations, centers on a default
 * point and draws markers. The first camera-idle event refits the camera to all station locations,
 * each finished fetch posts a marker and camera refresh through MissingDataRunnable, and tapping a
 * station's info window selects it through the host's StationProvider and dismisses the dialog.
 */
package app.dialogs;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.model.Observations;
import com.solriria.weatherhere.model.Station;
import com.solriria.weatherhere.model.Units;

import app.nws.ObservationLoader;

import java.util.List;

public class StationPickerMapDialog extends DialogFragment implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraIdleListener {
    /**
     * Null until onMapReady. moveCamera and addStationMarkers use it without checks, so they must
     * only run after the map is ready.
     */
    private GoogleMap map;
    private SupportMapFragment mapFragment;

    public StationPickerMapDialog(){
        super();
        mapFragment=new SupportMapFragment();
        mapFragment.getMapAsync(this);
    }

    /**
     * Creates one Handler on the calling thread and shares it with every MissingDataRunnable, so
     * all refreshes are posted back to that thread.
     */
    private void fetchMissingObservations(List<Station> stations) {
        if (stations == null) {
            return;
        }
        Handler handler = new Handler();
        for (Station station : stations) {
            if (station.getObservations() == null) {
                ObservationLoader.mergeStationInBackground(station, new MissingDataRunnable(this, station, stations, handler));
            }
        }
    }

    final void moveCamera(List<Station> stations) {
        LatLngBounds latLngBounds = computeBounds(stations);

        // When no station has a location, or the list is null as in onMapReady, the camera is
        // centered on a fixed point at latitude 40, longitude -100 and the zoom is left unchanged.
        if (latLngBounds == null) {
            LatLng defaultCenter = new LatLng(40, -100);
            CameraUpdate centerCamera = CameraUpdateFactory.newLatLng(defaultCenter);
            map.moveCamera(centerCamera);
        } else {
            DisplayMetrics display = getResources().getDisplayMetrics();
            // Padding is 20% of the smaller screen side; on a 1080 x 2340 screen that is 216 px on
            // each edge of the bounds. newLatLngBounds with padding needs the map view already
            // laid out, so the first fitted move waits for camera idle.
            int height = Math.min(display.heightPixels, display.widthPixels);
            CameraUpdate centerCamera = CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) (height * .20));
            map.moveCamera(centerCamera);
        }
    }

    final void addStationMarkers(List<Station> stations) {
        if (stations == null) {
            return;
        }

        // Reads the optional "currentLocation" and "currentStation" arguments; the arguments
        // Bundle must be set before the dialog is shown.
        Location currentLocation = getArguments().getParcelable("currentLocation");
        String currentStation = getArguments().getString("currentStation");
        if (currentLocation != null) {
            LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.title("Forecast location");
            // Hue 210 tints the forecast-location marker so it stands apart from the
            // default-styled station markers.
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(210));
            map.addMarker(markerOptions);
        }
        Units units = Units.getInstance();

        for (Station station : stations) {
            // Stations without observations are skipped; MissingDataRunnable later gives them
            // observations and calls this method again.
            if (station.hasLocation() && station.getObservations() != null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(station.getLatitude(), station.getLongitude()));
                // The title is the station name, which onInfoWindowClick uses to find the station
                // again.
                markerOptions.title(station.getName());
                Observations observations = station.getObservations();
                String temp = "";
                if (observations.hasTemperature()) {
                    temp = "Temp: " + observations.getTemperatureIn(units) + units.getTemperatureUnitName() ;
                }

                String wind = "";
                String dir = "";
                if (observations.hasValidWindDirection()) {
                    dir = observations.getWindDirectionShort() + " ";
                }
                if (observations.hasWindSpeedValue()) {
                    wind = "  Wind: " + dir + observations.getWindSpeedIn(units) + " " + units.getSpeedUnitName();
                }
                // For example, temperature 20 with unit name "C", direction "NW" and speed 15 with
                // "km/h" give "Temp: 20C  Wind: NW 15 km/h". The direction is dropped when there
                // is no speed, and with no temperature the snippet starts with two spaces.
                markerOptions.snippet(temp + wind);
                Marker marker = map.addMarker(markerOptions);
                // The current station's info window opens straight away.
                if(currentStation != null && currentStation.equals(station.getName())) {
                    marker.showInfoWindow();
                }
            }
        }
    }


    private LatLngBounds computeBounds(List<Station> stations) {
        if (stations == null) {
            return null;
        }
        // Tracks whether any point was added, because LatLngBounds.Builder.build() throws when
        // nothing was included.
        boolean hasPoints = false;
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
        for (Station station : stations) {
            if (station.hasLocation()) {
                hasPoints = true;
                boundsBuilder.include(new LatLng(station.getLatitude(), station.getLongitude()));
            }
        }
        LatLngBounds latLngBounds = null;
        if (hasPoints) {
            latLngBounds = boundsBuilder.build();
        }
        return latLngBounds;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (getActivity() == null) {
            return;
        }
        StationListDialog.StationProvider stationProvider = ((WeatherActivity) getActivity()).getStationProvider();
        String stationName = marker.getTitle();
        // Matches the marker title against the station names; the first station whose name equals
        // it is selected.
        for (Station station : stationProvider.getStations()) {
            if (station != null && station.getName().equals(stationName)) {
                stationProvider.selectStation(station);
                // dismiss() is posted so it runs after this map callback returns rather than
                // inside it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });

                break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Stretches the dialog window to fill the whole screen.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.station_map, container, false);
        // Hosts the map fragment created in the constructor inside the stationMapView container.
        getChildFragmentManager().beginTransaction().add(R.id.stationMapView, mapFragment).commit();
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // The no-title feature must be requested before the dialog window gets its content, which
        // DialogFragment sets after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        // setMyLocationEnabled requires a location permission, so it is turned on only when fine
        // or coarse access is granted.
        if (hasLocationPermission()) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        StationListDialog.StationProvider stationProvider = ((WeatherActivity) getActivity()).getStationProvider();
        fetchMissingObservations(stationProvider.getStations());
        // start on the default view; the first camera idle then fits the stations
        moveCamera(null);
        addStationMarkers(stationProvider.getStations());
    }

    @Override
    public void onCameraIdle() {
        Log.d("StationMapDialog", "onCameraIdle() called");
        if (map != null) {
            if (getActivity() == null) {
                return;
            }
            // Unregistering makes this a one-shot: only the first idle after onMapReady's default
            // move refits to the stations, and later pans or zooms by the user are left alone.
            map.setOnCameraIdleListener(null);
            StationListDialog.StationProvider stationProvider = ((WeatherActivity) getActivity()).getStationProvider();
            moveCamera(stationProvider.getStations());
        }
    }


    public boolean hasLocationPermission() {
        // Either fine or coarse location access is enough.
        return (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
}
