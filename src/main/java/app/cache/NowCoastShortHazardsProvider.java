/*
 * Short-duration hazard overlay whose setLayer takes a service name itself, not a display label;
 * the layer indexes depend on that service.
 */
package app.cache;

import android.widget.SeekBar;

import ui.DialogActivity;

/**
 * Retrieves short-duration hazard map tiles from NOAA nowCoast.
 */
public class NowCoastShortHazardsProvider extends NowCoastHazardProvider {

    private String serviceName = "wwa_meteoceanhydro_shortduration_hazards_warnings_time";

    public NowCoastShortHazardsProvider(String timeParam, SeekBar opacitySeekBar, DialogActivity activity, String imageFormat) {
        super(timeParam, opacitySeekBar, activity, imageFormat);
    }

    @Override
    public void setLayer(String layer) {
        // Stored as given, so the caller must pass the exact service string.
        serviceName = layer;
    }

    @Override
    public String getLayerIndex() {
        // Only the watches service gets the three indexes 0,1,2; any other service, including the
        // default warnings one, gets 0 through 7.
        return serviceName.equals("wwa_meteoceanhydro_shortduration_hazards_watches_time") ? "0,1,2" : "0,1,2,3,4,5,6,7";
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String getTitle() {
        return "Short-Duration Hazards";
    }

}
