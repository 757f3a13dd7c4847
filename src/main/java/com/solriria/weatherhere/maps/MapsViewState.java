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

    int frameIndex;
    int frameCount;
    String[] frameLabels;
    long[] frameTimes;
    boolean animating;
    int animationDelay;
    int mapType;
    LatLng center; // The center of the map
    int zoomLevel;
    String selectedLabel;

    /**
     * Fields must be read in exactly the order writeToParcel writes them, after the superclass's
     * fields.
     */
    private MapsViewState(Parcel in) {
        super(in);
        frameLabels = in.createStringArray();
        frameIndex = in.readInt();
        frameCount = in.readInt();
        animationDelay = in.readInt();
        mapType = in.readInt();
        zoomLevel = in.readInt();
        selectedLabel = in.readString();
        // animating is stored as "true" or "false". Boolean.valueOf gives false for anything else,
        // including null.
        animating = Boolean.valueOf(in.readString());
        frameTimes = in.createLongArray();
        // center may be null. This class's loader is used to find LatLng's creator.
        center = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringArray(frameLabels);
        dest.writeInt(frameIndex);
        dest.writeInt(frameCount);
        dest.writeInt(animationDelay);
        dest.writeInt(mapType);
        dest.writeInt(zoomLevel);
        dest.writeString(selectedLabel);
        dest.writeString(Boolean.toString(animating));
        dest.writeLongArray(frameTimes);
        dest.writeParcelable(center, flags);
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
