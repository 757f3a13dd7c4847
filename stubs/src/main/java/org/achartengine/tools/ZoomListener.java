// Stand-in for achartengine's org.achartengine.tools.ZoomListener (chart library not served by any
// registry): told after a pinch has changed a chart's X range.
package org.achartengine.tools;

public interface ZoomListener {
    void zoomApplied(ZoomEvent e);

    void zoomReset();
}
