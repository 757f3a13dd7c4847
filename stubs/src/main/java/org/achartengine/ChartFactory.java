// Stand-in for achartengine's org.achartengine.ChartFactory (chart library not served by any
// registry): builds the chart views the app shows.
package org.achartengine;

import android.content.Context;

import org.achartengine.chart.BarChart;
import org.achartengine.chart.CombinedXYChart.XYCombinedChartDef;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Arrays;

public class ChartFactory {
    private static final String LINE = "Line";

    public static GraphicalView getLineChartView(Context context, XYMultipleSeriesDataset dataset,
                                                 XYMultipleSeriesRenderer renderer) {
        return new GraphicalView(context, dataset, renderer, types(dataset, LINE));
    }

    public static GraphicalView getBarChartView(Context context, XYMultipleSeriesDataset dataset,
                                                XYMultipleSeriesRenderer renderer, BarChart.Type type) {
        // The bar type argument is ignored, so STACKED is drawn like DEFAULT, with the series side
        // by side; the library stacks the series for STACKED.
        return new GraphicalView(context, dataset, renderer, types(dataset, BarChart.TYPE));
    }

    /** Series that no definition names are drawn as lines. */
    public static GraphicalView getCombinedXYChartView(Context context, XYMultipleSeriesDataset dataset,
                                                       XYMultipleSeriesRenderer renderer, XYCombinedChartDef[] types) {
        String[] seriesTypes = types(dataset, LINE);
        for (XYCombinedChartDef def : types) {
            if (def == null) continue;
            for (int index : def.getSeriesIndex()) {
                if (index < seriesTypes.length) seriesTypes[index] = def.getType();
            }
        }
        return new GraphicalView(context, dataset, renderer, seriesTypes);
    }

    private static String[] types(XYMultipleSeriesDataset dataset, String type) {
        String[] types = new String[dataset.getSeriesCount()];
        Arrays.fill(types, type);
        return types;
    }
}
