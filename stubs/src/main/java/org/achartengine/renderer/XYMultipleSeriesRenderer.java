// Stand-in for achartengine's org.achartengine.renderer.XYMultipleSeriesRenderer (chart library
// not served by any registry): the settings of one chart (ranges, labels, grid, margins, legend,
// pan and zoom) and the renderers of its series, paired with the dataset's series by index.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    private final List<XYSeriesRenderer> renderers = new ArrayList<>();
    private final TreeMap<Double, String> xTextLabels = new TreeMap<>();
    /** NaN means unset: the chart takes that bound from the data when it is drawn. */
    private double xMin = Double.NaN, xMax = Double.NaN, yMin = Double.NaN, yMax = Double.NaN;
    private int xLabels = 5;
    private int yLabels = 5;
    private Paint.Align xLabelsAlign = Paint.Align.CENTER;
    private float labelsTextSize = 10;
    private float legendTextSize = 12;
    private boolean showLegend = true;
    private boolean fitLegend;
    private boolean showGrid;
    private boolean showCustomTextGrid;
    private boolean showAxes = true;
    private boolean antialiasing = true;
    private boolean applyBackgroundColor;
    private final int backgroundColor = Color.BLACK;
    private int marginsColor;
    private int gridColor = Color.argb(75, 200, 200, 200);
    private int[] margins = {20, 30, 10, 20};
    private float pointSize = 3;
    private double barSpacing;
    private boolean panXEnabled = true;
    private boolean zoomXEnabled = true;
    private double zoomInLimitX;
    private double[] panLimits;
    private double[] zoomLimits;

    public synchronized void addSeriesRenderer(XYSeriesRenderer renderer) { renderers.add(renderer); }
    public synchronized void removeAllRenderers() { renderers.clear(); }
    public synchronized int getSeriesRendererCount() { return renderers.size(); }
    public synchronized XYSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }

    public synchronized void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
    public synchronized void removeXTextLabel(double x) { xTextLabels.remove(x); }
    public synchronized Map<Double, String> getXTextLabels() { return new TreeMap<>(xTextLabels); }

    public double getXAxisMin() { return xMin; }
    public void setXAxisMin(double min) { xMin = min; }
    public double getXAxisMax() { return xMax; }
    public void setXAxisMax(double max) { xMax = max; }
    public double getYAxisMin() { return yMin; }
    public void setYAxisMin(double min) { yMin = min; }
    public double getYAxisMax() { return yMax; }
    public void setYAxisMax(double max) { yMax = max; }

    /** The count of numeric X labels; 0 leaves only the text labels. */
    public int getXLabels() { return xLabels; }
    public void setXLabels(int count) { xLabels = count; }
    public int getYLabels() { return yLabels; }
    public void setYLabels(int count) { yLabels = count; }
    public Paint.Align getXLabelsAlign() { return xLabelsAlign; }
    public void setXLabelsAlign(Paint.Align align) { xLabelsAlign = align; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
    public float getLegendTextSize() { return legendTextSize; }
    public void setLegendTextSize(float size) { legendTextSize = size; }
    public boolean isShowLegend() { return showLegend; }
    public void setShowLegend(boolean show) { showLegend = show; }
    /** When set, the legend gets room of its own under the X labels. */
    public boolean isFitLegend() { return fitLegend; }
    public void setFitLegend(boolean fit) { fitLegend = fit; }
    public boolean isShowGrid() { return showGrid; }
    public void setShowGrid(boolean show) { showGrid = show; }
    public boolean isShowCustomTextGrid() { return showCustomTextGrid; }
    public void setShowCustomTextGrid(boolean show) { showCustomTextGrid = show; }
    public boolean isShowAxes() { return showAxes; }
    public void setShowAxes(boolean show) { showAxes = show; }
    public boolean isAntialiasing() { return antialiasing; }
    public void setAntialiasing(boolean antialiasing) { this.antialiasing = antialiasing; }
    public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
    public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
    public int getBackgroundColor() { return backgroundColor; }
    /** 0 leaves the margins unpainted. */
    public int getMarginsColor() { return marginsColor; }
    public void setMarginsColor(int color) { marginsColor = color; }
    public int getGridColor() { return gridColor; }
    public void setGridColor(int color) { gridColor = color; }
    /** Top, left, bottom, right, in pixels. */
    public int[] getMargins() { return margins; }
    public void setMargins(int[] margins) { this.margins = margins; }
    public float getPointSize() { return pointSize; }
    public void setPointSize(float size) { pointSize = size; }
    /** The gap between bar groups, as a share of the bar width. */
    public double getBarSpacing() { return barSpacing; }
    public void setBarSpacing(double spacing) { barSpacing = spacing; }

    public boolean isPanXEnabled() { return panXEnabled; }
    /** Only the X axis pans. */
    public void setPanEnabled(boolean x, boolean y) { panXEnabled = x; }
    public boolean isZoomXEnabled() { return zoomXEnabled; }
    /** Only the X axis zooms. */
    public void setZoomEnabled(boolean x, boolean y) { zoomXEnabled = x; }
    /** The narrowest X range a pinch may give; 0 for no limit. */
    public double getZoomInLimitX() { return zoomInLimitX; }
    public void setZoomInLimitX(double limit) { zoomInLimitX = limit; }
    /** {minX, maxX, minY, maxY}: panning keeps the X range inside minX..maxX. */
    public double[] getPanLimits() { return panLimits; }
    public void setPanLimits(double[] limits) { panLimits = limits; }
    /** {minX, maxX, minY, maxY}: zooming keeps the X range inside minX..maxX. */
    public double[] getZoomLimits() { return zoomLimits; }
    public void setZoomLimits(double[] limits) { zoomLimits = limits; }
}
