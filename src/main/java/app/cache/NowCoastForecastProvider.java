/*
 * Maps forecast layer labels to a service name, layer index and legend drawable, which the getters
 * hand to the parent class. The field defaults match the Temperature label. setLayer needs one of
 * the strings from getLayerNames; an unknown label changes nothing and keeps the previous layer.
 */
package app.cache;

import android.widget.SeekBar;

import com.solriria.weatherhere.R;

import ui.DialogActivity;

/**
 * Retrieves forecast layer image tiles from NOAA's nowCoast maps.
 */
public class NowCoastForecastProvider extends NowCoastProvider {

    /**
     * setLayer changes all three fields together in every case, so the legend always matches the
     * layer.
     */
    private String serviceName = "forecast_meteoceanhydro_sfc_ndfd_time";
    private String layerIndex = "31";
    private int legendResId = R.drawable.nowcoast_forecast_meteoceanhydro_sfc_ndfd_time_airtemperature;

    public NowCoastForecastProvider(String timeParam, SeekBar opacitySeekBar, DialogActivity activity, String imageFormat) {
        super(timeParam, opacitySeekBar, activity, imageFormat);
    }

    @Override
    public void setLayer(String layer) {
        // Matched by exact string, so these labels must stay identical to the ones in
        // getLayerNames.
        switch (layer) {
            case "Temperature":
                serviceName = "forecast_meteoceanhydro_sfc_ndfd_time";
                layerIndex = "31";
                legendResId = R.drawable.nowcoast_forecast_meteoceanhydro_sfc_ndfd_time_airtemperature;
                break;
            // Feels Like, High and Low Temperature and Dew Point reuse the air temperature legend;
            // only the layer index differs.
            case "Feels Like":
                serviceName = "forecast_meteoceanhydro_sfc_ndfd_time";
                layerIndex = "39";
                legendResId = R.drawable.nowcoast_forecast_meteoceanhydro_sfc_ndfd_time_airtemperature;
                break;
            case "High Temperature":
                serviceName = "forecast_meteoceanhydro_sfc_ndfd_time";
                layerIndex = "7";
                legendResId = R.drawable.nowcoast_forecast_meteoceanhydro_sfc_ndfd_time_airtemperature;
                break;
            case "Low Temperature":
                serviceName = "forecast_meteoceanhydro_sfc_ndfd_time";
                layerIndex = "11";
                legendResId = R.drawable.nowcoast_forecast_meteoceanhydro_sfc_ndfd_time_airtemperature;
                break;
            // Wind Speed and Wind Gusts each use a comma list of two indexes and share the wind
            // speed legend.
            case "Wind Speed":
                serviceName = "forecast_meteoceanhydro_sfc_ndfd_time";
                layerIndex = "47,3";
                legendResId = R.drawable.nowcoast_forecast_meteoceanhydro_sfc_ndfd_time_windspeed;
                break;
            case "Wind Gusts":
                serviceName = "forecast_meteoceanhydro_sfc_ndfd_time";
                layerIndex = "51,3";
                legendResId = R.drawable.nowcoast_forecast_meteoceanhydro_sfc_ndfd_time_windspeed;
                break;
            case "Relative Humidity":
                serviceName = "forecast_meteoceanhydro_sfc_ndfd_time";
                layerIndex = "43";
                legendResId = R.drawable.nowcoast_forecast_meteoceanhydro_sfc_ndfd_time_relativehumidity;
                break;
            case "Dew Point":
                serviceName = "forecast_meteoceanhydro_sfc_ndfd_time";
                layerIndex = "35";
                legendResId = R.drawable.nowcoast_forecast_meteoceanhydro_sfc_ndfd_time_airtemperature;
                break;
            // Probability of precip, sky cover, precipitation and snow amounts each have a legend
            // of their own on the same service.
            case "12 Hr Probability of Precip":
                serviceName = "forecast_meteoceanhydro_sfc_ndfd_time";
                layerIndex = "23";
                legendResId = R.drawable.nowcoast_forecast_meteoceanhydro_sfc_ndfd_time_probabilityofprecip;
                break;
            case "Total Sky Cover":
                serviceName = "forecast_meteoceanhydro_sfc_ndfd_time";
                layerIndex = "27";
                legendResId = R.drawable.nowcoast_forecast_meteoceanhydro_sfc_ndfd_time_skycover;
                break;
            case "6 Hr Precipitation Amount":
                serviceName = "forecast_meteoceanhydro_sfc_ndfd_time";
                layerIndex = "15";
                legendResId = R.drawable.nowcoast_forecast_meteoceanhydro_sfc_ndfd_time_precipitation;
                break;
            case "6 Hr Snow Amount":
                serviceName = "forecast_meteoceanhydro_sfc_ndfd_time";
                layerIndex = "19";
                legendResId = R.drawable.nowcoast_forecast_meteoceanhydro_sfc_ndfd_time_snowfall;
                break;
            // Wave Height is the last label on the forecast service and has its own legend.
            case "Wave Height":
                serviceName = "forecast_meteoceanhydro_sfc_ndfd_time";
                layerIndex = "55";
                legendResId = R.drawable.nowcoast_forecast_meteoceanhydro_sfc_ndfd_time_waveheight;
                break;
            // The three water current labels switch to another service, so each must set
            // serviceName itself rather than keep the one from an earlier layer.
            case "Water Currents w/Speed":
                serviceName = "guidance_model_ocean_grtofs_time";
                layerIndex = "3";
                legendResId = R.drawable.nowcoast_guidance_model_ocean_grtofs_time_speed;
                break;
            case "Water Currents w/Temperature":
                serviceName = "guidance_model_ocean_grtofs_time";
                layerIndex = "7";
                legendResId = R.drawable.nowcoast_guidance_model_ocean_grtofs_time_temperature;
                break;
            case "Water Currents w/Salinity":
                serviceName = "guidance_model_ocean_grtofs_time";
                layerIndex = "11";
                legendResId = R.drawable.nowcoast_guidance_model_ocean_grtofs_time_salinity;
                break;
        }
    }

    /**
     * Returns whatever setLayer stored, which may be a comma list such as "47,3".
     */
    @Override
    protected String getLayerIndex() {
        return layerIndex;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    /**
     * Every label sets a drawable, so this never returns the -1 used elsewhere for no legend.
     */
    @Override
    public int getLegendResId() {
        return legendResId;
    }

    @Override
    public String[] getLayerNames() {
        // Each entry has a matching case in setLayer; a new layer needs both an entry here and a
        // case there.
        return new String[]{
                "Temperature",
                "Feels Like",
                "High Temperature",
                "Low Temperature",
                "Wind Speed",
                "Wind Gusts",
                "Relative Humidity",
                "Dew Point",
                "12 Hr Probability of Precip",
                "Total Sky Cover",
                "6 Hr Precipitation Amount",
                "6 Hr Snow Amount",
                "Wave Height",
                "Water Currents w/Speed",
                "Water Currents w/Temperature",
                "Water Currents w/Salinity",
        };
    }

    /**
     * Returns false for every forecast layer, while the hazard providers return true.
     */
    @Override
    public boolean supportsAnimation() {
        return false;
    }
}
