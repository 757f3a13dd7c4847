/*
 * Represents one weather alert and carries it between Android components as a Parcelable. An alert
 * has a headline, detail text and an alert level, and the level picks the color resource used for
 * display. setLevelFromText classifies raw alert text and passes the result to setLevel, which
 * updates the level and the color together. writeToParcel and the Parcel constructor keep the same
 * field order.
 */
package com.solriria.weatherhere.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.solriria.weatherhere.R;

public class Hazard implements Parcelable {

    /**
     * The level must be non-null, because a switch on a null enum throws; SPECIAL_MESSAGE and any
     * other value share the info color.
     */
    public void setLevel(AlertLevel level) {
        this.level = level;
        switch (level) {
            case WARNING:
                colorRes = R.color.warning;
                break;
            case WATCH:
                colorRes = R.color.watch;
                break;
            case ADVISORY:
                colorRes = R.color.advisory;
                break;
            case SPECIAL_MESSAGE:
            default:
                colorRes = R.color.info;
                break;
        }
    }

    public void setLevelFromText(String fullText) {
        // Keywords are checked in the order watch, warning, advisory, so text containing both
        // "watch" and "warning" becomes WATCH; text matching none gives SPECIAL_MESSAGE, and null
        // leaves the level unchanged.
        if (fullText != null) if (fullText.toLowerCase().contains("watch"))
            setLevel(AlertLevel.WATCH);
        else if (fullText.toLowerCase().contains("warning"))
                setLevel(AlertLevel.WARNING);
            else if (fullText.toLowerCase().contains("advisory"))
                    setLevel(AlertLevel.ADVISORY);
            else setLevel(AlertLevel.SPECIAL_MESSAGE);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.headline);
        dest.writeString(this.details);
        dest.writeSerializable(this.level);
        dest.writeInt(this.colorRes);
    }

    public Hazard() {
        // Until a level is set, the color is the plain forecast card color and level stays null.
        colorRes = R.color.forecast_card;
    }

    private Hazard(Parcel in) {
        headline = in.readString();
        details = in.readString();
        level = (AlertLevel) in.readSerializable();
        // colorRes is restored from the parcel rather than recomputed from the level, so it keeps
        // whatever color was written.
        colorRes = in.readInt();
    }

    public static final Parcelable.Creator<Hazard> CREATOR = new Parcelable.Creator<Hazard>() {
        public Hazard createFromParcel(Parcel in) {
            return new Hazard(in);
        }

        public Hazard[] newArray(int size) {
            return new Hazard[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getHeadline() {
        return this.headline;
    }

    public String getDetails() {
        return this.details;
    }

    public int getColor(Resources res) {
        return res.getColor(colorRes);
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    private String headline;
    private String details;
    private AlertLevel level;
    private int colorRes;

    public enum AlertLevel {WARNING, WATCH, ADVISORY, SPECIAL_MESSAGE}
}
