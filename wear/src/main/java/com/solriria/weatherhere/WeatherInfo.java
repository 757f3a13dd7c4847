/*
 * Holds the current weather and an array of day forecasts, filled from data-layer DataMaps and
 * carried between components as a Parcelable. updateCurrent and updateDays copy text fields from a
 * DataMap. Bitmaps are filled separately by loadIconAsync and loadDayIconsAsync, which start
 * threads that call loadBitmap. Those threads write icon fields off the main thread, and the
 * completion Runnable they post afterwards marks when those fields are set.
 */
package com.solriria.weatherhere;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class WeatherInfo implements Parcelable {

    /**
     * Parcelable lookups need this static CREATOR; WeatherInfoCreator rebuilds instances through
     * the protected Parcel constructor.
     */
    public static final Parcelable.Creator<WeatherInfo> CREATOR = new WeatherInfoCreator();

    /**
     * Treated as epoch milliseconds by DataSyncThread, which subtracts it from
     * System.currentTimeMillis; it stays 0 until updateCurrent sets it.
     */
    long timeStamp;

    String location, temp, tempDegree, conditions, wind, windDir, windDirShort;

    boolean hazards;

    Bitmap icon;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor field for field, because moving one write
     * shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timeStamp);
        dest.writeString(location);
        dest.writeString(temp);
        dest.writeString(tempDegree);
        dest.writeString(conditions);
        dest.writeString(wind);
        dest.writeString(windDir);
        dest.writeString(windDirShort);
        dest.writeParcelable(icon, flags);
        // hazards goes out as a single byte, 1 or 0, and is read back as true for any nonzero
        // byte.
        dest.writeByte((byte) (hazards ? 1 : 0));
        // Read back with DayForecast.CREATOR; a null days array round-trips as null.
        dest.writeTypedArray(days, flags);
    }

    protected WeatherInfo(Parcel in) {
        timeStamp = in.readLong();
        location = in.readString();
        temp = in.readString();
        tempDegree = in.readString();
        conditions = in.readString();
        wind = in.readString();
        windDir = in.readString();
        windDirShort = in.readString();
        icon = in.readParcelable(Bitmap.class.getClassLoader());
        hazards = in.readByte() != 0;
        days = in.createTypedArray(DayForecast.CREATOR);
    }

    public WeatherInfo() {}

    /**
     * Stays null until updateDays receives a dayCount of at least 1.
     */
    DayForecast[] days;

    /**
     * Blocks up to 5000 ms to connect and then until the asset stream arrives, so it must run off
     * the main thread. Returns null when the connection fails, the asset is unknown or decoding
     * yields nothing. The finally block closes the stream even if decoding throws.
     */
    public Bitmap loadBitmap(GoogleApiClient apiClient, Asset asset) {
        if (asset == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        ConnectionResult result =
                apiClient.blockingConnect(5000, TimeUnit.MILLISECONDS);
        if (!result.isSuccess()) {
            return null;
        }
        // convert asset into a file descriptor and block until it's ready
        InputStream assetInputStream = ((DataApi.GetFdForAssetResult) Wearable.DataApi.getFdForAsset(
                apiClient, asset).await())
                .getInputStream();
        if (assetInputStream == null) {
            Log.w("WearForecast", "Requested an unknown Asset.");
            return null;
        }
        // decode the stream into a bitmap
        try {
            return BitmapFactory.decodeStream(assetInputStream);
        } finally {
            try {
                assetInputStream.close();
            } catch (IOException e) {
                Log.w("WearForecast", "Failed to close asset stream.", e);
            }
        }
    }

    /**
     * Returns at once; this.icon is set later on the new thread, which then posts completionTask.
     */
    public void loadIconAsync(final GoogleApiClient apiClient, final DataMap dataMap,
                              final Handler handler, final Runnable completionTask) {

        Asset icon = dataMap.getAsset("icon");
        Thread thread = new IconAssetThread(this, apiClient, icon, handler, completionTask);
        thread.start();

    }

    /**
     * Overwrites only the current-conditions fields from the keys below; icon and days keep their
     * previous values.
     */
    public void updateCurrent(DataMap dataMap) {
        this.timeStamp = dataMap.getLong("timeStamp");
        this.location = dataMap.getString("location");
        this.temp = dataMap.getString("temp");
        this.tempDegree = dataMap.getString("tempDegree");
        this.wind = dataMap.getString("wind");
        this.windDir = dataMap.getString("windDir");
        this.windDirShort = dataMap.getString("windDirShort");
        this.conditions = dataMap.getString("conditions");
        this.hazards = dataMap.getBoolean("hazards");
    }

    /**
     * Needs at least two entries, so a forecast with a single day counts as having no days.
     */
    public boolean hasDays() {
        return days != null && days.length >= 2;
    }

    public void loadDayIconsAsync(final GoogleApiClient apiClient, final DataMap dataMap,
                                  final Handler handler, final Runnable completionTask)
    {
        Thread thread = new IconLoaderThread(this, apiClient, dataMap, handler, completionTask);
        thread.start();
    }

    public void updateDays(DataMap dataMap) {
        int dayCount = dataMap.getInt("dayCount");
        // A dayCount below 1 returns without touching days, so the previous forecast stays in
        // place.
        if (dayCount < 1) {
            return;
        }
        // Example: dayCount 3 replaces days with three new entries read from keys "0dayName"
        // through "2nightTemp". Their icons stay null until loadDayIconsAsync fills them.
        days = new DayForecast[dayCount];

    	for (int i = 0; i < dayCount; i++)
        {
            DayForecast day = new DayForecast();
            day.dayName = dataMap.getString(i + "dayName");
            day.dayTemp = dataMap.getString(i + "dayTemp");
            day.nightTemp = dataMap.getString(i + "nightTemp");

            days[i] = day;
        }
    }

}
