/*
 * Adds the hourly chart position and the day seek-bar progress to the ViewState saved in a Parcel.
 */
package com.solriria.weatherhere.forecast.hourly;

import android.os.Parcel;
import android.os.Parcelable;

import com.solriria.weatherhere.ViewState;

public class HourlyViewState extends ViewState implements Parcelable {

    public double chartPosition;

    public int daySeekBarProgress;

    public HourlyViewState() {
        super();
    }

    public static final Parcelable.Creator<HourlyViewState> CREATOR = new Parcelable.Creator<HourlyViewState>() {
        public HourlyViewState createFromParcel(final Parcel in) {
            return new HourlyViewState(in);
        }

        public HourlyViewState[] newArray(final int size) {
            return new HourlyViewState[size];
        }
    };

    /**
     * Reads the base fields first, then the double, then the int. The order must match
     * writeToParcel exactly.
     */
    public HourlyViewState(final Parcel in) {
        super(in);
        chartPosition = in.readDouble();
        daySeekBarProgress = in.readInt();
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        super.writeToParcel(out, flags);
        out.writeDouble(chartPosition);
        out.writeInt(daySeekBarProgress);
    }

}
