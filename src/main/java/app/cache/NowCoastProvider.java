package app.cache;

import android.widget.SeekBar;

import org.json.JSONArray;

import java.util.Arrays;
import java.util.Locale;

import analytics.IOManager;
import ui.DialogActivity;

/**
 * Retrieves time-enabled map tiles from NOAA nowCoast's ArcGIS services, and the times at which a
 * layer has images.
 */
public abstract class NowCoastProvider extends ArcGisExportProvider {

    /**
     * Scheme and host of nowCoast. A field so that another server can answer in its place.
     */
    public static String baseUrl = "https://nowcoast.noaa.gov";

    /** The layer names that setLayer chooses among; none for a single-layer service. */
    private final String[] layerNames;
    /** The position of the chosen layer in layerNames, which the products' own tables follow. */
    protected int selected = 0;

    NowCoastProvider(String timeParam, SeekBar opacitySeekBar, DialogActivity activity, String imageFormat, String... layerNames) {
        super(timeParam, opacitySeekBar, activity, imageFormat);
        this.layerNames = layerNames;
    }

    /**
     * The time stops of the selected layer in epoch milliseconds, newest first, or null when they
     * cannot be read. Reads the network, so it must not run on the UI thread.
     */
    public long[] getTimeStops() {
        try {
            String url = String.format(Locale.US, "%s/layerinfo?request=timestops&service=%s&layers=%s&format=json",
                    baseUrl, getServiceName(), getLayerIndex());
            // With several indexes ("47,3") the first layer's stops are the ones animated.
            JSONArray stops = IOManager.fetchJson(url, true).getJSONArray("layers").getJSONObject(0).getJSONArray("timeStops");
            long[] times = new long[stops.length()];
            for (int i = 0; i < times.length; i++) {
                times[i] = -stops.getLong(i);
            }
            Arrays.sort(times);
            for (int i = 0; i < times.length; i++) {
                times[i] = -times[i];
            }
            return times;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The newest time stop of the selected layer, or -1 when there is none. Reads the network.
     */
    public long getLatestTime() {
        long[] times = getTimeStops();
        return times == null || times.length == 0 ? -1 : times[0];
    }

    @Override
    protected String getHost() {
        return baseUrl;
    }

    @Override
    protected String getFolderName() {
        return "nowcoast";
    }

    /**
     * nowCoast is a NOAA server, so its tiles go through the shared rate limiter.
     */
    @Override
    protected boolean isRateLimited() {
        return true;
    }

    /**
     * An unknown name keeps the previous layer; a single-layer service has nothing to choose.
     */
    @Override
    public void setLayer(String layer) {
        int index = Arrays.asList(layerNames).indexOf(layer);
        if (index >= 0) {
            selected = index;
        }
    }

    @Override
    public String[] getLayerNames() {
        return layerNames.clone();
    }

    @Override
    public int getLegendResId() {
        return -1;
    }
}
