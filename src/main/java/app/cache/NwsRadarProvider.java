/*
 * Builds export requests against the NWS IDP ArcGIS server, either for base reflectivity radar or
 * for wpc_qpf periods. setLayer picks the folder, service and layer index, and the getters return
 * them to ArcGisExportProvider for the URL. Its isRateLimited returns true, so cache misses wait
 * for a permit in MapTileProvider.
 */
package app.cache;

import android.widget.SeekBar;

import com.solriria.weatherhere.R;

import ui.DialogActivity;

public class NwsRadarProvider extends ArcGisExportProvider {

    /**
     * Scheme and host of the NWS IDP server. A field so that another server can answer in its place.
     */
    public static String baseUrl = "https://idpgis.ncep.noaa.gov";

    /**
     * The defaults select the Base Reflectivity layer.
     */
    private String folderName = "NWS_Observations"; // NWS_Observations
    private String serviceName = "radar_base_reflectivity"; // radar_base_reflectivity
    private String layerIndex = "0"; // 0

    public NwsRadarProvider(String timeParam, SeekBar opacitySeekBar, DialogActivity activity, String imageFormat) {
        super(timeParam, opacitySeekBar, activity, imageFormat);
    }

    @Override
    public void setLayer(String layer) {
        // A label that is neither Base Reflectivity nor starts with QPF leaves all three fields
        // unchanged.
        if (layer.equals("Base Reflectivity")) {
            folderName = "NWS_Observations";
            serviceName = "radar_base_reflectivity";
            layerIndex = "0";
        } else if (layer.startsWith("QPF")) {
            folderName = "NWS_Forecasts_Guidance_Warnings";
            serviceName = "wpc_qpf";
            switch (layer) {
            case "QPF - 6 Hours":
                layerIndex = "7";
                break;
            case "QPF - 24 Hours":
                layerIndex = "1";
                break;
            case "QPF - 48 Hours":
                layerIndex = "8";
                break;
            case "QPF - 72 Hours":
                layerIndex = "9";
                break;
            case "QPF - 120 Hours":
                layerIndex = "10";
                break;
            case "QPF - 168 Hours":
                layerIndex = "11";
                break;
            case "QPF - Day 2 Only":
                layerIndex = "2";
                break;
            case "QPF - Day 3 Only":
                layerIndex = "3";
                break;
            case "QPF - Days 4-5":
                layerIndex = "4";
                break;
            case "QPF - Days 6-7":
                layerIndex = "5";
                break;
            }
        }
    }

    @Override
    public int getLegendResId() {
        // Keyed on the service, so every QPF period shares one legend.
        if (serviceName.equals("radar_base_reflectivity")) {
            return R.drawable.n0r;
        } else if (serviceName.equals("wpc_qpf")) {
            return R.drawable.idpgis_nws_forecasts_guidance_warnings_wpc_qpf;
        }
        return -1;
    }

    @Override
    protected String getLayerIndex() {
        return layerIndex;
    }

    /**
     * Reads the static baseUrl on each call, so changing it affects later tile URLs of all
     * instances.
     */
    @Override
    protected String getHost() {
        return baseUrl;
    }

    @Override
    protected String getFolderName() {
        return folderName;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public String[] getLayerNames() {
        return new String[]{
                "Base Reflectivity",
                "QPF - 6 Hours",
                "QPF - 24 Hours",
                "QPF - 48 Hours",
                "QPF - 72 Hours",
                "QPF - 120 Hours",
                "QPF - 168 Hours",
                "QPF - Day 2 Only",
                "QPF - Day 3 Only",
                "QPF - Days 4-5",
                "QPF - Days 6-7",
        };
    }

    @Override
    public boolean supportsAnimation() {
        return true;
    }

    /**
     * Makes MapTileProvider.loadTile send every cache miss through acquirePermitAndFetch.
     */
    @Override
    public boolean isRateLimited() {
        return true;
    }
}
