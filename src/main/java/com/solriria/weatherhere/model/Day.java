/*
 * Holds one forecast day, split into a daytime half and a night half, and carries it between
 * Android components as a Parcelable. Each half has a description, detail text and an Icon, and
 * the day also keeps raw high and low temperature strings. Forecast.populate fills these fields
 * and sets each one only while it is still empty. The getters turn the raw strings into display
 * text: temperatures are parsed, converted to the requested Units and rounded, with "--" as the
 * fallback, and descriptions fall back to the icon summary.
 */
package com.solriria.weatherhere.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.GeoMath;
import app.util.UnitConversions;

public class Day implements Parcelable {

    /**
     * Prefers the explicit day description; when none was set, it uses the day icon's summary if
     * the icon has a source, and otherwise an empty string, so callers never receive null.
     */
    public String getDescription() {
        String description = mDayDescription;
        if (description != null) return description;
        if (mDayIcon.hasSource()) return mDayIcon.getSummary();
        return "";
    }

    /**
     * Parses the stored string, converts it to the given units and rounds to the nearest whole
     * number, so 71.6 gives "72"; any value that yields NaN, including the "--" default, comes
     * back as "--".
     */
    public String getHighTemp(Units units) {
        double temp = UnitConversions.toTemperatureUnit(GeoMath.parseDoubleOrNaN(mHighTemp),
                units);
        return Double.isNaN(temp)?"--":String.valueOf(Math.round(temp));
    }

    public String getLowTemp(Units units) {
        double temp = UnitConversions.toTemperatureUnit(GeoMath.parseDoubleOrNaN(mLowTemp),
                units);
        return Double.isNaN(temp)?"--":String.valueOf(Math.round(temp));
    }

    public String getNightDescription() {
        String description = mNightDescription;
        if (description != null) return description;
        if (mNightIcon.hasSource()) return mNightIcon.getSummary();
        return "";
    }

    /**
     * Fields are written in the same order the Parcel constructor reads them, so adding or
     * reordering a field means changing both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dayName);
        dest.writeString(summary);
        dest.writeString(date);
        dest.writeString(this.mDayDescription);
        dest.writeString(this.mNightDescription);
        dest.writeString(this.mDayDetails);
        dest.writeString(this.mNightDetails);
        dest.writeString(this.mHighTemp);
        dest.writeString(this.mLowTemp);
        dest.writeString(this.mDayTimeLabel);
        dest.writeString(this.mNightTimeLabel);
        dest.writeParcelable(this.mDayIcon, flags);
        dest.writeParcelable(this.mNightIcon, flags);
    }

    public Day() {
    }

    private Day(Parcel in) {
        dayName = in.readString();
        summary = in.readString();
        date = in.readString();
        mDayDescription = in.readString();
        mNightDescription = in.readString();
        mDayDetails = in.readString();
        mNightDetails = in.readString();
        mHighTemp = in.readString();
        mLowTemp = in.readString();
        mDayTimeLabel = in.readString();
        mNightTimeLabel = in.readString();
        mDayIcon = in.readParcelable(getClass().getClassLoader());
        mNightIcon = in.readParcelable(getClass().getClassLoader());
    }

    public void setDayDetails(String details) {
        mDayDetails = details;
    }

    public void setNightDetails(String details) {
        mNightDetails = details;
    }

    public void setDayDescription(String desc) {
        mDayDescription = desc;
    }

    public void setNightDescription(String desc) {
        mNightDescription = desc;
    }

    public void setHighTemp(String high) {
        mHighTemp = high;
    }

    public void setLowTemp(String low) {
        mLowTemp = low;
    }

    public void setDayName(String name) {
        dayName = name;
    }

    public void setNightIconName(String name) {
        mNightIcon.setSource(name);
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDate() {
        return date;
    }

    /**
     * Runs the stored text through unit conversion for the chosen units; a missing text yields the
     * fixed message instead of null.
     */
    public String getDayDetails(Units units) {
        return (mDayDetails != null)? UnitConversions.convertForecastUnits(mDayDetails, units) :
                "Details unavailable";
    }

    public Icon getDayIcon() {
        return mDayIcon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getDayName() {
        return dayName;
    }

    public String getSummary() {
        return summary;
    }

    public String getNightDetails(Units units) {
        return (mNightDetails != null)? UnitConversions.convertForecastUnits(mNightDetails, units) :
                "Details unavailable";
    }

    public Icon getNightIcon() {
        return mNightIcon;
    }

    /**
     * A day whose high is still "--" has no usable daytime period, such as a night-only first day,
     * so the night description is used instead.
     */
    public String getPreferredDescription() {
        return hasHighTemp()? getDescription() : getNightDescription();
    }

    /**
     * Checks the raw stored string rather than the converted value, so this is true as soon as any
     * high other than the "--" default has been set.
     */
    public boolean hasHighTemp() {
        return !mHighTemp.contains("--");
    }

    public boolean hasDayHazards() {
        return mDayIcon.getSource() != null;
    }
    public boolean hasAnyHazards() {
        return hasDayHazards() || hasNightHazards();
    }

    public boolean hasLowTemp() {
        return !mLowTemp.contains("--");
    }

    public boolean hasNightHazards() {
        return mNightIcon.getSource() != null;
    }

    public boolean hasTemperature() {
        return hasHighTemp() || !hasLowTemp();
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDayIconName(String name) {
        mDayIcon.setSource(name);
    }

    public static final Parcelable.Creator<Day> CREATOR = new Parcelable.Creator<Day>() {
        public Day createFromParcel(Parcel in) {
            return new Day(in);
        }

        public Day[] newArray(int size) {
            return new Day[size];
        }
    };

    protected String dayName;

    protected String summary;

    protected String date;
    protected String mDayDescription;
    protected String mNightDescription;
    protected String mDayDetails;
    protected String mNightDetails;
    private String mDayTimeLabel;
    private String mNightTimeLabel;
    /**
     * "--" marks an unset temperature; Forecast.populate replaces it only while the getter still
     * returns "--".
     */
    private String mHighTemp = "--";
    private String mLowTemp = "--";
    private Icon mDayIcon = new Icon();
    private Icon mNightIcon = new Icon();
}
