/*
 * Serves one colorized satellite layer from a fixed tile path, with no rate limiting and no legend
 * (-1); setLayer does nothing, so the layer never changes.
 */
package app.cache;

import android.widget.SeekBar;

import java.util.Locale;

import ui.DialogActivity;

public class GoesSatelliteProvider extends MapTileProvider {

    /**
     * Scheme and host of the GOES tile server. A field so that another server can answer in its
     * place.
     */
    public static String baseUrl = "https://earthlive.maptiles.arcgis.com";

    public GoesSatelliteProvider(String timeParam, SeekBar opacitySeekBar, DialogActivity activity) {
        super(timeParam, opacitySeekBar, activity);
    }

    @Override
    public void setLayer(String layer) {

    }

    @Override
    public int getLegendResId() {
        return -1;
    }

    @Override
    public boolean supportsAnimation() {
        return true;
    }

    @Override
    protected boolean isRateLimited() {
        return false;
    }

    @Override
    public String[] getLayerNames() {
        return new String[]{"Colorized Satellite"};
    }

    /**
     * https://earthlive.maptiles.arcgis.com/arcgis/rest/services/GOES/GOES31C/MapServer/tile/{z}/{y}/{x}
     */
    @Override
    protected synchronized String buildTileUrl(int x, int y, int zoom, String time) {
        // The path puts y before x, and the time argument is ignored. With no time parameter the
        // URL has no '?', so MapTileProvider.cacheKey gives it no key and it is never cached.
        return String.format(Locale.US, "%s/arcgis/rest/services/GOES/GOES31C/MapServer/tile/%d/%d/%d", baseUrl, zoom, y, x);
    }

}
