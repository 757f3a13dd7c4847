/*
 * Shows a full-window map whose state is one reusable MarkerOptions. Each tap redraws it as the
 * only marker, titled "Loading..." with the coordinates as snippet, and requests the NWS points
 * URL for that spot. The reply replaces the title with a relative-location description or "Not
 * Available", unless a newer tap has moved the marker. The map is wired once in onMapReady, and a
 * one-pixel scroll there triggers the one-time centering in onCameraChange. A map type can be
 * chosen from the options menu or a popup built from the same menu resource.
 */
package com.solriria.weatherhere.maps;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solriria.weatherhere.R;
import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.util.FileContainer;

import app.nws.ForecastMetadataParser;
import app.nws.NwsUrls;
import app.util.GeoMath;

/**
 * A simplified map activity that lets the user pick a point.
 *
 * The user clicks on the map to choose a location; clicking the marker's info window returns the
 * chosen point and a short description to the caller.
 */
public class MapClickActivity extends FragmentActivity implements
        GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraChangeListener,
        OnMapReadyCallback {

    /**
     * Null until onMapReady; onMapReady uses it to run only once, and onOptionsItemSelected uses
     * it to skip map changes.
     */
    private GoogleMap map;
    /**
     * Reused for every tap; its position tells the async reply in onMapClick whether that reply is
     * still current.
     */
    private MarkerOptions markerOptions;

    /**
     * Called from both onCreate and onResume; onMapReady ignores every callback after the first.
     */
    private void initMapFragment()  {
        // When this finishes loading, it calls onMapReady().
        ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.googleMap)).getMapAsync(this);
    }

    /** Removes the previous marker and draws a new one. The MarkerOptions must already be set. */
    private void redrawMarker() {
        // clear() removes every marker, so only one marker is ever shown.
        map.clear();
        map.addMarker(markerOptions).showInfoWindow();
    }

    public boolean hasLocationPermission() {
        // Either fine or coarse permission is enough to turn on the my-location layer.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the default marker behaviour.
        return false;
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Center on the passed location, or on the middle of the US if there is none,
        // then stop listening for camera changes.
        final Location geo = getIntent().getParcelableExtra("location");
        // With no extra, newLatLng keeps the current zoom; with a location, the zoom is set to 10.
        // The listener is removed after this, so later user pans do not recenter the map.
        final CameraUpdate update = geo == null ?
                CameraUpdateFactory.newLatLng(new LatLng(40, -100)) :
                CameraUpdateFactory.newLatLngZoom(
                        new LatLng(geo.getLatitude(), geo.getLongitude()), 10);
        map.moveCamera(update);
        map.setOnCameraChangeListener(null);
    }

    /**
     * A null title and the two placeholder titles are rejected, so only a resolved description is
     * returned.
     */
    @Override
    public void onInfoWindowClick(final Marker marker) {
        // When the user clicks the info window, return the chosen point to the caller.
        if (marker.getTitle() != null &&
                !marker.getTitle().equals("Loading...") && !marker.getTitle().equals("Not Available")) {

            final Intent intent = new Intent();
            final LatLng latLng = marker.getPosition();
            intent.putExtra("location", GeoLocator.createUnknownLocation(latLng.latitude, latLng.longitude));
            intent.putExtra("desc", marker.getTitle());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clearing the dim and sizing the window to match its parent makes it fill the screen;
        // requestWindowFeature must come before setContentView.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.map_click);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        initMapFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initMapFragment();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // getMapAsync runs again on every resume, and this return keeps the listeners and marker
        // options from being reset.
        if (this.map != null) {
            return; // Return if map already loaded.
        }

        this.map = map;
        map.getUiSettings().setZoomControlsEnabled(true);
        if (hasLocationPermission()) {
            this.map.setMyLocationEnabled(true); // Enable blue dot.
        }
        this.map.setOnMapClickListener(this);

        // Add listeners.
        this.map.setOnMarkerClickListener(this);
        this.map.setOnInfoWindowClickListener(this);
        this.map.setOnCameraChangeListener(this);

        // Nudges the camera so that onCameraChange fires and applies the starting position.
        this.map.moveCamera(CameraUpdateFactory.scrollBy(1, 1));

        markerOptions = new MarkerOptions();
    }

    @Override
    public void onMapClick(LatLng latLng) {

        // The coordinates in text form, shown in the snippet.
        String desc = GeoMath.roundTo(latLng.latitude, 6) + ", " + GeoMath.roundTo(latLng.longitude, 6);
        markerOptions.position(latLng);
        markerOptions.title("Loading...");
        markerOptions.snippet("GPS: " + desc);
        redrawMarker();

        String url = NwsUrls.pointsUrl(
                GeoLocator.createUnknownLocation(latLng.latitude, latLng.longitude));
        // Built with a Handler on this thread so the fetch callback can update the map.
        final FileContainer container = new FileContainer(new Handler());
        container.fetch(url, new Runnable() {
            @Override
            public void run() {
                // LatLng.equals compares coordinates, so a reply for an earlier tap is dropped and
                // cannot overwrite the newer marker's title.
                if (!latLng.equals(markerOptions.getPosition())) {
                    return; // A newer point was chosen; this reply is stale.
                }
                String text = ForecastMetadataParser.describeRelativeLocation(
                        container.getContent(url));
                // A null description becomes "Not Available", which onInfoWindowClick refuses to
                // return.
                markerOptions.title(text == null ? "Not Available" : text);
                redrawMarker();
                Log.d("MapClickActivity", "onGeocodedComplete");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_menu, menu);
        return true;
    }

    /**
     * Calls onPrepareOptionsMenu on the popup menu and forwards each chosen item to
     * onOptionsItemSelected, so the popup behaves like the options menu.
     */
    public void onLayerPressed(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.getMenuInflater().inflate(R.menu.map_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                onOptionsItemSelected(item);
                return true;
            }
        });
        onPrepareOptionsMenu(popup.getMenu());
        popup.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (map == null) {
            return super.onOptionsItemSelected(item);
        }

        // Set the map type.
        if (item.getItemId() == R.id.menu_normal) {
            // The numbers are GoogleMap map types: 1 normal, 2 satellite, 3 terrain, 4 hybrid.
            map.setMapType(1);
        } else if (item.getItemId() == R.id.menu_satellite) {
            map.setMapType(2);
        } else if (item.getItemId() == R.id.menu_hybrid) {
            map.setMapType(4);
        } else  if (item.getItemId() == R.id.menu_terrain) {
            map.setMapType(3);
        }

        return super.onOptionsItemSelected(item);
    }
}
