package app.cache;

import android.widget.SeekBar;

import ui.DialogActivity;

/**
 * Retrieves county boundary lines from the Census Bureau's TIGERweb ArcGIS service as an overlay.
 */
public class CountyLinesProvider extends ArcGisExportProvider {

    /**
     * Scheme and host of TIGERweb. A field so that another server can answer in its place.
     */
    public static String baseUrl = "https://tigerweb.geo.census.gov";

    public CountyLinesProvider(String timeParam, SeekBar opacitySeekBar, DialogActivity activity, String imageFormat) {
        super(timeParam, opacitySeekBar, activity, imageFormat);
    }

    @Override
    protected String getHost() {
        return baseUrl;
    }

    @Override
    protected String getFolderName() {
        return "TIGERweb";
    }

    @Override
    protected String getServiceName() {
        return "State_County";
    }

    /**
     * The counties layer of the service.
     */
    @Override
    protected String getLayerIndex() {
        return "1";
    }

    /**
     * This provider has only one layer, so choosing a layer changes nothing.
     */
    @Override
    public void setLayer(String layer) {

    }

    @Override
    public String[] getLayerNames() {
        return new String[]{"County Lines"};
    }

    @Override
    public int getLegendResId() {
        return -1;
    }

    @Override
    public boolean supportsAnimation() {
        return true;
    }

    /**
     * Not a NOAA server, so its tiles skip the shared rate limiter.
     */
    @Override
    protected boolean isRateLimited() {
        return false;
    }
}
