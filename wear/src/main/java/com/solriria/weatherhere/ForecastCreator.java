/*
 * Parcelable.Creator for DayForecast that rebuilds instances through the DayForecast(Parcel)
 * constructor and allocates arrays of nulls.
 */
package com.solriria.weatherhere;

import android.os.Parcel;
import android.os.Parcelable;

final class ForecastCreator implements Parcelable.Creator<DayForecast> {

    @Override
    public DayForecast createFromParcel(Parcel in) {
        return new DayForecast(in);
    }

    @Override
    public DayForecast[] newArray(int size) {
        return new DayForecast[size];
    }
}
