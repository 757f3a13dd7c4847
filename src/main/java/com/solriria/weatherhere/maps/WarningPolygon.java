/*
 * One warning area parsed from a GeoJSON feature: its properties give the type, end time and
 * outline color, and its coordinates give the rings. addToMap draws it as a polygon, and later
 * visibility changes and removal go through the stored Polygon handle.
 */
package com.solriria.weatherhere.maps;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import app.util.DateParser;
import ui.DialogActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class WarningPolygon {

    private PolygonRings polygonRings;
    private String warnType, color;
    private int fillColor;
    private long endTime;
    private Polygon polygon;

    /**
     * The color comes first from the color property, then from the warning type. It stays 0, fully
     * transparent, when neither matches, as when parsing left both null.
     */
    WarningPolygon(JSONObject properties, JSONArray coordinates){
        parseProperties(properties);
        parseCoordinates(coordinates);
        if (color != null)
        switch (color){
            case "red" : fillColor = Color.MAGENTA; break;
            case "blue" : fillColor = Color.BLUE; break;
            case "black" : fillColor = Color.DKGRAY; break;
            case "green" : fillColor = Color.GREEN; break;
        }
        if (fillColor == 0 && warnType != null)
        switch(warnType){
            case "Marine" : fillColor = Color.DKGRAY; break;
            case "Severe Thunderstorm" : fillColor = Color.BLUE; break;
            case "Tornado" : fillColor = Color.MAGENTA; break;
            case "Flash Flood" : fillColor = Color.GREEN; break;
        }
    }

    /**
     * Following GeoJSON, coordinates is a list of rings, each a list of [longitude, latitude]
     * pairs. A malformed entry stops parsing but keeps the rings already added.
     */
    private void parseCoordinates(JSONArray coordinates) {
        try{
            polygonRings = new PolygonRings();
            PolygonRings.PointBuilder builder = new PolygonRings.PointBuilder();
            for (int r = 0; r < coordinates.length(); r++) {
                JSONArray coordsArray = coordinates.getJSONArray(r);
                for (int i = 0; i < coordsArray.length(); i++) {
                    JSONArray point = coordsArray.getJSONArray(i);
                    builder.addPoint(new LatLng(point.getDouble(1), point.getDouble(0)));
                }
                polygonRings.addRing(builder.getPointArray());
                builder.clearPoints();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void parseProperties(JSONObject properties) {
        try{
            // The fields are read in order, so a missing "end" leaves endTime at 0 and color null
            // even when "color" is present.
            warnType = properties.getString("warn_type");
            endTime = properties.getLong("end");
            color = properties.getString("color");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void addToMap(GoogleMap map){
        if (polygonRings != null && map != null) {
            PolygonOptions options = new PolygonOptions();
            // The first ring is the outline, and each later ring becomes a hole.
            boolean outer = true;
            for (LatLng[] ring : polygonRings.getRings()) {
                if (outer)
                    options.add(ring);
                else
                    options.addHole(Arrays.asList(ring));
                outer = false;
            }
            // The chosen color outlines the shape, while every polygon gets the same translucent
            // black fill with alpha 0x33 out of 0xFF.
            options.strokeColor(fillColor);
            options.fillColor(0x33000000);
            options.strokeWidth(5f);
            options.zIndex(1f);
            polygon = map.addPolygon(options);
        }
    }

    void showValidUntil(DialogActivity activity) {
        // endTime is scaled by 1000 before formatting, so a stored 1700000000 is passed on as
        // 1700000000000.
        String message = "Valid until " + DateParser.formatDateTime(this.endTime * 1000, (Context) activity);
        activity.showMessage(warnType, message, 0);
    }

    boolean hasGeometry() {
        if (polygonRings == null)
            return false;
        else
            return !polygonRings.isEmpty();
    }

    void removePolygon() {
        if (polygon != null)
            polygon.remove();
    }

    public boolean containsPoint(LatLng point) {
        return polygonRings.isPointInside(point);
    }

    public void setVisible(boolean visible) {
        polygon.setVisible(visible);
    }
}
