/*
 * Gathers what is shown for one forecast location and carries it between Android components as a
 * Parcelable. That covers location text, office, zones, grid point, time zone, sunrise and sunset,
 * the Day array, hourly data, stations and hazard alerts. populate maps the parallel arrays of an
 * XmlForecastData onto Day objects; their entries alternate between day and night periods. It
 * allocates the array only on the first call and afterwards fills only empty slots, so several
 * sources can be merged and the first value seen for a field is kept. setSunrise, setSunset,
 * setUrl's office derivation and parseZoneOffset follow the same first-value-wins rule.
 */
package com.solriria.weatherhere.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import app.nws.XmlForecastData;
import app.util.DateParser;
import app.util.GeoMath;
import app.util.UnitConversions;
import app.util.WeatherTextUtils;

public class Forecast implements Parcelable {

    /**
     * True when any day icon has a source; this looks at the day icons, unlike hasHazards, which
     * looks at the alert list.
     */
    private boolean hasAnyHazards() {
        for (Day day : days) if (day.hasAnyHazards()) return true;
        return false;
    }

    /**
     * True when any day has a high or a low that converts to a number in the current units.
     */
    private boolean hasTemperatures() {
        for (Day day : days)
            if (!day.getHighTemp(getUnits()).contains("--") || !day.getLowTemp(getUnits()).contains(
                    "--")) {
                return true;
            }
        return false;
    }

    /**
     * Rewrites a few office names to short codes; for a name containing ".arh.noaa.gov" it keeps
     * the three characters at indexes 1 to 3. A null office is left alone.
     */
    private void normalizeOffice() {
        if (office != null) {
            if (office.equals("tulsa")) {
                office = "tsa";
            } else if (office.equals("keywest")) {
                office = "key";
            } else if (office.equals("boston")) {
                office = "box";
            } else if (office.equals("hnl")) {
                office = "hfo";
            } else if (office.equals("guam")) {
                office = "pq";
            } else if (office.contains(".arh.noaa.gov")) {
                office = office.substring(1, 4);
            }
        }
    }

    /**
     * Exact, case-sensitive linear search; equals is called on each array entry, so the entries
     * must be non-null.
     */
    public static boolean containsString(String s, String[] strings) {
        for (String s2 : strings) if (s2.equals(s)) return true;
        return false;
    }

    /**
     * Counts the entries of sA that occur in sB, counting duplicates in sA each time;
     * {"Monday","Tonight","Monday"} against {"Monday"} gives 2.
     */
    public static int countMatches(String[] sA, String[] sB) {
        int count = 0;
        for (String s : sA) if (containsString(s, sB)) count++;
        return count;
    }

    /**
     * Drops one trailing slash, then takes the last path segment as the office only if no office
     * is known, and then normalizes. For "a/b/tulsa/", the url becomes "a/b/tulsa", the office
     * "tulsa" and then "tsa". A null url changes nothing.
     */
    public void setUrl(String url) {
        if (url == null) return;
        this.url = url;
        if (this.url.endsWith("/") && this.url.length() > 1)
            this.url = this.url.substring(0, this.url.length() - 1);
        if (this.office == null) {
            if (this.url.lastIndexOf('/') < 0) this.office = this.url;
            else this.office = this.url.substring(this.url.lastIndexOf('/') + 1);
        }
        normalizeOffice();
    }

    /**
     * Keeps the first meaningful value, lowercased; once sunrise is set, later calls are ignored.
     */
    public void setSunrise(String sunrise) {
        if (this.sunrise == null && WeatherTextUtils.isMeaningful(sunrise))
            this.sunrise = sunrise.toLowerCase();
    }

    public void setSunset(String sunset) {
        if (this.sunset == null && WeatherTextUtils.isMeaningful(sunset))
            this.sunset = sunset.toLowerCase();
    }

