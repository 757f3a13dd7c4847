// Stand-in for achartengine's org.achartengine.chart.PointStyle (chart library not served by any
// registry): the mark drawn at each point of a line series.
package org.achartengine.chart;

public enum PointStyle {
    CIRCLE
}
