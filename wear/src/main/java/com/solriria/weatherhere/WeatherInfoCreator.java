/*
 * Parcelable.Creator for WeatherInfo that delegates to the protected Parcel constructor and
 * allocates arrays of nulls.
 */
package com.solriria.weatherhere;

import android.os.Parcel;
import android.os.Parcelable;

final class WeatherInfoCreator implements Parcelable.Creator<WeatherInfo> {

    @Override
    public WeatherInfo createFromParcel(Parcel in) {
        return new WeatherInfo(in);
    }

    @Override
    public WeatherInfo[] newArray(int size) {
        return new WeatherInfo[size];
    }
}
