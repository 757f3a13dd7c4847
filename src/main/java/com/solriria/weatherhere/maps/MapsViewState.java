package com.solriria.weatherhere.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.solriria.weatherhere.ViewState;

/**
 * MapsViewState holds the animated weather map's current state.
 * It is parcelable to allow for save and restore on configuration changes.
 */
public class MapsViewState extends ViewState {

    /* The default constructor is only visible from this package. */
    MapsViewState() { }

    String[] layers; // The image layer spinner's items
    int imageTypeIndex;
    int statusVisibility;
    int seekBarVisibility;
    int seekBarMax;
    int seekBarProgress;
    long[] frameTimes;
    boolean animating;
    LatLng selectedPoint; // The point of the hazard marker

    /**
     * Fields must be read in exactly the order writeToParcel writes them, after the superclass's
     * fields.
     */
    private MapsViewState(Parcel in) {
        super(in);
        layers = in.createStringArray();
        imageTypeIndex = in.readInt();
        statusVisibility = in.readInt();
        seekBarVisibility = in.readInt();
        seekBarMax = in.readInt();
        seekBarProgress = in.readInt();
        // animating is stored as "true" or "false". Boolean.valueOf gives false for anything else,
        // including null.
        animating = Boolean.valueOf(in.readString());
        frameTimes = in.createLongArray();
        // selectedPoint may be null. This class's loader is used to find LatLng's creator.
        selectedPoint = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(layers);
        dest.writeInt(imageTypeIndex);
        dest.writeInt(statusVisibility);
        dest.writeInt(seekBarVisibility);
        dest.writeInt(seekBarMax);
        dest.writeInt(seekBarProgress);
        dest.writeString(Boolean.toString(animating));
        dest.writeLongArray(frameTimes);
        dest.writeParcelable(selectedPoint, flags);
    }

    /**
     * Required by Parcelable to rebuild instances from a Parcel.
     */
    public static final Creator<MapsViewState> CREATOR = new Creator<MapsViewState>() {

        @Override
        public MapsViewState createFromParcel(Parcel source) {
            return new MapsViewState(source);
        }

        @Override
        public MapsViewState[] newArray(int size) {
           return new MapsViewState[size];
        }
    };
}
