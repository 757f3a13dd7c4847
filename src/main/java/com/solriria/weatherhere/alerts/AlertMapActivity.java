/*
 * Shows alert areas on a map fragment. onCreate sets the layout, finds the map fragment or adds
 * one, and asks for the map. onMapReady then draws each alert that has a polygon, marks the given
 * place, and fits the camera to every point gathered into one LatLngBounds.
 */
package com.solriria.weatherhere.alerts;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.solriria.weatherhere.R;

import alert.Alert;
import alert.Point;

/**
 * The area of alerts on a map: each alert's polygon, and a marker at the place they were loaded
 * for. Extras: "alerts" (Alert[]), "latitude" and "longitude" (as text, may be absent).
 */
public class AlertMapActivity extends FragmentActivity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_map);
        // The layout's container may hold no fragment yet, so one is created and committed into
        // that same container id.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.alertMapView);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.alertMapView, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        // The "alerts" extra must be present; alerts without a usable polygon are skipped and add
        // nothing to the bounds.
        for (Alert alert : (Alert[]) getIntent().getSerializableExtra("alerts")) {
            if (alert != null && alert.polygon != null && alert.polygon.isPolygon()) {
                // 0x40FF0000 is ARGB: red at alpha 0x40, about a quarter opaque, so the map shows
                // through the fill.
                PolygonOptions polygon = new PolygonOptions().strokeColor(Color.RED).fillColor(0x40FF0000);
                for (Point point : alert.polygon.getPoints()) {
                    polygon.add(new LatLng(point.latitude, point.longitude));
                    bounds.include(new LatLng(point.latitude, point.longitude));
                }
                map.addPolygon(polygon);
            }
        }
        String latitude = getIntent().getStringExtra("latitude");
        String longitude = getIntent().getStringExtra("longitude");
        // The marker needs both extras, and each must parse as a double or parseDouble throws.
        if (latitude != null && longitude != null) {
            LatLng here = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
            map.addMarker(new MarkerOptions().position(here));
            bounds.include(here);
        }
        // The map may not be laid out yet, so the screen size stands for the map's.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // build() needs at least one included point, from a polygon or the marker; the camera then
        // fits them all with 50 pixels of padding.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), metrics.widthPixels, metrics.heightPixels, 50));
    }
}
