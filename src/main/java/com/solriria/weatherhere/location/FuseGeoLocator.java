/*
 * Wraps the Play services fused location client as a GeoLocator.LocationProvider. start connects a
 * client only when fine-location permission is granted, and onConnected stores the last known fix,
 * runs the success callback, then calls refresh to request repeated updates. Each update replaces
 * the stored fix and runs the success callback again, and callers read the fix through
 * getLocation. A failed connection runs the failure callback instead, and stop removes updates and
 * drops the client.
 */
package com.solriria.weatherhere.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

public class FuseGeoLocator implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, GeoLocator.LocationProvider {
    /**
     * Latest fix, or null when none is known yet; every update overwrites it.
     */
    private Location location;
    private Runnable successCallback;
    private Runnable failureCallback;
    /**
     * Null before start and after stop; start, stop and refresh all treat null as "not started".
     */
    private GoogleApiClient apiClient;
    private boolean highAccuracy;

    FuseGeoLocator(Runnable success, Runnable failure, boolean highAccuracy) {
        this.successCallback = success;
        this.failureCallback = failure;
        this.highAccuracy = highAccuracy;
    }

    /**
     * Call this method when location services should be shutdown. This
     * disconnects the Google API Client immediately.
     */
    @Override
    public void stop() {
        Log.d("FuseGeoLocator", "Fuse - stopListening called");
        // Calling stop before start, or twice, does nothing.
        if (apiClient == null) return;
        if (apiClient.isConnected()) {
            try {
                // Updates are removed only while connected, and the catch lets stop still reach
                // disconnect if the client's state changes in between.
                com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, this);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        }
        apiClient.disconnect();
        // Clearing the client lets a later start build a new one, because start returns early
        // while one exists.
        apiClient = null;
    }

    @Override
    public void start(Context context) {
        Log.d("FuseGeoLocator", "Fuse - startListening called");
        // Repeated start calls keep the existing client.
        if (apiClient != null) return;
        // Without permission no client is built, so refresh also returns early until start
        // succeeds.
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return; // Return if permission was not given

        // handle client connection
        apiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();

        apiClient.connect();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void refresh() {
        Log.d("FuseGeoLocator", "Fuse - refresh called");
        if (apiClient == null) {
            return;
        }
        if (apiClient.isConnected()) {
            LocationRequest request = LocationRequest.create();

            // Requests fixes about every 1000 ms, accepts them as often as every 500 ms, and lets
            // them be batched for up to 4000 ms.
            request.setInterval(1000L);

            request.setFastestInterval(500L);

            request.setMaxWaitTime(4000L);
            if (highAccuracy)
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            else request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

            // Request locations

            try {
                com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        } else if (!apiClient.isConnecting()) {
            // If the client is neither connected nor connecting, it reconnects; onConnected then
            // calls refresh again, which makes the request.
            apiClient.connect();
        }
    }

    /**
     * Callback handling for Google Location Services API v2.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onConnected(Bundle bundle) {
        if (apiClient != null && apiClient.isConnected()) {
            // Try to provide location as soon as we connect
            try {
                // getLastLocation can return null; the success callback still runs, and
                // GeoLocator.handleLocation then tries the legacy provider's last known fix.
                location = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(apiClient);
                if (successCallback != null)
                    successCallback.run();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        }
        // Also runs when the client is not connected, in which case refresh reconnects unless a
        // connection is already under way.
        refresh();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("FuseGeoLocator", "Fuse - connectionFailed");
        if (failureCallback != null) failureCallback.run();
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
        if (successCallback != null) successCallback.run();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only logs; the stored fix and callbacks are left unchanged.
        Log.d("FuseGeoLocator", "disconnection from fuse");
    }
}
