package com.solriria.weatherhere;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The part of a tab's saved screen state that every tab has: the status line's text and the
 * progress bar's visibility. Subclasses write their own fields after these and read them back in
 * the same order.
 */
public abstract class ViewState implements Parcelable {
    public String statusText = "";
    public int progressVisibility;

    protected ViewState() {}

    protected ViewState(Parcel in) {
        statusText = in.readString();
        progressVisibility = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(statusText);
        dest.writeInt(progressVisibility);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