    /**
     * The offset is the zone's offset in milliseconds at the current instant, so it includes
     * daylight saving time if that is in effect now; TimeZone.getTimeZone falls back to GMT for an
     * unknown ID, which gives 0.
     */
    public void setTimeZone(String timeZone) {
        Log.d("Forecast", "setTimeZone() called with: " + "timeZone = [" + timeZone + "]");
        this.timeZone = timeZone;
        TimeZone tz = TimeZone.getTimeZone(timeZone);
        Log.d("Forecast", "setTimeZone: rawOffset = [" + tz.getOffset(
                System.currentTimeMillis()) + "]");
        setZoneOffset(tz.getOffset(System.currentTimeMillis()));
    }

    public void parseZoneOffset(String timeStamp) {
        // Runs only while zoneOffset is still 0, so setTimeZone or an earlier timestamp takes
        // precedence; a real zero offset looks the same as unset, so the next timestamp gets
        // another try.
        if (zoneOffset != 0 || timeStamp == null || timeStamp.length() == 0) return;
        Log.d("Forecast", "setZoneOffset() called with: " + "timeStamp = [" + timeStamp + "]");
        zoneOffset = DateParser.parseOffsetHours(timeStamp);
        Log.d("Forecast", "setZoneOffset: offset = [" + zoneOffset + "]");
        // parseOffsetHours yields hours, and this scales them to milliseconds to match
        // setTimeZone; for example, -5 becomes -18000000.
        zoneOffset *= 3600000;
    }

