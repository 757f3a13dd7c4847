/*
 * Parcelable holder for the forecast view state; it adds whether the selected row was expanded and
 * that row's index to the fields ViewState writes. writeToParcel and the Parcel constructor must
 * keep one order: superclass fields, then the expanded byte, then the index.
 */
package com.solriria.weatherhere.forecast;

import android.os.Parcel;
import android.os.Parcelable;

import com.solriria.weatherhere.ViewState;

public class ForecastViewState extends ViewState {

    boolean expanded = false;
    /**
     * Index of the expanded row; -1 when none was recorded.
     */
    int scrollPosition = -1;

    public static final Parcelable.Creator<ForecastViewState> CREATOR = new Parcelable.Creator<ForecastViewState>() {
        @Override
        public ForecastViewState createFromParcel(Parcel in) {
            return new ForecastViewState(in);
        }

        @Override
        public ForecastViewState[] newArray(int size) {
            return new ForecastViewState[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte)(expanded ? 1 : 0));
        dest.writeInt(scrollPosition);
    }

    ForecastViewState(){}

    private ForecastViewState(Parcel in){
        super(in);
        expanded = in.readByte() == 1;
        scrollPosition = in.readInt();
    }

}
