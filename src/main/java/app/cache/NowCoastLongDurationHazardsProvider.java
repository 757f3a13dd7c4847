/*
 * Supplies a fixed long-duration hazard service with one fixed list of thirteen layer indexes and
 * a constant title.
 */
package app.cache;

import android.widget.SeekBar;

import ui.DialogActivity;

/**
 * Retrieves long-duration hazard map tiles from NOAA nowCoast.
 */
public class NowCoastLongDurationHazardsProvider extends NowCoastHazardProvider {

    public NowCoastLongDurationHazardsProvider(String timeParam, SeekBar opacitySeekBar, DialogActivity activity, String imageFormat) {
        super(timeParam, opacitySeekBar, activity, imageFormat);
    }

    @Override
    public String getLayerIndex() {
        return "1,4,8,11,15,18,22,25,28,31,34,37,40";
    }

    @Override
    public String getServiceName() {
        return "wwa_meteoceanhydro_longduration_hazards_time";
    }

    @Override
    public String getTitle() {
        return "Long-Duration Hazards";
    }
}