    /**
     * Merges one parsed forecast into this object; periodLabels must hold at least one entry, and
     * dailyLabels must be non-null.
     */
    public void populate(XmlForecastData data) {
        if (data.description != null) {
            this.location = data.description;
            // The state is the text after the first comma, trimmed, so "Springfield, IL" gives
            // "IL"; without a comma, indexOf returns -1 and the whole description is used.
            this.state = data.description.substring(data.description.indexOf(',') + 1).trim();
        } else if (data.areaDescription != null) {
            this.location = data.areaDescription;
            // The last two characters are taken as the state; a description shorter than two
            // characters throws StringIndexOutOfBoundsException.
            this.state = data.areaDescription.substring(data.areaDescription.length() - 2);
        }
        // A dataSource sets the office, so setUrl below no longer derives the office from the
        // credit URL.
        if (data.dataSource != null) this.office = data.dataSource;
        setUrl(data.credit);
        if (data.height != null) this.elevation = GeoMath.parseDoubleOrNaN(data.height);
        // off is 0 when the first period label is also a daily label; otherwise it is 1, and the
        // forecast opens with a period that becomes a night-only days[0].
        int off = (containsString(data.periodLabels[0], data.dailyLabels)) ? 0 : 1;
        // missingHigh is 1 when the last high is "M"; that value is then left out of both the day
        // count and the high loop below.
        int missingHigh = (data.maxTemps != null && data.maxTemps.length > 0 && data.maxTemps[data.maxTemps.length - 1] != null && data.maxTemps[data.maxTemps.length - 1].equals(
                "M")) ? 1 : 0;
        if (this.days == null) {
            // With 7 daily labels and an opening night period, off is 1 and size is 7 + 1 - 0 = 8,
            // with days[0] holding only the night.
            int size = Forecast.countMatches(data.periodLabels, data.dailyLabels);
            if (size < data.dailyLabels.length) size = data.dailyLabels.length;
            size = size + off - missingHigh;
            this.days = new Day[size];
            for (int i = 0; i < this.days.length; i++) {
                this.days[i] = new Day();
            }
        }

        if (off == 1 && this.days[0].dayName == null) this.days[0].dayName = data.periodLabels[0];

        // When the first period is "overnight" and the device clock is before noon, the dates
        // below move back one day; with off 1, days[1] then gets offset 0 instead of 1.
        boolean overnightForecast = this.days[0].dayName != null && this.days[0].dayName.equalsIgnoreCase(
                "overnight") && Calendar.getInstance().get(Calendar.AM_PM) == Calendar.AM;
        boolean todayForecast = off == 1;

        if (todayForecast) {
            // Unlike the loop below, this overwrites any date already stored on days[0].
            this.days[0].date = DateParser.dateForOffset(0);
        }

        for (int i = off; i < this.days.length; i++) {
            if (this.days[i].dayName == null) this.days[i].dayName = data.dailyLabels[i - off];
            if (this.days[i].date == null) {
                int daysOffset = i - (overnightForecast ? 1 : 0);
                if (daysOffset >= 0) this.days[i].date = DateParser.dateForOffset(daysOffset);
            }
        }
        // The summary is the night period's label at index 2i + 1 - off; with off 0, days[1] gets
        // periodLabels[3], and with off 1, days[0] gets periodLabels[0].
        for (int i = 0; i < this.days.length; i++) {
            if (this.days[i].summary == null) {
                if (data.periodLabels.length > i * 2 + 1 - off)
                    this.days[i].summary = data.periodLabels[i * 2 + 1 - off];
            }
        }
        // Lows line up with days by index, because every day, including a night-only days[0], has
        // a night; an entry is used only while that day's low still reads "--".
        for (int i = 0; data.minTemps != null && i < Math.min(this.days.length, data.minTemps.length); i++) {
            if (this.days[i].getLowTemp(getUnits()).equals("--") && data.minTemps[i] != null)
                this.days[i].setLowTemp(data.minTemps[i]);
        }
        // Highs are shifted by off because a night-only days[0] has no high, so maxTemps[0] goes
        // to days[off]; a trailing "M" is excluded by subtracting missingHigh from the bound.
        for (int i = 0; data.maxTemps != null && i < Math.min(this.days.length - off, data.maxTemps.length - missingHigh);
             i++) {
            if (this.days[i + off].getHighTemp(getUnits()).equals("--") &&
                    data.maxTemps[i] != null) this.days[i + off].setHighTemp(data.maxTemps[i]);
        }

        // Day i's daytime period is at index 2i - off and its night period at index + 1; with off
        // 1, i = 0 gives -1, so days[0] takes only night fields from period 0, and days[1] takes
        // periods 1 and 2.
        for (int i = 0; i < this.days.length; i++) {
            int index = i * 2 - off;
            if (index >= 0 && index < data.periodLabels.length) {
                if (this.days[i].mDayDescription == null && data.weatherTypes != null && data.weatherTypes.length > index)
                    this.days[i].mDayDescription = data.weatherTypes[index];
                if (this.days[i].mDayDetails == null && data.textForecast != null && data.textForecast.length > index)
                    this.days[i].mDayDetails = data.textForecast[index];
                // hasDayHazards is true once any icon source is set, so an icon set by an earlier
                // populate call is kept.
                if (!this.days[i].hasDayHazards() && data.icons != null && data.icons.length > index)
                    this.days[i].setDayIconName(data.icons[index]);
            }
            if (index + 1 < data.periodLabels.length) {
                if (this.days[i].mNightDescription
                        == null && data.weatherTypes != null && data.weatherTypes.length > index + 1)
                    this.days[i].mNightDescription = data.weatherTypes[index + 1];
                if (this.days[i].mNightDetails == null && data.textForecast != null && data.textForecast.length > index + 1)
                    this.days[i].mNightDetails = data.textForecast[index + 1];
                if (!this.days[i].hasNightHazards() && data.icons != null && data.icons.length > index + 1)
                    this.days[i].setNightIconName(data.icons[index + 1]);
            }
        }

    }

    /**
     * Counts only alerts with a headline or details; null entries and empty alerts are skipped.
     */
    public boolean hasHazards() {
        if (hazards != null) {
            for (Hazard hazard : hazards) {
                if (hazard != null && (hazard.getHeadline() != null || hazard.getDetails() != null))
                    return true;
            }
        }

        return false;
    }

    public boolean isValid() {
        // Requires at least three days, at least one day icon with a source, and at least one
        // numeric temperature.
        return days != null && days.length >= 3 && hasAnyHazards() && hasTemperatures();
    }

    /**
     * Math.round(NaN) is 0, so callers check hasElevation first, as getDetailText does.
     */
    public String getElevationText() {
        double t = UnitConversions.toAltitudeUnit(elevation, getUnits());
        return Math.round(t) + " " + getUnits().getElevationUnit();
    }

