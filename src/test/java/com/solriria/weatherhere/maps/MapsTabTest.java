/*
 * Tests the maps tab as WeatherActivity hosts it, with FakeMap as the map's Play services side and
 * a local server from StandIn.serve() answering the map requests. Each test works the tab's views,
 * or calls FakeMap.click and clickInfoWindow, then checks what was recorded: delegate calls
 * through map.args, tiles pulled from providers, server.requests, preferences, toasts and dialogs.
 * Work on background threads is awaited with FakeMap.waitFor, which idles the main looper between
 * polls. Tests that set server.faults or a static threshold put them back in finally, so later
 * tests get normal answers.
 */
package com.solriria.weatherhere.maps;

import com.solriria.weatherhere.StandIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.solriria.weatherhere.R;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.location.GeoLocator;
import com.solriria.weatherhere.model.WLocation;
import com.solriria.weatherhere.util.DownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import app.cache.MapTileProvider;
import app.cache.NowCoastProvider;
import app.util.DateParser;
import stubs.server.StandInServer;

/**
 * The maps tab as WeatherActivity hosts it, on a map whose Play services side is FakeMap, with the
 * stand-in server answering the map services.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsTabTest {
    /**
     * A field initializer runs before setUp, so the FakeMap constructor has already installed the
     * camera factory proxy when the activity is built.
     */
    private final FakeMap map = new FakeMap();
    private StandInServer server;
    private WeatherActivity activity;
    private MapsFragment tab;

    @Before
    public void setUp() {
        server = StandIn.serve();
        // Cleared after serve() so that requested() and count() see only what this test's activity
        // asks for.
        server.requests.clear();
        activity = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        // If no MapsFragment is found, tab stays null and setUp fails with a NullPointerException
        // at onMapReady.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MapsFragment) {
                tab = (MapsFragment) fragment;
            }
        }
        // map.map wraps the recording proxy, so everything the tab does to the map ends up in
        // map.calls.
        tab.onMapReady(map.map); // as Play services does once the map is up
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The cast is unchecked: a wrong T fails only where the caller uses the view, with a
        // ClassCastException.
        return (T) tab.getView().findViewById(id);
    }

    private SharedPreferences prefs() {
        // This is the tab's own settings file; tests read it back to check that a UI change was
        // stored.
        return activity.getSharedPreferences("mapsSettings", Context.MODE_PRIVATE);
    }

    @Test
    public void showsTheRadarLayerWithItsLegendAndLatestTime() throws Exception {
        tab.load(GeoLocator.createUnknownLocation(39.7, -104.9), false);

        // Base Reflectivity is the image type selected without any user choice, and its legend is
        // the n0r drawable.
        assertEquals("Base Reflectivity", ((Spinner) view(R.id.mapMapImageType)).getSelectedItem());
        assertEquals(R.drawable.n0r, shadowOf(((android.widget.ImageView) view(R.id.mapLegend)).getDrawable()).getCreatedFromResId());
        // the radar layer and the long- and short-duration hazard layers each draw their tiles
        FakeMap.waitFor(() -> map.tiles.size() == 4);
        // TileProvider.NO_TILE has width -1, so a width of 256 for all four tiles shows that every
        // layer returned a real image.
        for (int i = 0; i < 4; i++) {
            assertEquals(256, map.tiles.get(i).width);
        }
        // requested() matches by substring, so each fragment only has to appear somewhere in a
        // request's URL.
        assertTrue(requested("nowcoast.noaa.gov/arcgis/rest/services/nowcoast/radar_meteo_imagery_nexrad_time/MapServer/export", "layers=show:3"));
        assertTrue(requested("wwa_meteoceanhydro_shortduration_hazards_watches_time/MapServer/export", "layers=show:0,1,2&"));
        // the status line shows the time of the newest radar image
        long latest = ((NowCoastProvider) MapsFragment.createLayer("Radar", null, "png8", view(R.id.mapMapOpacity), activity)).getLatestTime();
        // latest comes from a new layer built by createLayer, which asks the server for its time
        // stops again; the status must equal that time formatted by DateParser.
        TextView status = view(R.id.mapText);
        FakeMap.waitFor(() -> status.getText().length() > 0);
        assertEquals(DateParser.formatTime(latest, activity), status.getText().toString());
    }

    /**
     * True if any recorded request's URL, the second element of each entry, contains both
     * fragments; an empty query matches any request to the path.
     */
    private boolean requested(String path, String query) {
        for (String[] request : server.requests) {
            if (request[1].contains(path) && request[1].contains(query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts the requests whose URL contains the path, to show that a fetch was not repeated.
     */
    private int count(String path) {
        int n = 0;
        for (String[] request : server.requests) {
            n += request[1].contains(path) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void playAnimatesTheMesonetFramesLabelledByTheirAge() throws Exception {
        ((Spinner) view(R.id.mapMapProvider)).setSelection(6);
        // Idling delivers the spinner's selection callback, and the tab stores the chosen provider
        // under mapProvider.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Mesonet", prefs().getString("mapProvider", null));

        view(R.id.mapPlay).performClick();
        SeekBar frames = view(R.id.mapSeek);
        // The seek bar becomes visible once frames are loaded; a max of 10 means 11 positions, 0
        // to 10.
        FakeMap.waitFor(() -> frames.getVisibility() == View.VISIBLE);
        assertEquals(10, frames.getMax());
        // The path ends in zoom 4, x 3, y 6, the tile that FakeMap's drawTile asks for with
        // getTile(3, 6, 4); the empty query matches any request.
        assertTrue(requested("mesonet.agron.iastate.edu/cache/tile.py/1.0.0/nexrad-n0q-900913-m05m/4/3/6.png", ""));

        view(R.id.mapPlay).performClick(); // pause, then step through the frames by hand
        TextView status = view(R.id.mapText);
        // Progress 0 is the oldest frame, labelled by its age, and progress 10 is the newest,
        // labelled Current.
        frames.setProgress(0);
        assertEquals("50 min", status.getText().toString());
        frames.setProgress(10);
        assertEquals("Current", status.getText().toString());
    }

    @Test
    public void everyProviderDrawsItsTilesWithItsLegendIfAny() throws Exception {
        Spinner providers = view(R.id.mapMapProvider);
        android.widget.ImageView legend = view(R.id.mapLegend);
        // Index 0 is not visited. Each other provider is selected in turn, and every overlay added
        // so far must have produced one tile.
        for (int i = 1; i < providers.getCount(); i++) {
            // FakeMap draws one tile per addTileOverlay call, about 100 ms later, so tiles.size()
            // catches up with the overlay count; tiles from drawn on are the ones this provider
            // brought.
            int drawn = map.tiles.size();
            providers.setSelection(i);
            shadowOf(Looper.getMainLooper()).idle();
            int overlays = map.args("addTileOverlay").size();
            FakeMap.waitFor(() -> map.tiles.size() == overlays);
            for (int t = drawn; t < overlays; t++) {
                assertEquals(256, map.tiles.get(t).width);
            }
            String name = providers.getSelectedItem().toString();
            // The provider name is the failure message. Satellite providers and Storm Tracking
            // must leave the legend empty, and every other provider must show one.
            assertEquals(name, name.endsWith("Satellite") || name.equals("Storm Tracking"), legend.getDrawable() == null);
        }
    }

    @Test
    public void theCountyLinesBoxShowsAndHidesOneOverlay() throws Exception {
        CheckBox county = view(R.id.mapLayersCounty);
        // overlays is the count before the box is touched, so the total after check, uncheck and
        // check shows how many of those steps added an overlay.
        int overlays = map.args("addTileOverlay").size();
        county.setChecked(true);
        county.setChecked(false);
        assertEquals(false, map.calls.get(map.calls.size() - 1)[1]); // the overlay hidden
        county.setChecked(true);
        // Only one overlay was added over the three steps, so checking again shows the overlay
        // that was hidden instead of creating another.
        assertEquals(overlays + 1, map.args("addTileOverlay").size());
        // The census request is made only when FakeMap's drawTile thread pulls a tile, about 100
        // ms after the overlay is added, hence the wait.
        FakeMap.waitFor(() -> requested("tigerweb.geo.census.gov/arcgis/rest/services/TIGERweb/State_County/MapServer/export", "layers=show:1&"));
    }

    @Test
    public void optionsAreSavedAndTheHostForwardsThePermissionAnswer() {
        ((Spinner) view(R.id.mapGoogleMapType)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        // Spinner position 3 is stored as is, while the map is sent type 4; the tab maps one to
        // the other.
        assertEquals(3, prefs().getInt("googleMapType", 0));
        assertEquals(4, map.args("setMapType").get(map.args("setMapType").size() - 1)); // hybrid

        ((CheckBox) view(R.id.mapLegendLegend)).setChecked(false);
        assertEquals(View.GONE, view(R.id.mapLegend).getVisibility());
        // Unchecking the legend box both hides the legend and stores showLegend as false.
        assertFalse(prefs().getBoolean("showLegend", true));

        ((SeekBar) view(R.id.mapAnimLoopSpeed)).setProgress(2);
        // The speed label follows the bar at once, with no looper idle needed.
        assertEquals("Speed - Fast", ((TextView) view(R.id.mapAnimLoopSpeedText)).getText().toString());

        // a saved location of the host becomes a marker
        SharedPreferences.Editor saved = activity.getSharedPreferences("locations", Context.MODE_PRIVATE).edit();
        new WLocation(39.7, -104.9, "Denver", "").saveToPreferences(saved, 0);
        // commit() writes at once, so the location is stored before the box is checked and the tab
        // reads it.
        saved.commit();
        ((CheckBox) view(R.id.mapLayersSavedLocations)).setChecked(true);
        // addMarker's recorded argument is its MarkerOptions, so index 0 is the first marker the
        // tab added, placed at the saved coordinates.
        assertEquals(new LatLng(39.7, -104.9), ((MarkerOptions) map.args("addMarker").get(0)).getPosition());

        // the tab asks for location on the activity (67); the answer comes back to the tab
        CheckBox myLocation = view(R.id.mapLayersLocation);
        // Unchecking first means the later isChecked() proves that the permission answer turned
        // the box back on.
        myLocation.setChecked(false);
        // The grant makes the tab's own permission check pass; the activity then gets the answer
        // under request code 67 and passes it to the tab.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(67, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(myLocation.isChecked());
        // The newest setMyLocationEnabled call must have turned the location layer on.
        assertEquals(true, map.args("setMyLocationEnabled").get(map.args("setMyLocationEnabled").size() - 1));
    }

    @Test
    public void aTapIdentifiesHazardsAndTheirTextOpens() throws Exception {
        tab.load(GeoLocator.createUnknownLocation(46.8, -100.8), false);
        map.click(new LatLng(46.8, -100.8));
        // The marker reads Loading... until the hazard lookup answers; its final title is the
        // hazard type, used below to build the reply.
        FakeMap.waitFor(() -> map.markerTitle() != null && !map.markerTitle().equals("Loading..."));
        String type = map.markerTitle();

        map.clickInfoWindow();
        // Tapping the info window starts DownloadService for the hazard text; the rest of the test
        // plays the service's round trip by hand.
        Intent download = shadowOf(activity).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        String url = download.getStringExtra("url");
        assertTrue(url.endsWith("&format=txt&version=1&glossary=0"));

        // The service fetches the text and sends it through its pending result; here a broadcast
        // catches it and the activity gets it under 252, as a device delivers it there.
        Intent[] reply = new Intent[1];
        // Registered as not exported, so only broadcasts from this app, such as the one that
        // setPackage aims below, reach it.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reply[0] = intent;
            }
        }, new IntentFilter("hazardText"), Context.RECEIVER_NOT_EXPORTED);
        // The title joins the hazard type and the download URL with a comma, and this intent is
        // what the activity receives below.
        Intent pending = new Intent("hazardText").setPackage(activity.getPackageName()).putExtra("title", type + "," + url);
        // FLAG_MUTABLE lets extras be filled into the intent when the PendingIntent is sent.
        download.putExtra("onResult", PendingIntent.getBroadcast(activity, 252, pending, PendingIntent.FLAG_MUTABLE));
        // Robolectric only records started services, so the command is run here directly.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        FakeMap.waitFor(() -> reply[0] != null);
        // Hands the broadcast to the activity as a result under request code 252, where the hazard
        // text dialog is expected to open.
        activity.onActivityResult(252, Activity.RESULT_OK, reply[0]);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // More than 20 characters and no error phrase mean that the fetched text reached the
        // dialog.
        assertTrue(text.length() > 20 && !text.contains("something went wrong"));
    }

    @Test
    public void aTapWithoutHazardsSaysSo() throws Exception {
        tab.load(GeoLocator.createUnknownLocation(38, -100), false);
        map.click(new LatLng(38, -100));
        FakeMap.waitFor(() -> ShadowToast.getLatestToast() != null);
        // For this point the lookup succeeds with an empty answer, and the tab reports no hazards.
        assertEquals("No hazards for this location", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTapWhoseLookupFailsDoesNotSayThereAreNoHazards() throws Exception {
        tab.load(GeoLocator.createUnknownLocation(38, -100), false);
        // Only the long-duration identify request fails with 500. The tab must then report a
        // failed lookup instead of treating the missing answer as no hazards.
        server.faults.put("nowcoast.noaa.gov/arcgis/rest/services/nowcoast/wwa_meteoceanhydro_longduration_hazards_time/MapServer/identify", 500);
        try {
            map.click(new LatLng(38, -100));
            FakeMap.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Could not load hazards for this location", ShadowToast.getTextOfLatestToast());
        } finally {
            // Cleared even when an assertion fails, so later tests get normal answers.
            server.faults.clear();
        }
    }

    @Test
    public void warningPolygonsAreDrawnAndATapInsideSaysUntilWhen() throws Exception {
        ((CheckBox) view(R.id.mapLayersWarnings)).setChecked(true);
        // Waits both for a polygon to be added and for the activity's loading flag
        // mapsPolygonWarning to clear.
        FakeMap.waitFor(() -> !map.args("addPolygon").isEmpty() && !activity.isLoading("mapsPolygonWarning"));
        PolygonOptions warning = (PolygonOptions) map.args("addPolygon").get(0);
        List<LatLng> ring = warning.getPoints();
        assertTrue(warning.getStrokeColor() != 0);

        // Taps the midpoint of ring points 0 and 2, a diagonal of the polygon; for a convex
        // four-corner ring this point lies inside.
        map.click(new LatLng((ring.get(0).latitude + ring.get(2).latitude) / 2, (ring.get(0).longitude + ring.get(2).longitude) / 2));
        // The dialog is read right after the tap, so the tab must show it without waiting on any
        // background work.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Valid until "));

        // within a minute the warnings are not fetched again
        ((CheckBox) view(R.id.mapLayersWarnings)).setChecked(false);
        ((CheckBox) view(R.id.mapLayersWarnings)).setChecked(true);
        // A single request for warn_population.geojson shows that checking the box again reused
        // the fetch made moments before.
        assertEquals(1, count("warn_population.geojson"));
    }

    @Test
    public void framesNewerThanTheLoadedOnesAreAddedAlone() {
        SeekBar opacity = view(R.id.mapMapOpacity);
        // The stops come from a new radar layer; loading every stop but stops[0] should add one
        // overlay per stop.
        long[] stops = ((NowCoastProvider) MapsFragment.createLayer("Radar", null, "png8", opacity, activity)).getTimeStops();
        int overlays = map.args("addTileOverlay").size();
        AnimatedTileOverlay frames = new AnimatedTileOverlay(map.map);
        frames.loadFrames(Arrays.copyOfRange(stops, 1, stops.length), opacity, "Radar", activity, "Base Reflectivity", "png8");
        // For example, with 11 stops the first call adds 10 overlays.
        assertEquals(overlays + stops.length - 1, map.args("addTileOverlay").size());

        frames.loadFrames(stops, opacity, "Radar", activity, "Base Reflectivity", "png8");
        // The second call gets every stop but adds only one overlay, for stops[0], so frames that
        // are already loaded are not added again.
        assertEquals(overlays + stops.length, map.args("addTileOverlay").size());
        assertEquals(stops.length, frames.getFrameCount());
        // The last frame index carries the time of stops[0].
        assertEquals(DateParser.formatTime(stops[0], activity), frames.getFrameTimeText(stops.length - 1, activity));
    }

    @Test
    public void noaaRefusingTilesBringsTheRateLimitMessage() throws InterruptedException {
        // Every request to that service's URLs is refused with 403.
        server.faults.put("nowcoast.noaa.gov/arcgis", 403);
        // With a threshold of 0, the first refusal already counts as a rate limit; finally sets it
        // back to 10.
        MapTileProvider.falseLimitThreshold = 0;
        try {
            MapTileProvider radar = MapsFragment.createLayer("Radar", null, "png8", view(R.id.mapMapOpacity), activity);
            // A refused tile comes back as NO_TILE.
            assertEquals(TileProvider.NO_TILE, radar.getTile(3, 6, 4));
            // the message waits for the tab's other downloads to end
            for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
                // Polls up to 200 times, 25 ms apart (about 5 s), idling the looper each time so
                // the dialog can be posted.
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("NOAA servers are temporarily blocking"));
        } finally {
            server.faults.clear();
            MapTileProvider.falseLimitThreshold = 10;
        }
    }
}
