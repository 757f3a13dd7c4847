package app.cache;

import android.widget.SeekBar;

import com.solriria.weatherhere.R;

import ui.DialogActivity;

/**
 * Retrieves the NEXRAD base reflectivity mosaic from NOAA nowCoast, one frame per time stop.
 */
public class RadarProduct extends NowCoastProvider {

    public RadarProduct(String timeParam, SeekBar opacitySeekBar, DialogActivity activity, String imageFormat) {
        super(timeParam, opacitySeekBar, activity, imageFormat, "Base Reflectivity");
    }

    @Override
    public String getServiceName() {
        return "radar_meteo_imagery_nexrad_time";
    }

    @Override
    protected String getLayerIndex() {
        return "3";
    }

    @Override
    public int getLegendResId() {
        return R.drawable.n0r;
    }

    /**
     * Returns false: the radar has frames to animate.
     */
    @Override
    public boolean supportsAnimation() {
        return false;
    }
}
