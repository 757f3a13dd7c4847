/*
 * Drives MapClickActivity through one pick. It starts with a location extra and gets a FakeMap as
 * its ready map, then takes a tapped point. The test waits until the new marker's title has
 * changed from the placeholder to a place name, then taps the info window. Finally it checks that
 * the activity's result carries that name and the tapped coordinates.
 */
package com.solriria.weatherhere.maps;

import com.solriria.weatherhere.StandIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.solriria.weatherhere.location.GeoLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapClickActivityTest {
    @Test
    public void aTappedPointReturnsWithItsPlaceName() throws Exception {
        StandIn.serve();
        // The start location (39.7, -105) differs from the tapped point (39.74, -104.99), so the
        // final checks show that the result carries the tap and not the start.
        Intent start = new Intent().putExtra("location", GeoLocator.createUnknownLocation(39.7, -105));
        MapClickActivity picker = Robolectric.buildActivity(MapClickActivity.class, start).setup().get();
        FakeMap map = new FakeMap();
        picker.onMapReady(map.map);

        picker.onMapClick(new LatLng(39.74, -104.99));
        FakeMap.waitFor(() -> map.markerTitle() != null && !map.markerTitle().equals("Loading..."));
        String place = map.markerTitle();
        map.clickInfoWindow();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(place, result.getStringExtra("desc"));
        Location chosen = result.getParcelableExtra("location");
        assertEquals(39.74, chosen.getLatitude(), 1e-9);
        assertEquals(-104.99, chosen.getLongitude(), 1e-9);
    }
}
