/*
 * Base for hazard overlays. Subclasses give a title, service name and layer index, while this
 * class marks the tiles as an overlay that supports animation.
 */
package app.cache;

import android.widget.SeekBar;

import ui.DialogActivity;

/**
 * Retrieves hazard map tiles from NOAA nowCoast as an overlay.
 */
public abstract class NowCoastHazardProvider extends NowCoastProvider {

    NowCoastHazardProvider(String timeParam, SeekBar opacitySeekBar, DialogActivity activity, String imageFormat) {
        super(timeParam, opacitySeekBar, activity, imageFormat);
    }

    public abstract String getTitle();

    @Override
    public abstract String getServiceName();

    @Override
    public boolean supportsAnimation() {
        return true;
    }

    @Override
    public int getMaxZoom() {
        return -1;
    }

    /**
     * Overrides MapTileProvider's default of false.
     */
    @Override
    public boolean isOverlay() {
        return true;
    }

    @Override
    public abstract String getLayerIndex();
}
