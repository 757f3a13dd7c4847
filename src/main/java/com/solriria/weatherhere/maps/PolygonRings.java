/*
 * Holds a shape as a list of point rings, built one ring at a time with PointBuilder, and answers
 * whether a point lies inside any ring.
 */
package com.solriria.weatherhere.maps;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class PolygonRings {

    private ArrayList<LatLng[]> rings;

    public static class PointBuilder {
        private ArrayList<LatLng> points;

        PointBuilder() {
            points = new ArrayList<>();
        }

        public void addPoint(LatLng point) {
            points.add(point);
        }

        public void clearPoints() {
            points.clear();
        }

        public LatLng[] getPointArray() {
            return points.toArray(new LatLng[0]);
        }

    }

    public PolygonRings() {
        rings = new ArrayList<>();
    }

    public void addRing(LatLng[] ring) {
        // A ring of two points or fewer encloses no area and is dropped, so isEmpty stays true
        // when every ring was too short.
        if (ring == null || ring.length <= 2)
            return;
        rings.add(ring);
    }

    /**
     * Uses an even-odd ray test on each ring, counting edges that cross the point's longitude
     * above it, and returns true at the first ring that contains the point. Example: ring
     * (0,0),(0,2),(2,2),(2,0) with point (1,1) has one crossing, so the point is inside.
     */
    public boolean isPointInside(LatLng point) {
        for (LatLng[] ring : rings) {
            if (ring == null)
                continue;
            int i, j;
            boolean result = false;
            for (i = 0, j = ring.length - 1; i < ring.length; j = i++) {
                if ((ring[i].longitude > point.longitude) != (ring[j].longitude > point.longitude) &&
                        (point.latitude < (ring[j].latitude - ring[i].latitude) * (point.longitude - ring[i].longitude) / (ring[j].longitude - ring[i].longitude) + ring[i].latitude)) {
                    result = !result;
                }
            }
            if (result)
                return true;
        }
        return false;
    }

    public ArrayList<LatLng[]> getRings() {
        return rings;
    }

    public boolean isEmpty() {
        return rings.isEmpty();
    }
}
