package com.solriria.weatherhere;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One forecast day shown on a notification page: names and temperatures come from the data map,
 * icons are set by IconLoaderThread.
 */
public class DayForecast implements Parcelable {

    public static final Parcelable.Creator<DayForecast> CREATOR = new ForecastCreator();

    String dayName, dayTemp, nightTemp;

    Bitmap dayIcon, nightIcon;

    public DayForecast() {}

    protected DayForecast(Parcel in) {
        dayName = in.readString();
        dayTemp = in.readString();
        nightTemp = in.readString();
        dayIcon = in.readParcelable(Bitmap.class.getClassLoader());
        nightIcon = in.readParcelable(Bitmap.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor.
        dest.writeString(dayName);
        dest.writeString(dayTemp);
        dest.writeString(nightTemp);
        dest.writeParcelable(dayIcon, flags);
        dest.writeParcelable(nightIcon, flags);
    }
}
