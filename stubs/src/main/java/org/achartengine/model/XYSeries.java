// Stand-in for achartengine's org.achartengine.model.XYSeries (chart library not served by any
// registry): a titled list of x/y points plus text annotations.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
    /** A y of Double.MAX_VALUE marks a gap: it is not drawn and not counted in the ranges. */
    private final String title;
    private final List<double[]> points = new ArrayList<>();
    private final List<String> annotations = new ArrayList<>();
    private final List<double[]> annotationPoints = new ArrayList<>();
    private double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
    private double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

    public XYSeries(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public synchronized void add(double x, double y) {
        points.add(new double[]{x, y});
        if (y == Double.MAX_VALUE) return;
        minX = Math.min(minX, x);
        maxX = Math.max(maxX, x);
        minY = Math.min(minY, y);
        maxY = Math.max(maxY, y);
    }

    public synchronized int getItemCount() {
        return points.size();
    }

    public synchronized double getX(int index) {
        return points.get(index)[0];
    }

    public synchronized double getY(int index) {
        return points.get(index)[1];
    }

    public double getMinX() {
        return minX;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxY() {
        return maxY;
    }

    public synchronized void addAnnotation(String text, double x, double y) {
        annotations.add(text);
        annotationPoints.add(new double[]{x, y});
    }

    /** The annotation at the index, or null past the last one. */
    public synchronized String getAnnotationAt(int index) {
        return index < annotations.size() ? annotations.get(index) : null;
    }

    public synchronized double[] getAnnotationPoint(int index) {
        return annotationPoints.get(index);
    }

    public synchronized int getAnnotationCount() {
        return annotations.size();
    }

    public synchronized void removeAnnotation(int index) {
        annotations.remove(index);
        annotationPoints.remove(index);
    }
}