    public void setStation(Station station) {
        // A null station is replaced with an empty Station, so station is never null, which
        // hasObservations and getObservations depend on.
        if(station == null) {
            this.station = new Station();
            return;
        }
        this.station = station;
    }

    public String getDetailText() {
        return (hasElevation()?"\nForecast Elev:\t" + getElevationText():"") +
                "\n\nDescription:\n" + getLocation();
    }

    public void addHazard(Hazard hazard) {
        // Allocates a new array one slot larger and copies every element on each call; the new
        // hazard, even a null one, goes in the last slot.
        if (hazards == null) hazards = new Hazard[1];
        else {
            Hazard[] hazardsNew = new Hazard[hazards.length + 1];
            for (int i = 0; i < hazards.length; i++) hazardsNew[i] = hazards[i];
            hazards = hazardsNew;
        }
        hazards[hazards.length - 1] = hazard;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor read for read.
        dest.writeDouble(this.elevation);
        dest.writeString(this.location);
        dest.writeString(this.state);
        dest.writeString(this.office);
        dest.writeString(this.url);
        dest.writeString(this.zoneName);
        dest.writeInt(this.zoneOffset);
        dest.writeParcelable(this.station, flags);
        dest.writeTypedArray(this.days, flags);
        dest.writeParcelable(this.hours, flags);
        // Booleans travel as a single byte, 1 for true.
        dest.writeByte(this.loaded ? (byte) 1 : (byte) 0);
        dest.writeByte(this.cached ? (byte) 1 : (byte) 0);
        dest.writeTypedArray(this.hazards, flags);
        dest.writeString(this.hazardTextUrl);
        dest.writeString(this.discussion);
        dest.writeInt(this.gridX);
        dest.writeInt(this.gridY);
        dest.writeString(this.gridDataUrl);
        dest.writeString(this.forecastZone);
        dest.writeString(this.fireWeatherZone);
        dest.writeString(this.county);
        dest.writeString(this.timeZone);
        dest.writeString(this.radarStation);
        // The raw units field is written and may be null; getUnits supplies the default after
        // reading.
        dest.writeParcelable(units, flags);
        // The count tells the reader whether a list follows; a null list and an empty list both
        // come back as null.
        dest.writeInt(this.stations == null ? 0 : this.stations.size());
        if (this.stations != null && this.stations.size() > 0) dest.writeList(this.stations);
        dest.writeString(sunrise);
        dest.writeString(sunset);
    }

    private Forecast(Parcel in) {
        loaded = false;
        cached = false;

        elevation = in.readDouble();
        location = in.readString();
        state = in.readString();
        office = in.readString();
        url = in.readString();
        zoneName = in.readString();
        zoneOffset = in.readInt();
        station = in.readParcelable(getClass().getClassLoader());
        days = in.createTypedArray(Day.CREATOR);
        hours = in.readParcelable(getClass().getClassLoader());
        loaded = in.readByte() != 0;
        cached = in.readByte() != 0;
        hazards = in.createTypedArray(Hazard.CREATOR);
        hazardTextUrl = in.readString();
        discussion = in.readString();
        gridX = in.readInt();
        gridY = in.readInt();
        gridDataUrl = in.readString();
        forecastZone = in.readString();
        fireWeatherZone = in.readString();
        county = in.readString();
        timeZone = in.readString();
        radarStation = in.readString();
        units = in.readParcelable(getClass().getClassLoader());
        int count = in.readInt();
        if(count > 0) {
            stations = new ArrayList<>(count);
            in.readList(stations, Station.class.getClassLoader());
        }

        sunrise = in.readString();
        sunset = in.readString();

        // If the parcel held no station, an empty one is used, which keeps station non-null.
        if (station == null) station = new Station();
    }

    public Forecast() {
        loaded = false;
        cached = false;
        station = new Station();
    }

    public static final Parcelable.Creator<Forecast> CREATOR = new Parcelable.Creator<Forecast>() {
        public Forecast createFromParcel(Parcel in) {
            return new Forecast(in);
        }

        public Forecast[] newArray(int size) {
            return new Forecast[size];
        }
    };

    public void setHazardTextUrl(String hazardTextUrl) {
        this.hazardTextUrl = hazardTextUrl;
    }

