/*
 * Holds a geographic point with a name, a description and home/current flags, and carries it
 * through an Android Parcel, a SharedPreferences entry or a text file. The preferences value joins
 * name and description with a marker string, and the two-string constructor splits a "lat,lon"
 * string and such a value apart again. Equality and hashing compare only the coordinate text, so
 * two entries at the same point but with different names count as equal.
 */
package com.solriria.weatherhere.location;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.FileWriter;

public class WLocation implements Parcelable {
    private double latitude;
    private double longitude;
    private String name;
    private String description;
    private boolean home = false;
    private boolean current = false;

    public WLocation(String coordinates, String name)
    {
        parseCoordinates(coordinates);
        parseStoredName(name);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (name, description, latitude,
     * longitude, current, home); changing either side alone corrupts unparcelling.
     */
    public WLocation(Parcel in) {
        this.name = in.readString();
        this.description = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        // The flags travel as strings, and Boolean.valueOf gives true only for the text "true",
        // ignoring case.
        this.current = Boolean.valueOf(in.readString());
        this.home = Boolean.valueOf(in.readString());
    }

    public WLocation(double latitude, double longitude, String name, String description) {
        // Only this constructor rounds the coordinates to six places; the other two keep the
        // values exactly as they are parsed or read.
        this.latitude = GeoLocator.round(latitude, 6);
        this.longitude = GeoLocator.round(longitude, 6);
        this.name = name == null ? "" : name;
        this.description = description == null ? "" : description;
    }

    public static final Parcelable.Creator<WLocation> CREATOR = new Parcelable.Creator<WLocation>() {
        public WLocation createFromParcel(Parcel in) {
            return new WLocation(in);
        }

        public WLocation[] newArray(int size) {
            return new WLocation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(String.valueOf(this.current));
        dest.writeString(String.valueOf(this.home));
    }
    public void setCurrent(boolean current)
    {
        this.current = current;
    }
    public boolean isCurrent()
    {
        return this.current;
    }

    public void setHome(boolean home)
    {
        this.home = home;
    }
    public boolean isHome()
    {
        return this.home;
    }

    private void parseCoordinates(String coordinates)
    {
        // Splits at the first comma, so "51.5,-0.12" gives 51.5 and -0.12; with no comma, indexOf
        // returns -1 and substring throws.
        int sep = coordinates.indexOf(",");
        latitude = Double.parseDouble(coordinates.substring(0, sep));
        longitude = Double.parseDouble(coordinates.substring(sep + 1, coordinates.length()));
    }

    private void parseStoredName(String stored)
    {
        // The marker is 11 characters long, hence sep + 11; "Home<seperator>Flat 2" yields name
        // "Home" and description "Flat 2". A missing marker makes substring throw.
        int sep = stored.indexOf("<seperator>");
        name = stored.substring(0, sep);
        description = stored.substring(sep + 11, stored.length());
    }

    public String getDisplayName()
    {
        // Falls back from name to description to "Unnamed", so empty strings are never shown.
        return name.length() > 0 ? name : description.length() > 0 ? description : "Unnamed";
    }
    public void setName(String name)
    {
        // A null name, or one equal to the description, leaves the current name unchanged.
        this.name = name == null || name.equals(this.description) ? this.name : name;
    }
    public String getDescription()
    {
        return this.description;
    }
    public void setDescription(String description)
    {
        this.description = description == null ? this.description : description;
    }
    public double getLatitude()
    {
        return latitude;
    }
    public double getLongitude()
    {
        return longitude;
    }

    public String formatCoordinates()
    {
        return "Lat " + GeoLocator.round(this.latitude, 3) + ", Lon " + GeoLocator.round(this.longitude, 3);
    }

    public String describeCoordinates()
    {
        return "Latitude: " + latitude + "\nLongitude: " + longitude;
    }

    public String getFullDescription()
    {
        return GeoLocator.formatLocation(this.toLocation()) + "\n\nDescription:\n" + description;
    }

    public Location toLocation()
    {
        // The provider string is "Saved" plus the display name.
        return GeoLocator.createLocation(this.latitude, this.longitude, "Saved" + getDisplayName());
    }

    public void saveToPreferences(SharedPreferences.Editor prefEdit, int loc)
    {
        // The key puts the slot number before the coordinates, e.g. slot 2 at 51.5,-0.12 gives
        // "2,51.5,-0.12".
        prefEdit.putString(loc + "," + getCoordinateKey(), name + "<seperator>" + description);
    }

    public void saveToFile(FileWriter fileWriter)
    {
        try {
            // Writes one field per line in the order latitude, longitude, name, description; any
            // write error is printed and swallowed, so a file can end up partly written.
            fileWriter.write(latitude + "\n");
            fileWriter.write(longitude + "\n");
            fileWriter.write(name + "\n");
            fileWriter.write(description + "\n");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    // Key built from the coordinates only; the name is not part of it
    public String getCoordinateKey()
    {
        return latitude + "," + longitude;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Compares the string forms of the doubles, so 0.0 and -0.0 count as different points.
        return obj instanceof WLocation && ((WLocation)obj).getCoordinateKey().equals(this.getCoordinateKey());
    }

    @Override
    public int hashCode()
    {
        return getCoordinateKey().hashCode();
    }

}
