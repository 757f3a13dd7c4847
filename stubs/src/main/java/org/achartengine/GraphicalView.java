// Stand-in for achartengine's org.achartengine.GraphicalView (chart library not served by any
// registry): a View that draws a dataset as plain lines and bars over the renderer's X/Y ranges,
// with the renderer's grid, labels and legend. A drag pans and a pinch zooms the X range; the
// last touch picks the nearest point.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GraphicalView extends View {
    private static final int LABEL_COLOR = 0xffc0c0c0;
    private final XYMultipleSeriesDataset dataset;
    private final XYMultipleSeriesRenderer renderer;
    private final String[] types;
    private final List<PanListener> panListeners = new ArrayList<>();
    private final List<ZoomListener> zoomListeners = new ArrayList<>();
    private final Paint paint = new Paint();
    private final RectF plot = new RectF();
    private final DecimalFormat format = new DecimalFormat("#.##");
    private boolean drawn;
    private float touchX, touchY, lastX, pinchSpread;
    private double pinchMin, pinchMax;

    GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String[] types) {
        super(context);
        this.dataset = dataset;
        this.renderer = renderer;
        this.types = types;
    }

    public void repaint() {
        postInvalidate();
    }

    public void addPanListener(PanListener listener) {
        panListeners.add(listener);
    }

    /** There are no zoom buttons: only pinches zoom, and only they are reported. */
    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        if (onPinch) zoomListeners.add(listener);
    }

    /** The point nearest the last touch, within 15dp, or null. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        if (!drawn) return null;
        SeriesSelection selection = null;
        double best = 15 * getResources().getDisplayMetrics().density;
        for (int s = 0; s < dataset.getSeriesCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            int first = firstIndex(series);
            for (int i = 0; i < series.getItemCount(); i++) {
                double x = series.getX(i), y = series.getY(i);
                if (y == Double.MAX_VALUE || x < renderer.getXAxisMin() || x > renderer.getXAxisMax()) continue;
                double distance = Math.hypot(toX(x) - touchX, toY(y) - touchY);
                if (distance <= best) {
                    best = distance;
                    selection = new SeriesSelection(s, i - first, x, y);
                }
            }
        }
        return selection;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = lastX = event.getX();
                touchY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pinchSpread = Math.abs(event.getX(0) - event.getX(1));
                pinchMin = renderer.getXAxisMin();
                pinchMax = renderer.getXAxisMax();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                pinchSpread = 0;
                lastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!drawn || plot.width() <= 0) break;
                // Only the X range pans and zooms here; the library's view also pans and zooms Y
                // when the renderer enables it.
                if (event.getPointerCount() > 1 && pinchSpread > 0 && renderer.isZoomXEnabled()) {
                    zoom(pinchSpread / Math.max(1, Math.abs(event.getX(0) - event.getX(1))));
                } else if (event.getPointerCount() == 1 && renderer.isPanXEnabled()) {
                    pan((lastX - event.getX()) * (renderer.getXAxisMax() - renderer.getXAxisMin()) / plot.width());
                    lastX = event.getX();
                }
                break;
        }
        return true;
    }

    private void pan(double shift) {
        double min = renderer.getXAxisMin(), max = renderer.getXAxisMax();
        double[] limits = renderer.getPanLimits();
        if (limits != null && limits[1] > limits[0]) {
            if (max + shift > limits[1]) shift = limits[1] - max;
            if (min + shift < limits[0]) shift = limits[0] - min;
        }
        if (shift == 0) return;
        renderer.setXAxisMin(min + shift);
        renderer.setXAxisMax(max + shift);
        for (PanListener listener : panListeners) listener.panApplied();
        invalidate();
    }

    /** Scales the X range seen when the pinch began, about its centre. */
    private void zoom(double scale) {
        double oldWidth = renderer.getXAxisMax() - renderer.getXAxisMin();
        double width = Math.max((pinchMax - pinchMin) * scale, renderer.getZoomInLimitX());
        double center = (pinchMin + pinchMax) / 2;
        double[] limits = renderer.getZoomLimits();
        if (limits != null && limits[1] > limits[0]) {
            width = Math.min(width, limits[1] - limits[0]);
            center = Math.max(limits[0] + width / 2, Math.min(center, limits[1] - width / 2));
        }
        if (width <= 0 || width == oldWidth) return;
        renderer.setXAxisMin(center - width / 2);
        renderer.setXAxisMax(center + width / 2);
        ZoomEvent zoomEvent = new ZoomEvent(width < oldWidth, (float) (oldWidth / width));
        for (ZoomListener listener : zoomListeners) listener.zoomApplied(zoomEvent);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        XYMultipleSeriesRenderer r = renderer;
        fillUnsetRange();
        int[] margins = r.getMargins();
        plot.set(margins[1], margins[0], getWidth() - margins[3],
                getHeight() - margins[2] - r.getLabelsTextSize() * 1.5f);
        if (r.isShowLegend() && r.isFitLegend()) plot.bottom -= legend(null);
        paint.reset();
        paint.setAntiAlias(r.isAntialiasing());
        if (r.getMarginsColor() != 0) canvas.drawColor(r.getMarginsColor());
        if (r.isApplyBackgroundColor()) {
            paint.setColor(r.getBackgroundColor());
            canvas.drawRect(plot, paint);
        }
        if (plot.width() <= 0 || plot.height() <= 0 || Double.isNaN(r.getXAxisMin() + r.getXAxisMax() + r.getYAxisMin() + r.getYAxisMax())) return;
        // No chart or axis titles are drawn here; the library draws the renderer's chart title and
        // its X and Y axis titles.
        drawAxes(canvas);
        canvas.save();
        canvas.clipRect(plot);
        int bars = 0;
        for (int s = 0; s < dataset.getSeriesCount(); s++) if (BarChart.TYPE.equals(type(s))) bars++;
        int bar = 0;
        for (int s = 0; s < dataset.getSeriesCount() && s < r.getSeriesRendererCount(); s++) {
            if (BarChart.TYPE.equals(type(s))) drawBars(canvas, dataset.getSeriesAt(s), r.getSeriesRendererAt(s), bar++, bars);
            else drawLine(canvas, dataset.getSeriesAt(s), r.getSeriesRendererAt(s));
        }
        for (int s = 0; s < dataset.getSeriesCount() && s < r.getSeriesRendererCount(); s++) {
            XYSeries series = dataset.getSeriesAt(s);
            XYSeriesRenderer sr = r.getSeriesRendererAt(s);
            for (int a = 0; a < series.getAnnotationCount(); a++) {
                double[] point = series.getAnnotationPoint(a);
                text(canvas, series.getAnnotationAt(a), toX(point[0]), toY(point[1]), sr.getAnnotationsColor(),
                        sr.getAnnotationsTextSize(), Paint.Align.CENTER);
            }
        }
        canvas.restore();
        if (r.isShowLegend()) legend(canvas);
        drawn = true;
    }

    /** Bounds left unset are taken from the data and kept in the renderer. */
    private void fillUnsetRange() {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (XYSeries series : dataset.getSeries()) {
            minX = Math.min(minX, series.getMinX());
            maxX = Math.max(maxX, series.getMaxX());
            minY = Math.min(minY, series.getMinY());
            maxY = Math.max(maxY, series.getMaxY());
        }
        if (minX > maxX) return;
        if (Double.isNaN(renderer.getXAxisMin())) renderer.setXAxisMin(minX);
        if (Double.isNaN(renderer.getXAxisMax())) renderer.setXAxisMax(maxX);
        if (Double.isNaN(renderer.getYAxisMin())) renderer.setYAxisMin(minY);
        if (Double.isNaN(renderer.getYAxisMax())) renderer.setYAxisMax(maxY);
    }

    private void drawAxes(Canvas canvas) {
        XYMultipleSeriesRenderer r = renderer;
        float size = r.getLabelsTextSize();
        float labelY = plot.bottom + size * 1.2f;
        for (double y : steps(r.getYAxisMin(), r.getYAxisMax(), r.getYLabels())) {
            if (r.isShowGrid()) line(canvas, plot.left, toY(y), plot.right, toY(y), r.getGridColor());
            // Labels and axes use one fixed grey here; the library takes the renderer's label and
            // axes colours.
            text(canvas, format.format(y), plot.left + 4, toY(y) - 2, LABEL_COLOR, size, Paint.Align.LEFT);
        }
        for (double x : steps(r.getXAxisMin(), r.getXAxisMax(), r.getXLabels())) {
            if (r.isShowGrid()) line(canvas, toX(x), plot.top, toX(x), plot.bottom, r.getGridColor());
            text(canvas, format.format(x), toX(x), labelY, LABEL_COLOR, size, r.getXLabelsAlign());
        }
        for (Map.Entry<Double, String> label : r.getXTextLabels().entrySet()) {
            double x = label.getKey();
            if (x < r.getXAxisMin() || x > r.getXAxisMax()) continue;
            if (r.isShowCustomTextGrid()) line(canvas, toX(x), plot.top, toX(x), plot.bottom, r.getGridColor());
            text(canvas, label.getValue(), toX(x), labelY, LABEL_COLOR, size, r.getXLabelsAlign());
        }
        if (r.isShowAxes()) {
            line(canvas, plot.left, plot.top, plot.left, plot.bottom, LABEL_COLOR);
            line(canvas, plot.left, plot.bottom, plot.right, plot.bottom, LABEL_COLOR);
        }
    }

    /** Runs of points between gaps are stroked, marked and filled above, each on its own. */
    private void drawLine(Canvas canvas, XYSeries series, XYSeriesRenderer sr) {
        List<float[]> run = new ArrayList<>();
        for (int i = 0; i <= series.getItemCount(); i++) {
            double y = i < series.getItemCount() ? series.getY(i) : Double.MAX_VALUE;
            if (y != Double.MAX_VALUE) {
                run.add(new float[]{toX(series.getX(i)), toY(y), (float) y});
                continue;
            }
            if (run.isEmpty()) continue;
            Path path = new Path();
            path.moveTo(run.get(0)[0], run.get(0)[1]);
            for (float[] p : run) path.lineTo(p[0], p[1]);
            for (XYSeriesRenderer.FillOutsideLine fill : sr.getFillOutsideLine()) {
                Path area = new Path(path);
                // Each fill goes up to the plot top whatever its type; the library fills below,
                // above or within bounds as the FillOutsideLine type says.
                area.lineTo(run.get(run.size() - 1)[0], plot.top);
                area.lineTo(run.get(0)[0], plot.top);
                area.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fill.getColor());
                canvas.drawPath(area, paint);
            }
            if (sr.getLineWidth() > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(sr.getLineWidth());
                paint.setColor(sr.getColor());
                canvas.drawPath(path, paint);
            }
            for (float[] p : run) {
                if (sr.getPointStyle() != null) {
                    paint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
                    paint.setColor(sr.getColor());
                    // Every point style is drawn as a circle here; the library draws squares,
                    // triangles, diamonds, crosses and dots for those styles.
                    canvas.drawCircle(p[0], p[1], renderer.getPointSize(), paint);
                }
                if (sr.isDisplayChartValues()) {
                    text(canvas, format.format(p[2]), p[0], p[1] - renderer.getPointSize() - 4, sr.getColor(),
                            sr.getChartValuesTextSize(), Paint.Align.CENTER);
                }
            }
            run.clear();
        }
    }

    /** Bar series share each x unit side by side, from the zero line (or the nearer plot edge). */
    private void drawBars(Canvas canvas, XYSeries series, XYSeriesRenderer sr, int index, int count) {
        float unit = (float) (plot.width() / (renderer.getXAxisMax() - renderer.getXAxisMin()));
        float width = (float) (unit / (1 + renderer.getBarSpacing())) / count;
        float base = toY(Math.max(renderer.getYAxisMin(), Math.min(0, renderer.getYAxisMax())));
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < series.getItemCount(); i++) {
            double y = series.getY(i);
            if (y == Double.MAX_VALUE) continue;
            float left = toX(series.getX(i)) - width * count / 2 + width * index;
            paint.setColor(sr.getColor());
            canvas.drawRect(left, Math.min(toY(y), base), left + width, Math.max(toY(y), base), paint);
            if (sr.isDisplayChartValues()) {
                text(canvas, format.format(y), left + width / 2, toY(y) - 4, sr.getColor(),
                        sr.getChartValuesTextSize(), Paint.Align.CENTER);
            }
        }
    }

    /**
     * Lays out the titled series in rows under the X labels and returns the height used; draws
     * them when the canvas is given.
     */
    private float legend(Canvas canvas) {
        float size = renderer.getLegendTextSize();
        float x = plot.left, y = plot.bottom + renderer.getLabelsTextSize() * 1.5f + size;
        paint.setTextSize(size);
        for (int s = 0; s < dataset.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
            String title = dataset.getSeriesAt(s).getTitle();
            if (title == null || title.isEmpty()) continue;
            float width = size * 1.5f + paint.measureText(title) + size;
            if (x + width > getWidth() && x > plot.left) {
                x = plot.left;
                y += size * 1.5f;
            }
            if (canvas != null) {
                int color = renderer.getSeriesRendererAt(s).getColor();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                canvas.drawRect(x, y - size * 0.6f, x + size, y - size * 0.2f, paint);
                text(canvas, title, x + size * 1.5f, y, LABEL_COLOR, size, Paint.Align.LEFT);
            }
            x += width;
        }
        return y - plot.bottom - renderer.getLabelsTextSize() * 1.5f + size * 0.5f;
    }

    /** Up to count round values from min to max; none for a count of 0. */
    private static List<Double> steps(double min, double max, int count) {
        List<Double> steps = new ArrayList<>();
        if (count <= 0 || !(max > min)) return steps;
        double raw = (max - min) / count;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double step = raw / magnitude > 5 ? 10 * magnitude : raw / magnitude > 2 ? 5 * magnitude
                : raw / magnitude > 1 ? 2 * magnitude : magnitude;
        for (long k = (long) Math.ceil(min / step); k * step <= max; k++) steps.add(k * step + 0.0);
        return steps;
    }

    private String type(int series) {
        return series < types.length ? types[series] : "Line";
    }

    /** The first point drawn: the last one left of the visible X range, else the first. */
    private int firstIndex(XYSeries series) {
        int first = 0;
        for (int i = 0; i < series.getItemCount() && series.getX(i) < renderer.getXAxisMin(); i++) first = i;
        return first;
    }

    private float toX(double x) {
        double min = renderer.getXAxisMin(), max = renderer.getXAxisMax();
        return (float) (plot.left + (x - min) / (max > min ? max - min : 1) * plot.width());
    }

    private float toY(double y) {
        double min = renderer.getYAxisMin(), max = renderer.getYAxisMax();
        return (float) (plot.bottom - (y - min) / (max > min ? max - min : 1) * plot.height());
    }

    private void line(Canvas canvas, float x1, float y1, float x2, float y2, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(color);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    private void text(Canvas canvas, String text, float x, float y, int color, float size, Paint.Align align) {
        if (text == null) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTextAlign(align);
        canvas.drawText(text, x, y, paint);
    }
}
