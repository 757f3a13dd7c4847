/*
 * Saves the hourly view's scroll fraction and selected index along with the base view state, so
 * both survive being written to a Parcel and read back.
 */
package com.solriria.weatherhere.hourly;

import android.os.Parcel;
import android.os.Parcelable;

import com.solriria.weatherhere.ViewState;

/**
 * A {@link ViewState} for the hourly view.
 */
public class HourlyViewState extends ViewState {
    double scrollFraction;
    int selectedIndex;

    HourlyViewState() {}

    private HourlyViewState(Parcel in) {
        super(in);
        scrollFraction = in.readDouble();
        selectedIndex = in.readInt();
    }

    public static final Parcelable.Creator<HourlyViewState> CREATOR = new Parcelable.Creator<HourlyViewState>() {
        public HourlyViewState createFromParcel(Parcel in) { return new HourlyViewState(in); }
        public HourlyViewState[] newArray(int size) {
            return new HourlyViewState[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // These fields are written after the superclass's and read back in the same order by the
        // private constructor, so the two must stay in step.
        super.writeToParcel(out, flags);
        out.writeDouble(scrollFraction);
        out.writeInt(selectedIndex);
    }
}
