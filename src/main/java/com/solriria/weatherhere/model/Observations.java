/*
 * Holds one set of weather readings, where each numeric reading starts as NaN and the has* methods
 * treat NaN as not reported. Setters fill the readings in. The *In(Units) getters pass a raw value
 * through UnitConversions for the requested Units and then round it. The feels-like value combines
 * readings: hasFeelsLike checks that the needed inputs exist, and getFeelsLike uses windChill
 * below 70 and heatIndex at or above it. The object travels as a Parcelable, whose writer and
 * private reader handle the fields in one shared order.
 */
package com.solriria.weatherhere.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.UnitConversions;
import app.util.GeoMath;

public class Observations implements Parcelable {
    private String observedAt;
    /**
     * NaN marks a missing reading for this and the other double fields, so storing 0 for unknown
     * would make the has* checks report a real value.
     */
    private double temperature = Double.NaN;
    private String summary;
    private double windSpeed = Double.NaN;
    private double windDirection = Double.NaN;
    private double gust = Double.NaN;
    private double humidity = Double.NaN;
    private double dewPoint = Double.NaN;
    private double visibility = Double.NaN;
    private double barometricPressure = Double.NaN;
    private double pressure = Double.NaN;
    private double windChill = Double.NaN;

    private double precipitation = Double.NaN;

    /**
     * Starts as an Icon rather than null, so hasIcon can call icon.hasSource before any setIcon
     * call.
     */
    private Icon icon = new Icon();

    public Observations() {

    }

    /**
     * Math.round(NaN) yields 0, so a missing dew point comes back as 0 unless hasDewPoint is
     * checked first; getTemperatureIn and getHumidity behave the same way.
     */
    public long getDewPointIn(Units units) {
        return Math.round(UnitConversions.toTemperatureUnit(this.dewPoint, units));
    }

    public double getDewPoint() {
        return this.dewPoint;
    }

    public Icon getIcon() {
        return this.icon;
    }

    public String getObservedAt() {
        return this.observedAt;
    }

    public String getSummary() {
        return this.summary;
    }

    /**
     * The three direction getters all call compassFromDegrees and differ only in the label table
     * they pass.
     */
    public String getWindDirectionLong() {
        return UnitConversions.compassFromDegrees(this.windDirection, UnitConversions.arrowsUnicode);
    }


    public String getWindDirectionShort() {
        return UnitConversions.compassFromDegrees(this.windDirection, UnitConversions.shortCompassPoints);
    }

    public String getWindDirectionText() {
        return UnitConversions.compassFromDegrees(this.windDirection, UnitConversions.compassWordsLong);
    }

    public long getWindSpeedIn(Units units) {
        return Math.round(UnitConversions.toSpeedUnit(this.windSpeed, units));
    }

    public double getWindSpeed() {
        return this.windSpeed;
    }

    public long getGustIn(Units units) {
        return Math.round(UnitConversions.toSpeedUnit(this.gust, units));
    }

    public long getHumidity() {
        return Math.round(this.humidity);
    }

    public double getVisibility() {
        return this.visibility;
    }

    /**
     * The converted visibility goes to GeoMath.roundTo with 1 as the precision argument.
     */
    public double getVisibilityIn(Units units) {
        return GeoMath.roundTo(UnitConversions.toDistanceUnit(this.visibility, units), 1);
    }

    public String getDistanceUnit(Units units) {
        return units.getDistanceUnit();
    }

    public double getWindDirection() {
        return this.windDirection;
    }

    public boolean hasDewPoint() {
        return !Double.isNaN(this.dewPoint);
    }

    public long getTemperatureIn(Units units) {
        return Math.round(UnitConversions.toTemperatureUnit(this.temperature, units));
    }

    /**
     * True in the wind-chill case (temperature known, below 70, wind speed known) or the
     * heat-index case (70 or more, humidity known). A NaN temperature fails both, because every
     * comparison with NaN is false.
     */
    public boolean hasFeelsLike() {
        return (this.hasTemperature() && this.temperature < 70 && this.hasWindSpeedValue()) || ((this.temperature >= 70) && this.hasHumidity());
    }

