/*
 * Downloads the current warning polygons from a GeoJSON feed, keeps them as WarningPolygon objects
 * and draws them on the map. loadWarnings refreshes at most once a minute while the checkbox is
 * ticked, guarded by the activity's "mapsPolygonWarning" loading flag. fetchWarnings runs on a
 * worker thread and hands drawing back to the Handler thread, which clears that flag.
 * clearWarnings and showWarningAt act on whatever array the last successful load left.
 */
package com.solriria.weatherhere.maps;

import android.os.Handler;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import analytics.IOManager;
import ui.DialogActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WarningLoader {

    /**
     * Scheme and host of the warnings feed. A field so that another server can answer in its place.
     */
    public static String baseUrl = "https://www.weather.gov";

    /**
     * Replaced as a whole after each successful fetch and read on the Handler thread when drawing.
     */
    private WarningPolygon[] warnings;
    private Handler handler;
    /**
     * Zero makes the next loadWarnings fetch, since any current time is at least a minute past it.
     */
    private long lastLoadTime;

    /**
     * The Handler binds to the constructing thread's Looper, and every toast and drawing step is
     * posted to that thread.
     */
    WarningLoader(){
        handler = new Handler();
        lastLoadTime = 0;
    }

    /**
     * Runs off the Handler thread. Each Polygon feature becomes one WarningPolygon, and each
     * member of a MultiPolygon becomes its own, all sharing the feature's properties. Features
     * without usable rings, and other geometry types, are skipped.
     */
    private void fetchWarnings(final GoogleMap map, final CheckBox checkBox, final DialogActivity activity) {
        try{
            JSONObject json = IOManager.fetchJson(baseUrl + "/source/crh/warn_population.geojson?_=" + System.currentTimeMillis(), true);
            JSONArray warningFeatures = json.getJSONArray("features");
            ArrayList<WarningPolygon> warnings = new ArrayList<>();
            for (int i = 0; i < warningFeatures.length(); i++) {
                JSONObject feature = warningFeatures.getJSONObject(i);
                JSONObject properties = feature.getJSONObject("properties");
                JSONObject geometry = feature.getJSONObject("geometry");
                String type = geometry.getString("type");
                JSONArray coordinates = geometry.getJSONArray("coordinates");
                if (type.equals("Polygon")){
                    WarningPolygon warningPolygon = new WarningPolygon(properties, coordinates);
                    if (warningPolygon.hasGeometry())
                        warnings.add(warningPolygon);
                } else if (type.equals("MultiPolygon")){
                    for (int w = 0; w < coordinates.length(); w++){
                        WarningPolygon warningPolygon = new WarningPolygon(properties, coordinates.getJSONArray(w));
                        if (warningPolygon.hasGeometry())
                            warnings.add(warningPolygon);
                    }
                }
            }
            this.warnings = new WarningPolygon[warnings.size()];
            this.warnings = warnings.toArray(this.warnings);
            lastLoadTime = System.currentTimeMillis();
        } catch (Exception e){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(checkBox.getContext(), "Error loading warnings", Toast.LENGTH_SHORT).show();
                }
            });
            e.printStackTrace();
        }
        // Posted on success and on failure alike, so the loading flag is always cleared. The hide
        // pass keeps the polygons hidden if the box was unticked during the fetch.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (activity == null || map == null || checkBox == null)
                    return;
                if (warnings != null){
                    // Add warnings to map
                    for (WarningPolygon warning: warnings) {
                        warning.addToMap(map);
                    }
                    if (!checkBox.isChecked()){
                        for (WarningPolygon warning: warnings) {
                            warning.setVisible(false);
                        }
                    }
                }
                activity.setLoading("mapsPolygonWarning", false);
            }
        };
        handler.post(runnable);
    }

    public void clearWarnings(DialogActivity activity) {
        if (activity.isLoading("mapsPolygonWarning"))
            return;
        lastLoadTime = 0;
        if (warnings != null) {
            for (WarningPolygon warning: warnings) {
                warning.removePolygon();
            }
            warnings = null;
        }
    }

    /**
     * Each warning containing the point shows its own message, so overlapping warnings give one
     * message each.
     */
    void showWarningAt(LatLng point, DialogActivity activity) {
        if (warnings != null) {
            // Show any warnings that contain the marker point
            for (WarningPolygon warning: warnings) {
                if (warning.containsPoint(point)) {
                    warning.showValidUntil(activity);
                }
            }
        }
    }

    public synchronized void loadWarnings(final GoogleMap map, final CheckBox checkBox, final DialogActivity activity){
        Log.d("LegacyWarningLoader", "loadPolygonWarnings");
        if (activity == null || map == null || checkBox == null)
            return;
        if (activity.isLoading("mapsPolygonWarning"))
            return;
        long currentTime = System.currentTimeMillis();
        // If last time we loaded polygon warnings loaded more than a minute ago, refresh warnings
        if (currentTime - lastLoadTime >= 60000 && checkBox.isChecked()) {
            activity.setLoading("mapsPolygonWarning", true);
            // The old polygons are removed before the fetch starts, because fetchWarnings draws
            // the new array without removing anything.
            if (warnings != null) {
                for (WarningPolygon warning: warnings) {
                    warning.removePolygon();
                }
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchWarnings(map, checkBox, activity);
                }
            }).start();
        } else {
            if (warnings != null)
                for (WarningPolygon warning: warnings)
                    warning.setVisible(checkBox.isChecked());
        }
    }
}
