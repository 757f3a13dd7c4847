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

/**
 * This class holds the forecast information for this watch
 */
public class WearForecast implements Parcelable {
    // Time stamp
    long timeStamp;
    // Location
    String location;
    // Main temp
    String temp;
    // Temperature degree
    String tempDegree;
    // Wind speed
    String wind;
    // Wind Direction Name
    String windDir;
    // Short wind direction
    String windDirShort;
    // Conditions in text format
    String conditions;
    // Icon
    Bitmap icon;
    // Hazards
    boolean hazards;
    // Other days
    DayForecast[] days;

    public WearForecast() {
    }

    /**
     * Loads the bitmap of a asset, blocking; call it off the main thread
     *
     * @param googleApiClient the google api client
     * @param icon            the asset
     * @return the decoded bitmap, or null if the client could not connect or the asset is unknown
     */
    public Bitmap loadBitmap(GoogleApiClient googleApiClient,
                             Asset icon) {
        // A null asset is rejected here, so callers must pass an asset that is present in the map.
        if (icon == null) {
            throw new IllegalArgumentException("Asset must be non-null");
        }
        // Waits at most 5 seconds for a connection; on failure the icon becomes null instead of
        // throwing.
        ConnectionResult r = googleApiClient.blockingConnect(5000, TimeUnit.MILLISECONDS);
        if (!r.isSuccess()) {
            return null;
        }
        // Convert asset into a file descriptor and block until it's ready
        InputStream assetInputStream = ((DataApi.GetFdForAssetResult) Wearable.DataApi.getFdForAsset(
                googleApiClient, icon).await())
                .getInputStream();
        if (assetInputStream == null) {
            Log.w("WearForecast", "Requested an unknown Asset.");
            return null;
        }
        // Decode the stream into a Bitmap
        try {
            return BitmapFactory.decodeStream(assetInputStream);
        } finally {
            try {
                assetInputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Loads the bitmap of any day icons off main thread
     *
     * @param googleApiClient the google api client object
     * @param map             the data map
     * @param handler         the handler
     * @param runnable        the runnable task on ui thread
     */
    public void loadDayIcons(final GoogleApiClient googleApiClient, final DataMap map, final Handler handler, final Runnable runnable) {
        Thread t = new Thread() {
            @Override
            public void run() {
                // Requires readDays to have set days first. Keys are prefixed with the day index,
                // e.g. day 2 uses "2dayIcon" and "2nightIcon", and each must be present or
                // loadBitmap throws on this worker thread.
                for (int i = 0; i < days.length; i++) {
                    Asset icon = map.getAsset(i + "dayIcon");
                    days[i].dayIcon = loadBitmap(googleApiClient, icon);
                    icon = map.getAsset(i + "nightIcon");
                    days[i].nightIcon = loadBitmap(googleApiClient, icon);
                }
                // Posted only after every day's icons are assigned, so the runnable sees all of
                // them at once.
                handler.post(runnable);
            }
        };
        t.start();
    }

    /**
     * Icons and days are not read here; use readDays and the load*Icon methods for those.
     */
    public void readFromDataMap(DataMap map) {
        timeStamp = map.getLong("timeStamp");
        location = map.getString("location");
        temp = map.getString("temp");
        tempDegree = map.getString("tempDegree");
        wind = map.getString("wind");
        windDir = map.getString("windDir");
        windDirShort = map.getString("windDirShort");
        conditions = map.getString("conditions");
        hazards = map.getBoolean("hazards");
    }

    /**
     * True only with at least two days; null or one day gives false.
     */
    public boolean hasMultipleDays() {
        return !(days == null || days.length < 2);
    }

    /**
     * Loads icon off main thread
     *
     * @param googleApiClient the google api client object
     * @param map             the data map
     * @param handler         the handler
     * @param runnable        the runnable task on ui thread
     */
    public void loadMainIcon(final GoogleApiClient googleApiClient, final DataMap map, final Handler handler, final Runnable runnable) {
        // The asset is looked up on the calling thread; only the blocking load runs on the new
        // thread.
        final Asset mainIconAsset = map.getAsset("icon");
        Thread t = new Thread() {
            @Override
            public void run() {
                icon = loadBitmap(googleApiClient, mainIconAsset);
                handler.post(runnable);
            }
        };
        t.start();
    }

    public void readDays(DataMap map) {
        // A count below 1 leaves days unchanged, which is null on a freshly built forecast.
        int dayCount = map.getInt("dayCount");
        if (dayCount < 1)
            return;

        days = new DayForecast[dayCount];
        for (int i = 0; i < dayCount; i++) {
            DayForecast day = new DayForecast();
            // Keys carry the day index as a prefix, e.g. "0dayName" for the first day.
            day.dayName = map.getString(i + "dayName");
            day.dayTemp = map.getString(i + "dayTemp");
            day.nightTemp = map.getString(i + "nightTemp");
            days[i] = day;
        }
    }

    protected WearForecast(Parcel in) {
        timeStamp = in.readLong();
        location = in.readString();
        temp = in.readString();
        tempDegree = in.readString();
        conditions = in.readString();
        wind = in.readString();
        windDir = in.readString();
        windDirShort = in.readString();
        // Read order must match writeToParcel exactly, including conditions before wind, which
        // differs from the field order.
        icon = in.readParcelable(Bitmap.class.getClassLoader());
        hazards = in.readByte() != 0;
        days = in.createTypedArray(DayForecast.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is the wire format read back by the Parcel constructor; reorder both together.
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
        dest.writeByte((byte) (hazards ? 1 : 0));
        dest.writeTypedArray(days, flags);
    }

    public static final Creator<WearForecast> CREATOR = new Creator<WearForecast>() {
        @Override
        public WearForecast createFromParcel(Parcel in) {
            return new WearForecast(in);
        }

        @Override
        public WearForecast[] newArray(int size) {
            return new WearForecast[size];
        }
    };
}