    public void setRadarStation(String radarStation) {
        this.radarStation = radarStation;
    }

    public List<Station> getStations() {
        return stations;
    }

    public void setState(String anObject) {
        this.state = anObject;
    }

    public String getSunrise() {
        return sunrise;
    }

    public void setStations(List<Station> stations) {
        this.stations = stations;
    }

    public String getSunset() {
        return sunset;
    }

    public void setUnits(Units units) {
        this.units = units;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    public void setZoneOffset(int zoneOffset) {
        this.zoneOffset = zoneOffset;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public boolean isCached() {
        return cached;
    }

    public Units getUnits() {
        // Falls back to the shared Units instance when none was set, so callers never get null.
        return (units == null)? Units.getInstance() : units;
    }

    public int getZoneOffset() {
        return zoneOffset;
    }

    public boolean hasObservations() {
        return station.getObservations() != null;
    }

    public boolean hasData() {
        return hasDays() || hasObservations();
    }

    public boolean hasDiscussion() {
        return discussion != null;
    }

    public boolean hasElevation() {
        return !Double.isNaN(elevation);
    }

    public String getCounty() {
        return county;
    }

    public boolean hasDays() {
        // Only the first slot is checked; populate fills every slot when it allocates the array.
        return days != null && days.length > 0 && days[0] != null;
    }

    public Observations getObservations() {
        return station.getObservations();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Station getStation() {
        return station;
    }

    public boolean hasHourly() {
        return hours != null && hours.hasDates();
    }

    public Day[] getDays() {
        return days;
    }

    public String getState() {
        return state;
    }

    public String getDiscussion() {
        return discussion;
    }

    public String getFireWeatherZone() {
        return fireWeatherZone;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public String getOffice() {
        return office;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getForecastZone() {
        return forecastZone;
    }

    public String getGridPoint() {
        // Joins the coordinates with a comma, so 3 and 7 give "3,7"; unset coordinates give "0,0".
        return gridX + "," + gridY;
    }

    public void setDays(Day[] days) {
        this.days = days;
    }

    public String getGridDataUrl() {
        return gridDataUrl;
    }

    public void setDiscussion(String discussion) {
        this.discussion = discussion;
    }

    public Hazard[] getHazards() {
        return hazards;
    }

    public void setElevation(double elevation) {
        this.elevation = elevation;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setFireWeatherZone(String fireWeatherZone) {
        this.fireWeatherZone = fireWeatherZone;
    }

    public void setOffice(String office) {
        this.office = office;
    }

    public void setForecastZone(String forecastZone) {
        this.forecastZone = forecastZone;
    }

    public Hours getHours() {
        return hours;
    }

    public void setGridDataUrl(String gridDataUrl) {
        this.gridDataUrl = gridDataUrl;
    }

    public void setGridX(int gridX) {
        this.gridX = gridX;
    }

    public void setGridY(int gridY) {
        this.gridY = gridY;
    }

    public String getLocation() {
       return location;
    }

    public String getHazardTextUrl() {
        return hazardTextUrl;
    }

    public void setHazards(Hazard[] hazards) {
        this.hazards = hazards;
    }

    public void setHours(Hours hours) {
        this.hours = hours;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    private boolean loaded;
    private boolean cached;
    /**
     * volatile makes a replaced reference visible to other threads; the elements inside the arrays
     * declared volatile below are not covered by it.
     */
    private volatile Hours hours;
    /**
     * NaN means no elevation is known. hasElevation tests for it.
     */
    private double elevation = Double.NaN;
    private volatile Station station;
    private String county;
    private String timeZone;
    private String location;
    private String state;
    private String gridDataUrl;
    private String forecastZone;

    private String sunrise;
    private String sunset;
    private String office;
    private String zoneName;
    private int zoneOffset;
    private String discussion;
    private String fireWeatherZone;
    private String hazardTextUrl;
    private String url;
    private String radarStation;
    private int gridX;
    private int gridY;
    private Units units;
    private List<Station> stations;
    private volatile Hazard[] hazards;
    private volatile Day[] days;
}
