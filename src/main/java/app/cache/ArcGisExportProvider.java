/*
 * Turns a map tile into an ArcGIS MapServer export request. buildBbox converts the tile's x, y and
 * zoom into a Web Mercator bounding box. buildTileUrl fills the host, folder, service and layer
 * from the subclass getters, plus the image format given at construction and the size from
 * getTileWidth and getTileHeight.
 */
package app.cache;

import android.widget.SeekBar;

import java.util.Locale;

import ui.DialogActivity;

public abstract class ArcGisExportProvider extends MapTileProvider {

    private String imageFormat;

    ArcGisExportProvider(String timeParam, SeekBar opacitySeekBar, DialogActivity activity, String imageFormat) {
        super(timeParam, opacitySeekBar, activity);
        this.imageFormat = imageFormat;
    }

    // Half of the EPSG:3857 world extent, in meters
    private static final double ORIGIN_SHIFT = 20037508.34789244;

    private String buildBbox(int x, int y, int zoom) {
        // At zoom 0 one tile spans the whole 40075016.68 m world. At zoom 1 a tile spans
        // 20037508.34 m, so tile x=1, y=0 gives the bbox 0,0,20037508.34,20037508.34. y counts
        // down from the north edge, hence y + 1 for minY.
        double tileSize = 2 * ORIGIN_SHIFT / (Math.pow(2, zoom));
        double minX = x * tileSize + -ORIGIN_SHIFT;
        double minY = ORIGIN_SHIFT - (y + 1) * tileSize;
        double maxX = (x + 1) * tileSize + -ORIGIN_SHIFT;
        double maxY = ORIGIN_SHIFT - y * tileSize;
        // Locale.US keeps '.' as the decimal separator in the six-decimal values, whatever the
        // device locale is.
        return String.format(Locale.US, "%f,%f,%f,%f", minX, minY, maxX, maxY);
    }

    /** Scheme and host of the ArcGIS server. */
    protected abstract String getHost();
    protected abstract String getFolderName();
    protected abstract String getServiceName();
    protected abstract String getLayerIndex();

    @Override
    protected synchronized String buildTileUrl(int x, int y, int zoom, String time) {
        // Without a time parameter the current time is sent as a unique url parameter
        if (time == null) {
            // The milliseconds become the last query value, which MapTileProvider.cacheKey trims
            // so that nearby requests share a cache key.
            time = String.valueOf(System.currentTimeMillis());
        }

        return String.format(Locale.US, "%s/arcgis/rest/services/%s/%s/MapServer/export" +
                "?bboxSR=3857&imageSR=3857&transparent=true&f=image&dpi=96&" +
                "layers=show:%s&bbox=%s&format=%s&size=%s,%s&time=%s",
                getHost(), getFolderName(), getServiceName(), getLayerIndex(),
                buildBbox(x, y, zoom), imageFormat, getTileWidth(), getTileHeight(), time );

    }
}
