// Stand-in for achartengine's org.achartengine.chart.CombinedXYChart (chart library not served by
// any registry): which series a combined chart draws as which chart type ("Bar" or "Line").
package org.achartengine.chart;

public class CombinedXYChart {

    public static class XYCombinedChartDef {
        private final String type;
        private final int[] seriesIndex;

        public XYCombinedChartDef(String type, int... seriesIndex) {
            this.type = type;
            this.seriesIndex = seriesIndex;
        }

        public String getType() {
            return type;
        }

        public int[] getSeriesIndex() {
            return seriesIndex;
        }
    }
}