    public boolean hasHumidity() {
        return !Double.isNaN(this.humidity);
    }

    public boolean hasTemperature() {
        return !Double.isNaN(this.temperature);
    }

    /**
     * Returns false whenever temperature is NaN, whatever the icon holds.
     */
    public boolean hasIcon() {
        return (!Double.isNaN(temperature)) && icon.hasSource();
    }

    public boolean hasSummary() {
        return this.summary != null;
    }

    public boolean hasVisibility() {
        return !Double.isNaN(this.visibility);
    }

    /**
     * NaN fails both tests and gives false; 999 is accepted, as is any angle from -360 to 360
     * inclusive.
     */
    public boolean hasValidWindDirection() {
        return this.windDirection == 999 || (this.windDirection >= -360 && this.windDirection <= 360);
    }


    public boolean hasGust() {
        return !Double.isNaN(this.gust);
    }

    public boolean hasWindSpeedValue() {
        return !Double.isNaN(this.windSpeed);
    }

    public boolean hasBarometricPressure() {
        return !Double.isNaN(this.barometricPressure);
    }

    public void setBarometricPressure(double barometricPressure) {
        this.barometricPressure = barometricPressure;
    }

    /**
     * First estimate that heatIndex uses to decide whether the polynomial is needed. Example: 75
     * and 40 give difference 7 and adjustment 8.4, so the result is 0.5 * (75 + 61 + 8.4 + 3.76) =
     * 74.08.
     */
    private static double simpleHeatIndex(double ambTemp, double humidity) {
        double difference = ambTemp - 68.0;
        double adjustment = 1.2 * difference;
        return 0.5 * (ambTemp + 61.0 + adjustment + 0.094 * humidity);
    }

    /**
     * Returns the simple estimate when it is 79 or less; otherwise evaluates the polynomial and
     * may apply one of two corrections. Example: 90 and 50 give a simple estimate of 91.05, so the
     * polynomial path is taken.
     */
    public static double heatIndex(double temperature, double humidity) {
        double ta = temperature, th, tc, hi;
        double rh = humidity;
        double htd = simpleHeatIndex(ta, rh);

        if (htd <= 79) {
            hi = htd;
            return hi;
        }

        // Each term is computed into tc and added into th; the Math.pow factors only scale the
        // coefficients.
        th = -42.379;  // Polynomial Heatindex
        tc = 2.04901523 * ta;
        th += tc;
        tc = 10.14333127 * rh;
        th += tc;
        tc = -0.22475541 * ta * rh;
        th += tc;
        tc = -Math.pow(10.0, -3.0) * 6.83783 * ta * ta;
        th += tc;
        tc = -Math.pow(10.0, -2.0) * 5.481717 * rh * rh;
        th += tc;
        tc = Math.pow(10.0, -3.0) * 1.22874 * ta * ta * rh;
        th += tc;
        tc = Math.pow(10.0, -4.0) * 8.5282 * ta * rh * rh;
        th += tc;
        tc = -Math.pow(10.0, -6.0) * 1.99 * ta * ta * rh * rh;
        th += tc;

        // Subtracts a correction only at humidity 13 or less and temperature 80 to 112. Because of
        // the else-if, the high-humidity correction (above 85, 80 to 87) applies only when the
        // first case does not. Outside both cases the polynomial value stands.
        if ((rh <= 13) && (ta >= 80.0) && (ta <= 112.0)) {
            tc = ((13 - rh) / 4.0) * Math.sqrt((17 - Math.abs(ta - 95.)) / 17.0);
            th -= tc;
        } else if ((rh > 85.0) && (ta >= 80.0) && (ta <= 87.0)) {
            tc = ((rh - 85.0) / 10.0) * ((87.0 - ta) / 5.0);
            th += tc;
        }

        hi = th;

        return hi;
    }

