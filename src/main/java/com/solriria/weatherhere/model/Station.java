/*
 * Describes a weather station, its position and elevation, and the Observations it reported, and
 * sorts stations so that the nearest comes first. Distance starts at Double.MAX_VALUE as the
 * unknown marker, and updateDistance replaces it once coordinates exist. The distance getters and
 * compareTo all read that field. Writing and reading the parcel share one field order.
 */
package com.solriria.weatherhere.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import app.util.UnitConversions;
import app.util.GeoMath;
import app.util.DateParser;

public class Station implements Parcelable, Comparable<Station> {
    private String name;
    private int rank;
    private String region;
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    /**
     * MAX_VALUE is used rather than NaN, so stations with an unknown distance sort after every
     * measured one in compareTo; hasDistance and getDistanceIn test for it.
     */
    private double distance = Double.MAX_VALUE;
    private double elevation = Double.NaN;
    private Observations observations;

    public Station() {

    }

    public Observations getObservations() {
        return observations;
    }

    public void setObservations(Observations observations) {
        this.observations = observations;
    }

    /**
     * Does nothing until both coordinates are set, which keeps the unknown marker. Otherwise it
     * stores the great-circle kilometres after passing them through kilometersToFeet, and
     * getDistanceIn converts from that stored value.
     */
    public void updateDistance(Location location) {
        if (!Double.isNaN(this.latitude) && !Double.isNaN(this.longitude)) {
            this.distance = UnitConversions.kilometersToFeet(GeoMath.greatCircleDistanceKm(location.getLatitude(), location.getLongitude(), this.latitude, this.longitude));
        }
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads these fields back in exactly this order.
        dest.writeString(this.name);
        dest.writeInt(this.rank);
        dest.writeString(this.region);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.distance);
        dest.writeDouble(this.elevation);
        dest.writeParcelable(this.observations, flags);
    }

    public static final Creator<Station> CREATOR = new Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel source) {
            return new Station(source);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    public double getDistance() {
        return distance;
    }

    /**
     * Maps the unknown marker to NaN instead of converting a huge number.
     */
    public double getDistanceIn(Units units) {
        return this.distance == Double.MAX_VALUE ? Double.NaN : GeoMath.roundTo(UnitConversions.toDistanceUnit(this.distance, units), 1);
    }

    public double getElevation() {
        return elevation;
    }

    /**
     * Returns null when the elevation is unknown; otherwise returns the rounded converted figure
     * followed by the unit label, such as "1200 ft".
     */
    public String getElevationIn(Units units) {
        return Double.isNaN(elevation) ? null : Math.round(UnitConversions.toAltitudeUnit(this.elevation, units)) + " " + units.getElevationUnit();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public int getRank() {
        return rank;
    }

    public String getRegion() {
        return region;
    }

    public boolean hasDistance() {
        return this.distance < Double.MAX_VALUE;
    }

    public boolean hasElevation() {
        return !Double.isNaN(elevation);
    }

    public boolean hasLocation() {
        return !(Double.isNaN(this.latitude) || Double.isNaN(this.longitude));
    }

    /**
     * Requires observations to be non-null. An Observations with no observedAt time counts as
     * having no observations.
     */
    public boolean hasObservations() {
        return this.observations.getObservedAt() != null;
    }

    private Station(Parcel in) {
        this.name = in.readString();
        this.rank = in.readInt();
        this.region = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.distance = in.readDouble();
        this.elevation = in.readDouble();
        this.observations = in.readParcelable(getClass().getClassLoader());
    }

    /**
     * Has the same precondition as hasObservations; DateParser parses the observed time and then
     * formats it.
     */
    public String formatTime(){
        return DateParser.format(DateParser.parseDate(this.observations.getObservedAt()));
    }



    /**
     * Sorts ascending by distance; Double.compare returns 0 for equal distances.
     */
    @Override
    public int compareTo(@NonNull Station o) {
        return Double.compare(this.distance, o.distance);
    }
}
