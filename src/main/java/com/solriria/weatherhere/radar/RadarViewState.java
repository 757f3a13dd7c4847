/*
 * Holds the radar view's pan offsets, zoom and marker visibility on top of the base ViewState, and
 * saves and restores them through a Parcel.
 */
package com.solriria.weatherhere.radar;

import android.os.Parcel;
import android.os.Parcelable;

import com.solriria.weatherhere.ViewState;

public class RadarViewState extends ViewState implements Parcelable {
    public float offsetX, offsetY, zoom;
    public boolean markerVisible;

    /**
     * Writes the base state first and then these fields in the order RadarViewState(Parcel) reads
     * them. The boolean is stored as a string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeFloat(offsetX);
        dest.writeFloat(offsetY);
        dest.writeFloat(zoom);
        dest.writeString(Boolean.toString(markerVisible));
    }

    public RadarViewState() {
        super();
    }

    public RadarViewState(Parcel in) {
        super(in);
        offsetX = in.readFloat();
        offsetY = in.readFloat();
        zoom = in.readFloat();
        markerVisible = Boolean.valueOf(in.readString());
    }

    public static final Creator<RadarViewState> CREATOR = new Creator<RadarViewState>() {
        @Override
        public RadarViewState createFromParcel(Parcel in) {
            return new RadarViewState(in);
        }

        @Override
        public RadarViewState[] newArray(int size) {
            return new RadarViewState[size];
        }
    };
}
