package app.cache;

import android.widget.SeekBar;

import ui.DialogActivity;

/**
 * Retrieves GOES satellite imagery from NOAA nowCoast, one frame per time stop.
 */
public class SatelliteProduct extends NowCoastProvider {

    private static final String[] LAYER_NAMES = {"Visible", "Infrared", "Water Vapor"};
    // The layer index of each name above, in the same order.
    private static final String[] LAYER_INDEXES = {"3", "7", "11"};

    public SatelliteProduct(String timeParam, SeekBar opacitySeekBar, DialogActivity activity, String imageFormat) {
        super(timeParam, opacitySeekBar, activity, imageFormat, LAYER_NAMES);
    }

    @Override
    public String getServiceName() {
        return "sat_meteo_imagery_time";
    }

    @Override
    protected String getLayerIndex() {
        return LAYER_INDEXES[selected];
    }

    /**
     * Returns false: the imagery has frames to animate.
     */
    @Override
    public boolean supportsAnimation() {
        return false;
    }
}
