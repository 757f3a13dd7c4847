// Stand-in for achartengine's org.achartengine.tools.PanListener (chart library not served by any
// registry): told after a drag has moved a chart's X range.
package org.achartengine.tools;

public interface PanListener {
    void panApplied();
}
