/*
 * Looks up weather hazards under a tapped map point and presents them through a marker.
 * loadHazardsAt places a "Loading..." marker, then queries up to three configured layers on
 * separate threads through fetchHazards, and all three add to one shared synchronized list. A
 * latch of three releases a waiter thread, which posts the result step back to the calling
 * thread's Handler. That step either removes the marker with a toast or, through showHazardMarker,
 * titles it with the distinct hazard types and installs a click that downloads one hazard or
 * offers a HazardListDialog. The downloaded page comes back through showHazardText, which formats
 * it and resets the marker snippet.
 */
package com.solriria.weatherhere.maps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solriria.weatherhere.WeatherActivity;
import com.solriria.weatherhere.util.DownloadService;

import app.cache.MapTileProvider;
import app.cache.NowCoastHazardProvider;
import app.cache.NowCoastLongDurationHazardsProvider;
import app.cache.NowCoastProvider;
import app.cache.NowCoastShortHazardsProvider;
import app.util.WeatherTextUtils;
import analytics.IOManager;
import ui.DialogActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class HazardLoader {

    /**
     * Lists several hazards by type, and picking one starts the same text download as a
     * single-hazard tap. withHazards must set its arguments before the dialog is shown.
     */
    public static class HazardListDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Select Hazard");
            builder.setItems(
                    getArguments().getStringArray("hazardNames"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The chosen index reads the same position from both arrays, so names
                            // and URLs must stay in step as withHazards stores them.
                            String name = getArguments().getStringArray("hazardNames")[which];
                            String url = getArguments().getStringArray("hazardURLs")[which];
                            // The key is the type, a comma and the URL, which showHazardText later
                            // splits at the first comma; 252 matches the request code sent by
                            // onCancel.
                            DownloadService.startDownload((WeatherActivity) HazardListDialog.this.getActivity(), name + "," + url, url + "&format=txt&version=1&glossary=0", true, 252);
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }

        /**
         * Copies each hazard's type and URL into two parallel arrays kept in the fragment
         * arguments, which the fragment manager restores if the dialog is recreated. Returns
         * itself for chaining, and an empty list gives an empty picker.
         */
        public DialogFragment withHazards(List<HazardInfo> hazards) {
            Bundle bundle = new Bundle();
            String[] names = new String[hazards.size()];
            String[] urls = new String[hazards.size()];
            for (int i = 0; i < hazards.size(); i++) {
                names[i] = hazards.get(i).type;
                urls[i] = hazards.get(i).url;
            }
            bundle.putStringArray("hazardNames", names);
            bundle.putStringArray("hazardURLs", urls);
            this.setArguments(bundle);
            return this;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling sends request code 252 with result 0, the value of
            // Activity.RESULT_CANCELED, so the activity gets the download's request code with no
            // data.
            WeatherActivity activity = (WeatherActivity) getActivity();
            activity.onActivityResult(252, 0, null);
        }
    }

    /**
     * One hazard found at the tapped point. Equality covers the six string fields, counts two
     * nulls as equal and ignores polygons; removeDuplicates relies on it.
     */
    static class HazardInfo {
        String sourceId;
        String type;
        String startTime;
        String validTime;
        String endTime;
        String url;
        PolygonRings polygons = new PolygonRings();

        @Override
        public boolean equals(@Nullable Object obj) {
            if (!(obj instanceof HazardInfo)) {
                return false;
            } else {
                HazardInfo info = (HazardInfo) obj;
                return valuesEqual(sourceId, info.sourceId)
                        && valuesEqual(type, info.type)
                        && valuesEqual(startTime, info.startTime)
                        && valuesEqual(validTime, info.validTime)
                        && valuesEqual(endTime, info.endTime)
                        && valuesEqual(url, info.url);
            }
        }

        private boolean valuesEqual(String val1, String val2) {
            if (val1 == null && val2 == null) {
                return true;
            } else if (val1 == null || val2 == null) {
                return false;
            } else {
                return val1.equals(val2);
            }
        }
    }

    /**
     * Set by the setters below. Any of them may be null, and fetchHazards then skips that layer
     * without marking a failure.
     */
    private NowCoastLongDurationHazardsProvider warningLayer;
    private NowCoastShortHazardsProvider watchLayer, outlookLayer;
    /**
     * The one hazard marker on the map. A newer loadHazardsAt call replaces it, and that change
     * tells older result runnables to discard their own marker.
     */
    private Marker hazardMarker;

    private boolean containsHazard(List<HazardInfo> list, HazardInfo info) {
        for (HazardInfo hazard : list) {
            if (info.equals(hazard))
                return true;
        }
        return false;
    }

    /**
     * Runs on a worker thread. Returns null when the provider is null or any step fails, such as
     * the network, a missing "results" array or malformed JSON. Otherwise it returns one
     * HazardInfo for each result that carries a "url" attribute, which is an empty list when
     * nothing matches.
     */
    private ArrayList<HazardInfo> fetchHazards(NowCoastHazardProvider provider, LatLng location, LatLngBounds bect) {
        if (provider == null)
            return null;
        try {
            // The query gives the point as lon,lat and the map extent as southwest then northeast
            // corner. The provider's tile size is sent as the image size at 96 dpi with a 2-pixel
            // tolerance, and the current time in milliseconds makes each request URL differ.
            String urlString = String.format(Locale.US,
                    "%s/arcgis/rest/services/nowcoast/%s/MapServer/identify?f=json&tolerance=2&returnGeometry=false&imageDisplay=%s,%s,96&geometry=%s,%s&geometryType=esriGeometryPoint&sr=4326&mapExtent=%s,%s,%s,%s&layers=visible:%s&time=%s",
                    NowCoastProvider.baseUrl, provider.getServiceName(), provider.getTileWidth(), provider.getTileHeight(),
                    location.longitude, location.latitude,
                    bect.southwest.longitude, bect.southwest.latitude,
                    bect.northeast.longitude, bect.northeast.latitude,
                    provider.getLayerIndex(),
                    System.currentTimeMillis());
            // When the static limiter on MapTileProvider exists, this thread blocks until it gets
            // a permit, so the three layer threads draw on the same limiter as tile loading.
            if (MapTileProvider.rateLimiter != null) {
                Log.d("HazardLoader", "getHazardsForPoint: requesting permit");
                MapTileProvider.rateLimiter.acquire();
                Log.d("HazardLoader", "getHazardsForPoint: permit granted");
            }
            JSONObject results = IOManager.fetchJson(urlString, true);
            JSONArray resultsWatches = results.getJSONArray("results");
            ArrayList<HazardInfo> hazards = new ArrayList<>();
            // One builder serves every ring of every result and is cleared after each ring, so no
            // ring's points carry into the next.
            PolygonRings.PointBuilder points = new PolygonRings.PointBuilder();
            for (int h = 0; h < resultsWatches.length(); h++) {
                JSONObject result = resultsWatches.getJSONObject(h);
                JSONObject resultAttributes = result.getJSONObject("attributes");
                if (!resultAttributes.has("url"))
                    continue;
                HazardInfo info = new HazardInfo();
                info.sourceId = provider.getTitle();
                // The type falls back from the prod_type attribute to the result's layerName, then
                // to "Unknown Hazard" when both are absent.
                info.type = resultAttributes.optString("prod_type", result.optString("layerName", "Unknown Hazard"));
                info.url = resultAttributes.getString("url");
                info.startTime = resultAttributes.optString("starttime");
                info.endTime = resultAttributes.optString("endtime");
                info.validTime = resultAttributes.optString("validtime");
                // The query asks for returnGeometry=false, so this branch runs only if the server
                // sends geometry anyway.
                if (result.has("geometry")) {
                    JSONArray rings = result.getJSONObject("geometry").getJSONArray("rings");
                    for (int r = 0; r < rings.length(); r++) {
                        JSONArray ring = rings.getJSONArray(r);
                        for (int c = 0; c < ring.length(); c++) {
                            JSONArray coord = ring.getJSONArray(c);
                            // Coordinates come as [x, y], longitude then latitude, so index 1
                            // becomes latitude. For example, [-97.5, 35.4] yields LatLng(35.4,
                            // -97.5).
                            points.addPoint(new LatLng(coord.getDouble(1), coord.getDouble(0)));
                        }
                        info.polygons.addRing(points.getPointArray());
                        points.clearPoints();
                    }
                }
                hazards.add(info);
            }
            return hazards;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the Handler thread with a non-empty list. Each distinct type appears once in the
     * title, joined by ", " in HashSet order, so two "Flood Watch" entries and one "Tornado
     * Warning" give a two-part title.
     */
    private void showHazardMarker(List<HazardInfo> hazards, Marker marker, GoogleMap map, DialogActivity activity) {
        hazards = removeDuplicates(hazards);
        HashSet<String> types = new HashSet<>(hazards.size());
        for (HazardInfo info : hazards) {
            types.add(info.type);
        }
        StringBuilder title = new StringBuilder();
        for (String type : types) {
            if (title.length() > 0)
                title.append(", ");
            title.append(type);
        }
        marker.setTitle(title.toString());
        marker.setSnippet("Press for details");
        marker.showInfoWindow();
        final List<HazardInfo> hazardListFinal = hazards;
        // Replaces any info-window click listener already on the map, since the map holds only
        // one. The list captured here is the de-duplicated copy.
        map.setOnInfoWindowClickListener(
                new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        if (marker.getTitle().equals("Loading...") || hazardListFinal.isEmpty())
                            return;
                        // Several hazards open the picker. A single hazard downloads directly,
                        // with the same key format and request code as HazardListDialog.
                        if (hazardListFinal.size() > 1) {
                            HazardListDialog dialog = new HazardListDialog();
                            dialog.withHazards(hazardListFinal);
                            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "hazardList");
                        } else {
                            HazardInfo hazard = hazardListFinal.get(0);
                            DownloadService.startDownload((WeatherActivity) activity, hazard.type + "," + hazard.url, hazard.url + "&format=txt&version=1&glossary=0", true, 252);
                        }
                        // The snippet reads "Loading details..." until showHazardText calls
                        // resetMarkerInfo.
                        marker.setSnippet("Loading details...");
                        marker.showInfoWindow();
                    }
                }
        );
    }

    /**
     * Keeps the first occurrence of each HazardInfo by equals and preserves order, comparing each
     * entry against every one kept so far.
     */
    private List<HazardInfo> removeDuplicates(List<HazardInfo> hazards) {
        ArrayList<HazardInfo> newList = new ArrayList<>();
        for (HazardInfo info : hazards) {
            if (!containsHazard(newList, info))
                newList.add(info);
        }
        return newList;
    }

    void removeMarker() {
        if (hazardMarker != null) {
            hazardMarker.remove();
            hazardMarker = null;
        }
    }

    void resetMarkerInfo() {
        if (hazardMarker != null) {
            hazardMarker.setSnippet("Press for details");
            hazardMarker.showInfoWindow();
        }
    }

    /**
     * source must hold the type, a comma, then the URL, as the click handlers build it. The text
     * comes from the first pre block with class glossaryProduct, then from any plain pre block,
     * and otherwise from a message carrying the URL. It is then reflowed and shown under the type.
     */
    void showHazardText(String source, String html, WeatherActivity activity) {
        int splitIndex = source.indexOf(",");
        String type = source.substring(0, splitIndex);
        try {
            String hazardText = WeatherTextUtils.extractFirst(html, "<pre class=\"glossaryProduct\">", "</pre>");
            if (hazardText == null)
                hazardText = WeatherTextUtils.extractFirst(html, "<pre>", "</pre>");
            if (hazardText == null)
                hazardText = "The app tried to download the text for this hazard from NOAA and display in an easy to read format, but something went wrong.\n\nHere is the link to the hazard directly on NOAA's website. You may have better luck trying to load it in your devices web browser instead.\n\nPress on the link below\n\n" + source.substring(splitIndex + 1) + "\n";
            hazardText = WeatherTextUtils.reflowText(hazardText);
            activity.showMessage(type, hazardText, 1);
            resetMarkerInfo();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Must be called on a thread with a Looper, because the Handler created here delivers the
     * result step to that thread. Only this setup is synchronized; the fetch threads run after the
     * method returns.
     */
    synchronized void loadHazardsAt(final LatLng point, final LatLngBounds bect, final GoogleMap map, final DialogActivity activity) {
        final Handler handler = new Handler();
        MarkerOptions opt = new MarkerOptions();
        opt.position(point);
        opt.title("Loading...");
        // The old marker is removed first. Storing the new one in hazardMarker then marks every
        // earlier pending result as stale.
        removeMarker();
        final Marker marker = map.addMarker(opt);
        marker.showInfoWindow();
        hazardMarker = marker;
        // Up to three fetch threads write here at once, hence the synchronized wrapper. It is read
        // only after the latch opens.
        final List<HazardInfo> hazards = Collections.synchronizedList(new ArrayList<HazardInfo>());
        // Set only when a configured layer returns null, so a layer that is not configured counts
        // as empty rather than failed. The toast then says "Could not load" instead of "No
        // hazards".
        final AtomicBoolean fetchFailed = new AtomicBoolean(false);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // A newer call has replaced hazardMarker, so this result is dropped and its own
                // marker removed.
                if (!marker.equals(hazardMarker)) {
                    marker.remove();
                    return;
                }
                if (hazards.isEmpty()) {
                    removeMarker();
                    Toast.makeText((Context) activity, fetchFailed.get() ? "Could not load hazards for this location" : "No hazards for this location", Toast.LENGTH_SHORT).show();
                } else {
                    showHazardMarker(hazards, marker, map, activity);
                }
            }
        };
        // The count of three matches the three fetch threads below. Each thread counts down
        // whether its layer is missing, failed or succeeded, so the waiter wakes once all three
        // finish.
        final CountDownLatch latch = new CountDownLatch(3);
        new Thread() {
            @Override
            public void run() {
                try {
                    latch.await();
                    // The result step touches the marker, map and toast, so it goes through the
                    // Handler instead of running on this waiter thread.
                    handler.post(runnable);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        // The warning, watch and outlook layers are fetched in parallel, each adding its hits to
        // the shared list.
        new Thread() {
            @Override
            public void run() {
                ArrayList<HazardInfo> hazardList = fetchHazards(warningLayer, point, bect);
                if (hazardList != null)
                    hazards.addAll(hazardList);
                else if (warningLayer != null)
                    fetchFailed.set(true);
                latch.countDown();
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                ArrayList<HazardInfo> hazardList = fetchHazards(watchLayer, point, bect);
                if (hazardList != null)
                    hazards.addAll(hazardList);
                else if (watchLayer != null)
                    fetchFailed.set(true);
                latch.countDown();
            }
        }.start();
        new Thread() {
            @Override
            public void run() {
                ArrayList<HazardInfo> hazardList = fetchHazards(outlookLayer, point, bect);
                if (hazardList != null)
                    hazards.addAll(hazardList);
                else if (outlookLayer != null)
                    fetchFailed.set(true);
                latch.countDown();
            }
        }.start();
    }

    LatLng getMarkerPosition() {
        if (hazardMarker != null)
            return hazardMarker.getPosition();
        return null;
    }

    boolean hasMarker() {
        return this.hazardMarker != null;
    }

    void setWarningLayer(NowCoastLongDurationHazardsProvider provider) {
        warningLayer = provider;
    }

    void setOutlookLayer(NowCoastShortHazardsProvider provider) {
        outlookLayer = provider;
    }

    void setWatchLayer(NowCoastShortHazardsProvider provider) {
        watchLayer = provider;
    }
}
