package app.cache;

import android.widget.SeekBar;

import ui.DialogActivity;

/**
 * Retrieves storm tracking layers from NOAA nowCoast: tropical cyclone tracks and forecast cones,
 * and lightning strike density, one frame per time stop.
 */
public class StormTrackingProduct extends NowCoastProvider {

    private static final String[] LAYER_NAMES = {"Tropical Cyclones", "Lightning Strike Density"};
    // The service and layer indexes of each name above, in the same order.
    private static final String[] SERVICES = {
            "wwa_meteocean_tropicalcyclones_trackintensityfcsts_time",
            "sat_meteo_emulated_imagery_lightningstrikedensity_goes_time"};
    private static final String[] LAYER_INDEXES = {"0,1,2,3,4,5,6,7,8,9", "1"};

    public StormTrackingProduct(String timeParam, SeekBar opacitySeekBar, DialogActivity activity, String imageFormat) {
        super(timeParam, opacitySeekBar, activity, imageFormat, LAYER_NAMES);
    }

    @Override
    public String getServiceName() {
        return SERVICES[selected];
    }

    @Override
    protected String getLayerIndex() {
        return LAYER_INDEXES[selected];
    }

    /**
     * Returns false: the tracks have frames to animate.
     */
    @Override
    public boolean supportsAnimation() {
        return false;
    }
}
