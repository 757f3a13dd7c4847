/*
 * Holds hourly forecast series as parallel arrays indexed by hour, with formatted time and day
 * labels, and moves them through a Parcel. The start-time constructor fills only time, dayOfWeek
 * and dayCountMap, and the value series stay null there. getDayNumber maps an hour position to a
 * day through dayCountMap. getConverted returns a series in the units set in Day, recognizing the
 * series by reference.
 */
package com.solriria.weatherhere.forecast.hourly;

import android.os.Parcel;
import android.os.Parcelable;

import com.solriria.weatherhere.forecast.Day;
import com.solriria.weatherhere.util.TimeFormater;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Hours implements Parcelable {

    protected double[] temp;
    protected double[] windChill;
    protected double[] feelsLike;
    protected double[] dewpoint;
    protected double[] windSpeed;
    protected double[] windGusts;
    protected String[] windDir;
    protected double[] chanceRain;
    protected double[] cloudAmount;
    protected double[] humidity;
    protected double[] wavesSignificant;
    protected double[] wavesWind;
    protected double[] swell;
    protected double[] hourlyQPF;
    protected String[] weather;
    protected String[] time;
    protected String[] dayOfWeek;
    /**
     * Ascending indices of the first hour of each day after the first. The first day never gets an
     * entry.
     */
    protected int[]    dayCountMap;

    public Hours(final String[] startTimes) {
        final int N = startTimes.length;
        time = new String[N];
        dayOfWeek = new String[N];

        // Scratch array sized N, since at most N - 1 day changes can occur. It is trimmed to
        // dayCount at the end.
        final int[] dayCountMap = new int[N];

        final SimpleDateFormat parser = TimeFormater.getDWMLFormat();
        final SimpleDateFormat backupParser = TimeFormater.getDWMLBackupFormat();
        int dayCount = 0;
        String timeString = null;
        String lastDay = null;
        Date date;
        int comma;
        for (int i = 0; i < N; i++) {
            date = TimeFormater.parseDWMLTime(startTimes[i], parser, backupParser);
            timeString = TimeFormater.getTimeAndDayOfWeek(date);

            // An unparseable time leaves time[i] and dayOfWeek[i] null and leaves lastDay
            // unchanged, so it never counts as a day change.
            if (timeString == null) continue;

            // Splits at the first comma: the text before it becomes the lowercase time, and the
            // text after it becomes the day label.
            comma = timeString.indexOf(",");
            time[i] = timeString.substring(0, comma).toLowerCase(); // lower
                                                                    // case "am"

            // day and date
            dayOfWeek[i] = timeString.substring(comma + 1);
            // the day has changed
            if (lastDay != null && !dayOfWeek[i].equals(lastDay)) {
                // For day labels Mon, Mon, Tue, Tue, Wed this stores 2 and 4, so dayCountMap
                // becomes {2, 4}.
                dayCountMap[dayCount++] = i;
            }
            lastDay = dayOfWeek[i];
        }
        this.dayCountMap = new int[dayCount];
        System.arraycopy(dayCountMap, 0, this.dayCountMap, 0, this.dayCountMap.length);
    }

    /**
     * Writes the 18 arrays in a fixed order that Hours(Parcel) reads back one for one. Adding a
     * field means changing both.
     */
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeDoubleArray(temp);
        out.writeDoubleArray(windChill);
        out.writeDoubleArray(feelsLike);
        out.writeDoubleArray(dewpoint);
        out.writeDoubleArray(windSpeed);
        out.writeDoubleArray(windGusts);
        out.writeStringArray(windDir);
        out.writeDoubleArray(chanceRain);
        out.writeDoubleArray(cloudAmount);
        out.writeDoubleArray(humidity);
        out.writeDoubleArray(wavesSignificant);
        out.writeDoubleArray(wavesWind);
        out.writeDoubleArray(swell);
        out.writeDoubleArray(hourlyQPF);
        out.writeStringArray(weather);
        out.writeStringArray(time);
        out.writeStringArray(dayOfWeek);
        out.writeIntArray(dayCountMap);

    }

    public static final Parcelable.Creator<Hours> CREATOR = new Parcelable.Creator<Hours>() {
        public Hours createFromParcel(final Parcel in) {
            return new Hours(in);
        }

        public Hours[] newArray(final int size) {
            return new Hours[size];
        }
    };

    public Hours(final Parcel in) {
        temp = in.createDoubleArray();
        windChill = in.createDoubleArray();
        feelsLike = in.createDoubleArray();
        dewpoint = in.createDoubleArray();
        windSpeed = in.createDoubleArray();
        windGusts = in.createDoubleArray();
        windDir = in.createStringArray();
        chanceRain = in.createDoubleArray();
        cloudAmount = in.createDoubleArray();
        humidity = in.createDoubleArray();
        wavesSignificant = in.createDoubleArray();
        wavesWind = in.createDoubleArray();
        swell = in.createDoubleArray();
        hourlyQPF = in.createDoubleArray();
        weather = in.createStringArray();
        time = in.createStringArray();
        dayOfWeek = in.createStringArray();
        dayCountMap = in.createIntArray();
    }

    public int describeContents() {
        return 0;
    }

    /**
     * getSize and getDayNumber need time and dayCountMap, so they must not be called after this.
     */
    public void clear() {
        temp = null;
        windChill = null;
        feelsLike = null;
        dewpoint = null;
        windSpeed = null;
        windGusts = null;
        windDir = null;
        chanceRain = null;
        cloudAmount = null;
        humidity = null;
        wavesSignificant = null;
        wavesWind = null;
        swell = null;
        hourlyQPF = null;
        weather = null;
        time = null;
        dayOfWeek = null;
        dayCountMap = null;
    }

    /*
     * Uses wind chill below 70 degrees when the wind speed is known, otherwise the heat index.
     */
    public void loadFeelsLikeTemps() {
        // feelsLike is left as it was when temp is null, empty or all NaN. A NaN temperature, or
        // one with no usable wind or humidity at that index, gives NaN. The length checks cover
        // series shorter than temp.
        if (hasData(temp)) {
            final int N = temp.length;
            feelsLike = new double[N];
            for (int i = 0; i < N; i++) {
                if (Double.isNaN(temp[i])) {
                    feelsLike[i] = Double.NaN;
                    continue;
                } else if (temp[i] < 70.0
                        && windSpeed != null && windSpeed.length > i
                        && !Double.isNaN(windSpeed[i])) {
                    feelsLike[i] = Math.round(Day.calcWindChill(temp[i], windSpeed[i]));
                } else if (humidity != null && humidity.length > i && !Double.isNaN(humidity[i])) {
                    feelsLike[i] = Math.round(Day.calcHeatIndex(temp[i], humidity[i]));
                } else {
                    feelsLike[i] = Double.NaN;
                }
            }
        }
    }

    public int getSize() {
        // The length comes from time, which the start-time constructor sizes to the input even
        // when some entries are null.
        return time.length;
    }

    /**
     * Returns the count of day changes at or before position. With {2,4}: 1 gives 0 and 3 gives 1.
     * Any position at or past the last change gives dayCountMap.length, which is 2 here.
     */
    public int getDayNumber(final int position) {
        for (int i = 0; i < dayCountMap.length; i++) {
            if (position < dayCountMap[i]) return i;
        }
        return dayCountMap.length;
    }

    /**
     * Counts which of ten value series are non-null. feelsLike, the wave, swell and weather series
     * are not counted, and an all-NaN array still counts.
     */
    public int getDataCount() {
        int count = 0;
        count += temp != null ? 1 : 0;
        count += windChill != null ? 1 : 0;
        count += dewpoint != null ? 1 : 0;
        count += humidity != null ? 1 : 0;
        count += windSpeed != null ? 1 : 0;
        count += windGusts != null ? 1 : 0;
        count += windDir != null ? 1 : 0;
        count += chanceRain != null ? 1 : 0;
        count += cloudAmount != null ? 1 : 0;
        count += hourlyQPF != null ? 1 : 0;
        return count;
    }

    /**
     * Returns true if any data exists.
     */
    public boolean hasData() {
        // Needs time and day labels plus at least one counted series.
        return time != null && dayOfWeek != null && time.length > 0 && dayOfWeek.length > 0 && getDataCount() > 0;
    }

    public boolean hasData(final double[] array) {
        // True when at least one entry is not NaN. A null or empty array gives false.
        if (array == null || array.length <= 0) return false;
        for (final double val : array) {
            if (!Double.isNaN(val)) return true;
        }
        return false;
    }

    public double[] getConverted(final double[] data) {
        if (data == null) return null;
        else {
            final int N = data.length;
            final double[] converted = new double[N];
            // check temp
            final boolean isTemp = data == temp || data == feelsLike || data == dewpoint || data == windChill;
            // Temperatures are converted to Celsius, or to Kelvin for any other non-Fahrenheit
            // unit, and then rounded.
            if (isTemp && !Day.TEMP_UNITS.equals("Fahrenheit")) {
                final boolean isC = Day.TEMP_UNITS.equals("Celsius");
                for (int i = 0; i < N; i++) {
                    converted[i] = Math.round(isC ? Day.convertToCelsius(data[i]) : Day.convertToKelvin(data[i]));
                }
            } else { // check speed/precip
                final boolean isDistance = data == windSpeed || data == windGusts || data == hourlyQPF;
                // Precipitation goes to millimetres unrounded, while wind speed and gusts go to
                // kilometres and are rounded. With US units the same array is returned, not a
                // copy.
                if (isDistance && !Day.DISTANCE_UNITS.equals("US")) {
                    for (int i = 0; i < N; i++) {
                        if (data == hourlyQPF) converted[i] = Day.convertInToMM(data[i]);
                        else converted[i] = Math.round(Day.convertToKilometers(data[i]));
                    }
                } else return data; // both false
            }
            return converted;
        }
    }
}
