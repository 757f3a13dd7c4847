/*
 * Saves and restores the locate page's screen state through a Parcel: the shared ViewState fields
 * first, then barVisibility. CREATOR rebuilds it through the private Parcel constructor, which
 * must read the fields in the order writeToParcel wrote them.
 */
package com.solriria.weatherhere.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.solriria.weatherhere.ViewState;

/**
 * The locate page's saved screen state: whether its "no location yet" bar is showing.
 */
public class LocateViewState extends ViewState {

    public int barVisibility;

    public static final Parcelable.Creator<LocateViewState> CREATOR = new Parcelable.Creator<LocateViewState>() {
        @Override
        public LocateViewState createFromParcel(Parcel in) {
            return new LocateViewState(in);
        }

        @Override
        public LocateViewState[] newArray(int size) {
            return new LocateViewState[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, matching the read order in the Parcel constructor.
        dest.writeInt(barVisibility);
    }

    public LocateViewState(){}

    private LocateViewState(Parcel in){
        super(in);
        barVisibility = in.readInt();
    }

}
