// Stand-in for achartengine's org.achartengine.tools.ZoomEvent (chart library not served by any
// registry): one zoom step, in or out, by a rate.
package org.achartengine.tools;

public class ZoomEvent {
    private final boolean zoomIn;
    private final float zoomRate;

    public ZoomEvent(boolean zoomIn, float zoomRate) {
        this.zoomIn = zoomIn;
        this.zoomRate = zoomRate;
    }

    public boolean isZoomIn() {
        return zoomIn;
    }

    public float getZoomRate() {
        return zoomRate;
    }
}
