/*
 * Holds the chosen display units: temperature, speed, pressure, a US or metric system for distance
 * and elevation, and a separate metric flag. getInstance lazily creates one shared instance. The
 * setters update it from text names, and the name and unit getters turn the current choices into
 * labels. The Parcelable form restores the choices into a new object, not into the shared one.
 */
package com.solriria.weatherhere.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Units implements Parcelable {
    /**
     * Created on the first getInstance call. The public constructor can still make separate
     * instances, which share no state with this one.
     */
    private static Units instance;
    public TemperatureUnit temperatureUnit;
    public SpeedUnit speedUnit;
    public UnitSystem unitSystem;
    public PressureUnit pressureUnit;
    /**
     * Independent of unitSystem: no setter here changes it, and Observations.barometricPressureIn
     * branches on it.
     */
    public boolean metric;

    public enum SpeedUnit {
        MPH,
        KPH,
        MPS,
        KNOTS
    }

    public enum PressureUnit {
        INCHES,
        PASCALS,
        MILLIBARS
    }

    public enum TemperatureUnit {
        FAHRENHEIT,
        CELSIUS,
        KELVIN
    }

    public enum UnitSystem {
        METRIC,
        US
    }

    /**
     * The defaults are the US set: Fahrenheit, mph and inches, with metric off.
     */
    public Units() {
        this.temperatureUnit = TemperatureUnit.FAHRENHEIT;
        this.speedUnit = SpeedUnit.MPH;
        this.unitSystem = UnitSystem.US;
        this.pressureUnit = PressureUnit.INCHES;
        metric = false;
    }

    public String getDegreeSymbol() {
        return this.temperatureUnit == TemperatureUnit.KELVIN ? "K" : "°";
    }

    public String getDistanceUnit() {
        return this.unitSystem == UnitSystem.US ? "mi" : "km";
    }

    public String getElevationUnit() {
        return this.unitSystem == UnitSystem.US ? "ft" : "meters";
    }

    public String getPrecipitationUnit() {
        return this.unitSystem == UnitSystem.US ? "in" : "mm";
    }

    /**
     * The default branch covers PASCALS, the one constant not listed. The same pattern gives "m/s"
     * for MPS and "K" for KELVIN below.
     */
    public String getPressureUnitName() {
        switch (this.pressureUnit) {
            case INCHES:
                return "in";
            case MILLIBARS:
                return "mb";
            default:
                return "pa";
        }
    }

    public String getSpeedUnitName() {
        switch (this.speedUnit) {
            case MPH:
                return "mph";
            case KPH:
                return "kph";
            case KNOTS:
                return "knots";
            default:
                return "m/s";
        }
    }

    public String getTemperatureUnitName() {
        switch (this.temperatureUnit) {
            case FAHRENHEIT:
                return "°F";
            case CELSIUS:
                return "°C";
            default:
                return "K";
        }
    }

    public static Units getInstance() {
        if (instance == null) {
            instance = new Units();
        }
        return instance;
    }

    /**
     * Any name other than "pa", "mb" or "in" matches no case and leaves the current unit
     * unchanged; a null name throws NullPointerException from the string switch. The speed and
     * temperature setters behave the same way.
     */
    public void setPressureUnit(String unitName) {
        switch (unitName) {
            case "pa":
                this.pressureUnit = PressureUnit.PASCALS;
                break;
            case "mb":
                this.pressureUnit = PressureUnit.MILLIBARS;
                break;
            case "in":
                this.pressureUnit = PressureUnit.INCHES;
                break;
        }
    }

    /**
     * Only the exact text "US" selects US; any other value, including "us", selects METRIC.
     */
    public void setUnitSystem(String unitName) {
        this.unitSystem = unitName.equals("US") ? UnitSystem.US : UnitSystem.METRIC;
    }

    public void setSpeedUnit(String unitName) {
        switch (unitName) {
            case "mps":
                this.speedUnit = SpeedUnit.MPS;
                break;
            case "kph":
                this.speedUnit = SpeedUnit.KPH;
                break;
            case "mph":
                this.speedUnit = SpeedUnit.MPH;
                break;
            case "knots":
                this.speedUnit = SpeedUnit.KNOTS;
                break;
        }
    }

    public void setTemperatureUnit(String unitName) {
        switch (unitName) {
            // Matching is case-sensitive, so "celsius" is ignored.
            case "Fahrenheit":
                this.temperatureUnit = TemperatureUnit.FAHRENHEIT;
                break;
            case "Kelvin":
                this.temperatureUnit = TemperatureUnit.KELVIN;
                break;
            case "Celsius":
                this.temperatureUnit = TemperatureUnit.CELSIUS;
                break;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enums go through writeSerializable and the boolean is written as one byte. The
        // private constructor reads them back in this order and casts each one.
        dest.writeSerializable(this.temperatureUnit);
        dest.writeSerializable(this.speedUnit);
        dest.writeSerializable(this.unitSystem);
        dest.writeSerializable(this.pressureUnit);
        dest.writeByte((byte) (this.metric ? 1 : 0));
    }

    public static final Parcelable.Creator<Units> CREATOR = new Parcelable.Creator<Units>() {
        @Override
        public Units createFromParcel(Parcel source) {
            return new Units(source);
        }

        @Override
        public Units[] newArray(int size) {
            return new Units[size];
        }
    };

    private Units(Parcel in) {
        this.temperatureUnit = (TemperatureUnit) in.readSerializable();
        this.speedUnit = (SpeedUnit) in.readSerializable();
        this.unitSystem = (UnitSystem) in.readSerializable();
        this.pressureUnit = (PressureUnit) in.readSerializable();
        this.metric = in.readByte() != 0;
    }
}
