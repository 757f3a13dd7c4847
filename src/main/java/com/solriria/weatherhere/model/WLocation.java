/*
 * Represents a saved place identified by its coordinates, with a name, a description and default,
 * activated and alerting flags. The "lat,lon" text from getKey is its identity: equals and
 * hashCode use it, and preference storage builds its entry key from it. saveToPreferences writes
 * the name, description and isAlerting as one joined string. loadFromPreferences rebuilds a
 * location from that string through the key-and-preferences constructor. The default and activated
 * flags are carried only in the Parcelable form.
 */
package com.solriria.weatherhere.model;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.solriria.weatherhere.location.GeoLocator;

import java.io.Writer;

import app.util.GeoMath;

public class WLocation implements Parcelable {
    private String name;
    private String description;
    private double latitude;
    private double longitude;

    private boolean isDefault = false;
    private boolean isActivated = false;
    private boolean isAlerting = false;

    /**
     * The coordinates go through GeoMath.roundTo with 6 before they are stored. A null name or
     * description becomes "", which getDisplayName relies on when it calls length.
     */
    public WLocation(double latitude, double longitude, String name, String description) {
        this.latitude = GeoMath.roundTo(latitude, 6);
        this.longitude = GeoMath.roundTo(longitude, 6);
        this.name = name == null ? "" : name;
        this.description = description == null ? "" : description;
    }

    /**
     * Expects key as "lat,lon" and prefs as the value saveToPreferences writes. The parsed
     * coordinates are stored without the rounding the other constructor applies.
     */
    public WLocation(String key, String prefs) {
        parseKey(key);
        parsePreferences(prefs);
    }

    public WLocation(Parcel in) {
        this.name = in.readString();
        this.description = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.isDefault = Boolean.parseBoolean(in.readString());
        this.isActivated = Boolean.parseBoolean(in.readString());
        this.isAlerting = Boolean.parseBoolean(in.readString());
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return (this.name.length() > 0 ? this.name : (description.length() > 0 ? description : "Unnamed"));
    }

    public String getName() {
        return name;
    }

    /**
     * Built from the double text of each value, so 40.5 and -74.25 give "40.5,-74.25". Two
     * locations with the same coordinates are equal whatever their names.
     */
    public String getKey() {
        return latitude + "," + longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getCoordinatesText() {
        return "Latitude: " + latitude + "\nLongitude: " + longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getShortCoordinatesText() {
        return "Lat " + GeoMath.roundTo(latitude, 3) + ", Lon " + GeoMath.roundTo(longitude, 3);
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof WLocation) ? ((WLocation) obj).getKey().equals(getKey()) : false;
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    public Location getLocation() {
        return GeoLocator.createLocation(latitude, longitude, "Saved" + getDisplayName());
    }

    public double getLongitude() {
        return longitude;
    }

    public String getFullDescription() {
        return GeoLocator.describeLocation(getLocation()) + "\n\nDescription:\n" + this.description;
    }

    public boolean isActivated() {
        return isActivated;
    }

    public boolean isAlerting() {
        return isAlerting;
    }

    public boolean isDefault() {
        return isDefault;
    }

    private void parseKey(String key) {
        // Splits at the first comma only. A key with no comma gives index -1, and substring then
        // throws.
        int commaIndex = key.indexOf(",");
        this.latitude = Double.parseDouble(key.substring(0, commaIndex));
        this.longitude = Double.parseDouble(key.substring(commaIndex + 1));
    }

    private void parsePreferences(String prefs) {
        // The -1 limit keeps trailing empty parts, so an empty description still produces
        // parsed[1]. A value with no separator has one part, and reading parsed[1] then throws. A
        // two-part value leaves isAlerting false.
        String[] parsed = prefs.split("<seperator>", -1);
        this.name = parsed[0];
        this.description = parsed[1];
        if (parsed.length > 2) {
            this.isAlerting = Boolean.parseBoolean(parsed[2]);
        }
    }

    /**
     * Writes the latitude, longitude, name and description one per line. Write errors are printed
     * and swallowed, so the caller sees no failure.
     */
    public void saveTo(Writer writer) {
        try {
            writer.write(latitude + "\n");
            writer.write(longitude + "\n");
            writer.write(name + "\n");
            writer.write(description + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The entry key is "index,lat,lon", and the value is the name, description and isAlerting
     * joined by "<seperator>". Example: index 2 at 40.5,-74.25 gives key "2,40.5,-74.25".
     */
    public void saveToPreferences(SharedPreferences.Editor editor, int index) {
        String val = name + "<seperator>" + description + "<seperator>" + isAlerting;
        editor.putString(index + "," + getKey(), val);
    }

    /**
     * Looks up the entry by index and the given location's key, then passes only the "lat,lon"
     * part to the constructor, so parseKey sees a single comma. Returns null when no entry exists.
     */
    public static WLocation loadFromPreferences(SharedPreferences prefs, int index, WLocation location) {
        String key = location.getKey();
        String val = prefs.getString(index + "," + key, null);
        if (val != null) {
            return new WLocation(key, val);
        }
        return null;
    }

    public void setActivated(boolean activated) {
        isActivated = activated;
    }

    public void setAlerting(boolean alerting) {
        isAlerting = alerting;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public void setDescription(String description) {
        this.description = description == null ? this.description : description;
    }

    /**
     * Keeps the previous name when the new one is null or equals the current description.
     */
    public void setName(String name) {
        this.name = name != null && !name.equals(this.description) ? name : this.name;
    }

    @Override
    public String toString() {
        return "WLocation{" +
                "name='" + name + '\'' +
                ", desc='" + description + '\'' +
                ", lat=" + latitude +
                ", lon=" + longitude +
                ", isDefault=" + isDefault +
                ", isActivated=" + isActivated +
                ", isAlerting=" + isAlerting +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        // The flags are written as "true" or "false" strings, and the Parcel constructor reads
        // them back with Boolean.parseBoolean in the same field order.
        dest.writeString(String.valueOf(this.isDefault));
        dest.writeString(String.valueOf(this.isActivated));
        dest.writeString(String.valueOf(this.isAlerting));
    }

    public static final Parcelable.Creator<WLocation> CREATOR = new Parcelable.Creator<WLocation>() {
        @Override
        public WLocation createFromParcel(Parcel source) {
            return new WLocation(source);
        }

        @Override
        public WLocation[] newArray(int size) {
            return new WLocation[size];
        }
    };
}
