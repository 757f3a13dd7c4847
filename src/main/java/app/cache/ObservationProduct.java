package app.cache;

import android.widget.SeekBar;

import com.solriria.weatherhere.R;

import ui.DialogActivity;

/**
 * Retrieves surface observations (station plots) from NOAA nowCoast, one frame per time stop.
 */
public class ObservationProduct extends NowCoastProvider {

    private static final String[] LAYER_NAMES = {"Air Temperature", "Wind Speed", "Relative Humidity"};
    // The layer index and legend of each name above, in the same order.
    private static final String[] LAYER_INDEXES = {"5", "9", "13"};
    private static final int[] LEGENDS = {
            R.drawable.nowcoast_forecast_meteoceanhydro_sfc_ndfd_time_airtemperature,
            R.drawable.nowcoast_forecast_meteoceanhydro_sfc_ndfd_time_windspeed,
            R.drawable.nowcoast_forecast_meteoceanhydro_sfc_ndfd_time_relativehumidity};

    public ObservationProduct(String timeParam, SeekBar opacitySeekBar, DialogActivity activity, String imageFormat) {
        super(timeParam, opacitySeekBar, activity, imageFormat, LAYER_NAMES);
    }

    @Override
    public String getServiceName() {
        return "obs_meteocean_insitu_sfc_time";
    }

    @Override
    protected String getLayerIndex() {
        return LAYER_INDEXES[selected];
    }

    /**
     * The observations share the units and colours of the forecast layers, so their legends too.
     */
    @Override
    public int getLegendResId() {
        return LEGENDS[selected];
    }

    /**
     * Returns false: the observations have frames to animate.
     */
    @Override
    public boolean supportsAnimation() {
        return false;
    }
}