    /**
     * At a wind speed of 3 or less the air temperature is returned unchanged. Example: 30 and 10
     * give u = 10^0.16 ≈ 1.445, so the result is 18.645 + 35.74 − 51.67 + 18.54 ≈ 21.2.
     */
    public static double windChill(double airTemperature, double windSpeed) {
        if (windSpeed <= 3) {
            return airTemperature;
        }
        double u = Math.pow(windSpeed, 0.16);
        return 0.6215 * airTemperature + 35.74 - (35.75 * u) + (0.4275 * airTemperature * u);
    }

    /**
     * The units.metric flag, not unitSystem, picks the path. The metric path reduces the stored
     * pressure to sea level using the elevation, so a NaN elevation returns NaN at once. The other
     * path only converts the value. Both results go to GeoMath.roundTo with 2.
     */
    public double barometricPressureIn(double elevation, Units units){
        if(units.metric && Double.isNaN(elevation)){
            return Double.NaN;
        }
        return GeoMath.roundTo((units.metric? UnitConversions.toSeaLevelPressure(this.barometricPressure, units, elevation): UnitConversions.toPressureUnit(this.barometricPressure, units)), 2);
    }

    /**
     * Uses wind chill below 70 and heat index otherwise, so a NaN temperature takes the heat-index
     * path. Any exception is swallowed and reported as 0.
     */
    public long getFeelsLike(Units units) {
        try {
            return Math.round(UnitConversions.toTemperatureUnit((temperature < 70 ? windChill(temperature, windSpeed) : heatIndex(temperature, humidity)), units));
        } catch (Exception ex) {
        }
        return 0;
    }

    public void setDewPoint(double dewPoint) {
        this.dewPoint = dewPoint;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public void setObservedAt(String observedAt) {
        this.observedAt = observedAt;
    }

    public void setGust(double gust) {
        this.gust = gust;
    }

    public void setSummary(String summary) {
        // A case-insensitive "na", such as "NA", is replaced with readable text; null is stored as
        // is, which leaves hasSummary false.
        if (summary != null && summary.equalsIgnoreCase("na")) {
            summary = "Summary not available";
        }
        this.summary = summary;
    }

    public void setWindChill(double windChill) {
        this.windChill = windChill;
    }

    public void setVisibility(double visibility) {
        this.visibility = visibility;
    }

    public void setWindDirection(double windDirection) {
        this.windDirection = windDirection;
    }

    public void setWindSpeed(double windSpeed) {
        this.windSpeed = windSpeed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout. The private Parcel constructor reads the same fields in
        // the same order, so adding or moving a field means changing both.
        dest.writeString(this.observedAt);
        dest.writeDouble(this.temperature);
        dest.writeString(this.summary);
        dest.writeDouble(this.windSpeed);
        dest.writeDouble(this.windDirection);
        dest.writeDouble(this.gust);
        dest.writeDouble(this.humidity);
        dest.writeDouble(this.dewPoint);
        dest.writeDouble(this.visibility);
        dest.writeDouble(this.barometricPressure);
        dest.writeDouble(this.pressure);
        dest.writeDouble(this.windChill);
        dest.writeDouble(this.precipitation);
        dest.writeParcelable(this.icon, flags);
    }

    public static final Parcelable.Creator<Observations> CREATOR = new Parcelable.Creator<Observations>() {
        @Override
        public Observations createFromParcel(Parcel source) {
            return new Observations(source);
        }

        @Override
        public Observations[] newArray(int size) {
            return new Observations[size];
        }
    };

    /**
     * Reads the fields in writeToParcel's order. The icon is read with this class's class loader
     * so that its Parcelable creator can be found.
     */
    private Observations(Parcel in) {
        this.observedAt = in.readString();
        this.temperature = in.readDouble();
        this.summary = in.readString();
        this.windSpeed = in.readDouble();
        this.windDirection = in.readDouble();
        this.gust = in.readDouble();
        this.humidity = in.readDouble();
        this.dewPoint = in.readDouble();
        this.visibility = in.readDouble();
        this.barometricPressure = in.readDouble();
        this.pressure = in.readDouble();
        this.windChill = in.readDouble();
        this.precipitation = in.readDouble();
        this.icon = in.readParcelable(getClass().getClassLoader());
    }
}
