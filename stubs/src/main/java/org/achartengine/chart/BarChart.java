// Stand-in for achartengine's org.achartengine.chart.BarChart (chart library not served by any
// registry): its type name and bar layouts. GraphicalView draws the bars.
package org.achartengine.chart;

public class BarChart {
    public static final String TYPE = "Bar";

    /** DEFAULT puts the bars of several series side by side. */
    public enum Type {
        DEFAULT
    }
}
