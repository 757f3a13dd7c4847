package app.cache;

import android.widget.SeekBar;

import com.solriria.weatherhere.R;

import java.util.Locale;

import ui.DialogActivity;

/**
 * Retrieves radar and precipitation map tiles from the Mesonet tile cache.
 */
public class MesonetProvider extends MapTileProvider {

    /**
     * Scheme and host of the Mesonet tile cache. A field so that another server can answer in its
     * place.
     */
    public static String baseUrl = "https://mesonet.agron.iastate.edu";

    /**
     * The initial id matches the "Base Reflectivity" layer.
     */
    private String layerId = "nexrad-n0q-900913";

    public MesonetProvider(String timeParam, SeekBar opacitySeekBar, DialogActivity activity) {
        super(timeParam, opacitySeekBar, activity);
    }

    @Override
    public void setLayer(String layer) {
        switch (layer) {
            case "Base Reflectivity":
                layerId = "nexrad-n0q-900913";
                break;
            case "Composite Reflectivity":
                layerId = "nexrad-n0r-900913";
                break;
            case "HSR":
                layerId = "q2-hsr-900913";
                break;
            case "1 Hr Precipitation":
                layerId = "q2-n1p-900913";
                break;
            case "24 Hr Precipitation":
                layerId = "q2-p24h-900913";
                break;
            case "48 Hr Precipitation":
                layerId = "q2-p48h-900913";
                break;
            case "72 Hr Precipitation":
                layerId = "q2-p72h-900913";
                break;
        }
    }

    @Override
    public int getLegendResId() {
        // Every q2 id except the 1-hour one, HSR included, falls through to the ntp legend.
        // Unmatched ids return -1.
        if (layerId.equals("nexrad-n0q-900913")) {
            return R.drawable.n0r;
        } else if (layerId.equals("nexrad-n0r-900913")) {
            return R.drawable.ncr;
        } else if (layerId.equals("q2-n1p-900913")) {
            return R.drawable.n1p;
        } else if (layerId.startsWith("q2")) {
            return R.drawable.ntp;
        }
        return -1;
    }

    @Override
    public boolean supportsAnimation() {
        // The two nexrad layers report no animation support; the q2 layers do.
        return !(layerId.equals("nexrad-n0q-900913") || layerId.equals("nexrad-n0r-900913"));
    }

    @Override
    public String[] getLayerNames() {
        return new String[]{
                "Base Reflectivity",
                "Composite Reflectivity",
                "1 Hr Precipitation",
                "24 Hr Precipitation",
                "48 Hr Precipitation",
                "72 Hr Precipitation",
        };
    }

    /**
     * Build the uri to handle downloading a tile with the specified (x,y) coordinates and zoom level.
     */
    @Override
    protected String buildTileUrl(int x, int y, int zoom, String time) {
        // When a time is given it is appended straight after the layer id with no separator.
        String tileUrl;
        if (time == null) {
            tileUrl = String.format(Locale.US, "%s/cache/tile.py/1.0.0/%s/%d/%d/%d.png", baseUrl, layerId, zoom, x, y);
        } else {
            tileUrl = String.format(Locale.US, "%s/cache/tile.py/1.0.0/%s%s/%d/%d/%d.png", baseUrl, layerId, time, zoom, x, y);
        }

        // Add a cache buster to get the most recent image each time
        // Observed tile formats look like ...tag_name/{z}/{x}/{y}.png
        return tileUrl + "?" + System.currentTimeMillis();
    }

    @Override
    protected boolean isRateLimited() {
        return false;
    }
}
