// Stand-in for achartengine's org.achartengine.renderer.XYSeriesRenderer (chart library not served
// by any registry): how one series is drawn.
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

import java.util.ArrayList;
import java.util.List;

public class XYSeriesRenderer {
    private int color = Color.BLUE;
    private float lineWidth = 1;
    /**
     * Starts as null in this stub, unlike the library's renderer, which starts with the POINT
     * style.
     */
    private PointStyle pointStyle;
    private boolean fillPoints;
    private int annotationsColor = Color.LTGRAY;
    private float annotationsTextSize = 10;
    private boolean displayChartValues;
    private float chartValuesTextSize = 10;
    private final List<FillOutsideLine> fills = new ArrayList<>();

    /** Fills the area between the series line and the top of the chart (ABOVE). */
    public static class FillOutsideLine {
        public enum Type {
            ABOVE
        }

        /**
         * Stored but never returned in this stub, unlike the library's FillOutsideLine, which
         * returns it from getType.
         */
        private final Type type;
        private int color = Color.argb(125, 0, 0, 200);

        public FillOutsideLine(Type type) {
            this.type = type;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }
    public PointStyle getPointStyle() { return pointStyle; }
    public void setPointStyle(PointStyle pointStyle) { this.pointStyle = pointStyle; }
    public boolean isFillPoints() { return fillPoints; }
    public void setFillPoints(boolean fillPoints) { this.fillPoints = fillPoints; }
    public int getAnnotationsColor() { return annotationsColor; }
    public void setAnnotationsColor(int color) { annotationsColor = color; }
    public float getAnnotationsTextSize() { return annotationsTextSize; }
    public void setAnnotationsTextSize(float size) { annotationsTextSize = size; }
    public boolean isDisplayChartValues() { return displayChartValues; }
    public void setDisplayChartValues(boolean display) { displayChartValues = display; }
    public float getChartValuesTextSize() { return chartValuesTextSize; }
    public void setChartValuesTextSize(float size) { chartValuesTextSize = size; }
    public FillOutsideLine[] getFillOutsideLine() { return fills.toArray(new FillOutsideLine[0]); }
    public void addFillOutsideLine(FillOutsideLine fill) { fills.add(fill); }
}
