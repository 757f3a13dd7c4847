/*
 * Holds an hourly forecast as parallel arrays that share one position index, with a label and a
 * time string per position built from the dates given to a constructor. Callers set the raw series
 * through setters, then run clampAll, computeFeelsLike, computeSnowDepths and computeDaylight,
 * which read the stored series and write derived ones. A Hours can be linked to a parent: its
 * getters then return the parent's values first and this object's after them, filling any series
 * the parent lacks with NaN, null or false. The format and convert methods turn stored values into
 * the units chosen in Day's static settings. Parcel writing and reading must keep the same field
 * order.
 */
package com.solriria.weatherhere.hourly;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.solriria.weatherhere.forecast.Day;
import com.solriria.weatherhere.forecast.Forecast;
import com.solriria.weatherhere.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Hourly forecast data held as parallel arrays.
 * Values are stored in US units and converted on retrieval.
 */
public class Hours implements Parcelable
{
    // Snow depth factors, indexed by rounded temperature + 40
    private double[] factorTable;
    /**
     * Degrees Fahrenheit: formatTemperature and convertTemperatures always convert from
     * Fahrenheit.
     */
    private double[] temperatures;
    private double[] dewPoints;
    private double[] feelsLikeTemps;
    private double[] windChills;
    private double[] humidities;
    /**
     * Miles per hour, passed to Day.mphToMetric whenever the unit system is not "US".
     */
    private double[] windSpeeds;
    private double[] windGusts;
    private String[] windDirections;
    private double[] cloudCover;
    private double[] precipChances;
    private double[] rainfalls;
    private double[] uvIndexes;
    private double[] visibilities;
    /**
     * Inches, converted with Day.inchesToMillimeters outside the US unit system; computeSnowDepths
     * multiplies these by factorTable.
     */
    private double[] precipAmounts;
    private double[] snowDepths;
    private String[] precipTypes;
    private double[] liquidEquivalents;
    private String[] labels;
    /**
     * Milliseconds: the offset in hours read from dateText, minus the device time zone's offset at
     * the moment initTimeLabels ran.
     */
    private int utcOffset;
    private String[] times;
    /**
     * Positions, in ascending order, where an entry's time text differs from the previous labelled
     * entry; position 0 is never included.
     */
    private int[] changeIndexes;
    private String dateText;
    /**
     * One flag per label, filled by computeDaylight; null until that method runs.
     */
    private boolean[] daylightFlags;
    private Hours parent; // Earlier hours placed before this one's values
    private double[] parentPadding; // Placeholder to pad parent values to proper length


    public Hours getParent() {
        return parent;
    }

    /**
     * Passing null drops both the link and the padding. Otherwise the padding is sized from the
     * parent's full entry count, grandparents included, and every slot is reset to NaN so
     * appendDoubles can put it in place of a series the parent lacks.
     */
    public void setParent(Hours parent) {
        this.parent = parent;

        if (parent == null) {
            parentPadding = null;
        } else {
            // The array is allocated only when none exists yet; a later call with another parent
            // keeps the old length and only refills it with NaN.
            if (parentPadding == null) {
                parentPadding = new double[parent.getEntryCount()];
            }
            for (int i = 0; i < parentPadding.length; i++) {
                parentPadding[i] = Double.NaN;
            }
        }
    }

    public boolean hasParent() {
        return parent != null;
    }

    /**
     * Each string in currentDate is one hour's timestamp. The first string is kept as dateText,
     * which also supplies the UTC offset and the starting hour for computeDaylight, so an empty
     * array throws here.
     */
    public Hours(String[] currentDate, boolean isNext1Hour) {
        // Factor table for snow depth calculation
        factorTable = new double[] {
                128.212, 125.475, 122.660, 119.776, 116.834,
                113.841, 110.808, 107.743, 104.655, 101.553,
                98.4469, 95.3453, 92.2573, 89.1920, 86.1586,
                83.1661, 80.2237, 77.3404, 74.5254, 71.7877,
                69.1364, 66.5807, 64.1296, 61.7922, 59.5777,
                57.4951, 55.5535, 53.7621, 52.1299, 50.6660,
                49.3789, 48.2633, 47.2998, 46.4687, 45.7501,
                45.1241, 44.5708, 44.0705, 43.6032, 43.1491,
                42.6883, 42.2010, 41.6674, 41.0675, 40.3815,
                39.5897, 38.6765, 37.6302, 36.4393, 35.0923,
                33.5778, 31.8842, 30.0000, 27.9353, 25.7857,
                23.6685, 21.7009, 20.0000, 18.6520, 17.6186,
                16.8303, 16.2178, 15.7116, 15.2424, 14.7424,
                14.1813, 13.5665, 12.9069, 12.2115, 11.4893,
                10.7491, 10.0000, 9.25088, 8.51071, 7.78845,
                7.09306, 6.43348, 5.81867, 5.25759, 4.75920,
                4.33243
        };
        dateText = currentDate[0];
        SimpleDateFormat longDateTimeFormat = DateUtil.longDateTimeFormat();
        SimpleDateFormat shortDateTimeFormat = DateUtil.shortDateTimeFormat();

        Date[] dates = new Date[currentDate.length];
        for (int i = 0; i < currentDate.length; i++)
        {
            // Both formats are handed to the parser so a timestamp written in either the long or
            // the short form can be read.
            dates[i] = DateUtil.parseDate(currentDate[i], longDateTimeFormat, shortDateTimeFormat);
        }

        // isNext1Hour switches labelling to local formatting instead of formatting shifted by
        // utcOffset.
        initTimeLabels(dates, isNext1Hour);
    }


    /**
     * Takes epoch milliseconds. dateText stays null here, so initTimeLabels builds it from the
     * first date, and an empty array throws there.
     */
    public Hours(long[] hours){
        factorTable = new double[] {
                128.212, 125.475, 122.660, 119.776, 116.834,
                113.841, 110.808, 107.743, 104.655, 101.553,
                98.4469, 95.3453, 92.2573, 89.1920, 86.1586,
                83.1661, 80.2237, 77.3404, 74.5254, 71.7877,
                69.1364, 66.5807, 64.1296, 61.7922, 59.5777,
                57.4951, 55.5535, 53.7621, 52.1299, 50.6660,
                49.3789, 48.2633, 47.2998, 46.4687, 45.7501,
                45.1241, 44.5708, 44.0705, 43.6032, 43.1491,
                42.6883, 42.2010, 41.6674, 41.0675, 40.3815,
                39.5897, 38.6765, 37.6302, 36.4393, 35.0923,
                33.5778, 31.8842, 30.0000, 27.9353, 25.7857,
                23.6685, 21.7009, 20.0000, 18.6520, 17.6186,
                16.8303, 16.2178, 15.7116, 15.2424, 14.7424,
                14.1813, 13.5665, 12.9069, 12.2115, 11.4893,
                10.7491, 10.0000, 9.25088, 8.51071, 7.78845,
                7.09306, 6.43348, 5.81867, 5.25759, 4.75920,
                4.33243
        };

        Date[] dates = new Date[hours.length];
        for (int i = 0; i < hours.length; i++)
        {
            dates[i] = new Date(hours[i]);
        }

        initTimeLabels(dates, false);
    }
    /**
     * Splits each formatted label into a lowercase label part and a time part, and records where
     * the time part changes. Must run before getEntryCount or computeDaylight, since both read
     * labels.
     */
    private void initTimeLabels(Date[] dates, boolean isNext1Hour){
        labels = new String[dates.length];
        times = new String[dates.length];

        SimpleDateFormat digitFormat = DateUtil.longDateTimeFormat();
        if(dateText == null){
            dateText = digitFormat.format(dates[0]);
        }
        int offset = DateUtil.utcOffsetHours(dateText);
        // Hours to milliseconds, e.g. -5 becomes -18,000,000.
        utcOffset = offset * 1000 * 60 * 60;
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        // Makes the offset relative to the device zone. With data at -5 h and the device at -8 h:
        // -18,000,000 - (-28,800,000) = 10,800,000, which is three hours.
        utcOffset -= tz.getOffset(cal.getTime().getTime());
        int[] changeIndexes1 = new int[dates.length];
        int changeCount = 0;
        String lastTime = null;
        for (int i = 0; i < dates.length; i++)
        {
            String fullLabel;
            if(isNext1Hour){
                fullLabel = DateUtil.formatLocalLabel(dates[i]);
            }else{
                fullLabel = DateUtil.formatLabel(dates[i], utcOffset);
            }
            if (fullLabel != null){
                // The text before the first comma becomes the label and the text after it the
                // time. A null label leaves both slots null and does not move lastTime, so the
                // next comparison is made against the last non-null entry.
                int comma = fullLabel.indexOf(",");
                labels[i] = fullLabel.substring(0, comma).toLowerCase();
                times[i] = fullLabel.substring(comma + 1);
                // Index 0 is never recorded. Only positions where the time text differs from the
                // previous labelled entry count as changes.
                if(lastTime != null && !times[i].equals(lastTime)){
                    changeIndexes1[changeCount] = i;
                    changeCount++;
                }
                lastTime = times[i];
            }
        }
        // Trims the scratch array, which was sized for the worst case of one change per entry,
        // down to the changes actually found.
        changeIndexes = new int[changeCount];
        System.arraycopy(changeIndexes1, 0, changeIndexes, 0, changeIndexes.length);
    }

    /**
     * Fills one daylight flag per label from a single pair of sunrise and sunset hours for the day
     * of dateText. Any Exception or StackOverflowError is printed and swallowed, so after a
     * failure the flags may be partly filled, or all false because the array is allocated first.
     */
    public void computeDaylight(Location location, Forecast forecast, boolean weirdNext48Offset) {
        try {
            daylightFlags = new boolean[labels.length];

            // A zero offset on the forecast counts as unset, so it is read from dateText before
            // being used below.
            if (forecast.getUtcOffset() == 0) {
                forecast.parseUtcOffset(dateText);
            }

            Date currentDate = DateUtil.parseDateText(dateText);
            // With weirdNext48Offset true, the data is treated as having no shift away from the
            // device zone.
            int dataOffsetMs = weirdNext48Offset ? 0 : utcOffset;

            TimeZone astroTz = TimeZone.getDefault();
            // The raw offset is set to minus the data shift, then overwritten below when the
            // forecast carries its own offset.
            astroTz.setRawOffset(-dataOffsetMs);
            // The flag is cleared on every call and set again only when the forecast has a nonzero
            // offset and its state text contains "AZ", "HI" or "GU".
            com.b.a.a_2.a = false;

            if (forecast.getUtcOffset() != 0) {
                int realOffsetMs = forecast.getUtcOffset();
                // E.g. a forecast offset of -25,200,000 with a data shift of 10,800,000 gives a
                // raw offset of -36,000,000.
                astroTz.setRawOffset(realOffsetMs - dataOffsetMs);

                String state = forecast.getState();
                if (state != null && (state.contains("AZ") || state.contains("HI") || state.contains("GU"))) {
                    com.b.a.a_2.a = true;
                }
            }

            Calendar hour = Calendar.getInstance();
            hour.setTime(currentDate);
            // Hour of the first entry; entry i is taken to fall i hours after it.
            int currentHour = hour.get(Calendar.HOUR_OF_DAY);

            com.b.a.b astroLocation = new com.b.a.b(location.getLatitude(), location.getLongitude());
            com.b.a.c calculator = new com.b.a.c(astroLocation, astroTz);

            // Both results are computed for the calendar day held in hour, and only their
            // hour-of-day fields are used below.
            Calendar sunrise = calculator.a(hour);
            Calendar sunset  = calculator.b(hour);

            int sunriseHour = sunrise.get(Calendar.HOUR_OF_DAY);
            int sunsetHour  = sunset.get(Calendar.HOUR_OF_DAY);

            // Build daylight flags based on hour of day only
            for (int i = 0; i < daylightFlags.length; i++) {
                // Wraps past midnight: currentHour 22 and i = 3 give hour 1.
                int hourOfDay = (currentHour + i) % 24;

                // Simple hour-of-day comparison
                if (sunrise.before(sunset)) {
                    // Normal case: sunrise before sunset
                    daylightFlags[i] = (hourOfDay > sunriseHour && hourOfDay < sunsetHour);
                } else {
                    // Sunset before sunrise: daylight if we're after sunrise
                    daylightFlags[i] = (hourOfDay > sunriseHour);
                }
            }
        } catch (Exception | StackOverflowError e) {
            e.printStackTrace();
        }
    }


    /**
     * The order here must match Hours(Parcel) field for field, including humidities coming after
     * precipChances. The parent is written through writeParcelable, so the whole chain is written.
     * factorTable is not written because every constructor rebuilds it.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeDoubleArray(temperatures);
        out.writeDoubleArray(dewPoints);
        out.writeDoubleArray(feelsLikeTemps);
        out.writeDoubleArray(windChills);
        out.writeDoubleArray(windSpeeds);
        out.writeDoubleArray(windGusts);
        out.writeStringArray(windDirections);
        out.writeDoubleArray(cloudCover);
        out.writeDoubleArray(precipChances);
        out.writeDoubleArray(humidities);
        out.writeDoubleArray(rainfalls);
        out.writeDoubleArray(uvIndexes);
        out.writeDoubleArray(visibilities);
        out.writeDoubleArray(precipAmounts);
        out.writeDoubleArray(snowDepths);
        out.writeStringArray(precipTypes);
        out.writeDoubleArray(liquidEquivalents);
        out.writeStringArray(labels);
        out.writeInt(utcOffset);
        out.writeStringArray(times);
        out.writeIntArray(changeIndexes);
        out.writeString(dateText);
        out.writeBooleanArray(daylightFlags);
        out.writeParcelable(parent, flags);
        out.writeDoubleArray(parentPadding);
    }

    /**
     * Reads fields back in exactly the order writeToParcel wrote them; reordering either side
     * shifts every later field.
     */
    public Hours(Parcel in)
    {
        factorTable = new double[] {
                128.212, 125.475, 122.660, 119.776, 116.834,
                113.841, 110.808, 107.743, 104.655, 101.553,
                98.4469, 95.3453, 92.2573, 89.1920, 86.1586,
                83.1661, 80.2237, 77.3404, 74.5254, 71.7877,
                69.1364, 66.5807, 64.1296, 61.7922, 59.5777,
                57.4951, 55.5535, 53.7621, 52.1299, 50.6660,
                49.3789, 48.2633, 47.2998, 46.4687, 45.7501,
                45.1241, 44.5708, 44.0705, 43.6032, 43.1491,
                42.6883, 42.2010, 41.6674, 41.0675, 40.3815,
                39.5897, 38.6765, 37.6302, 36.4393, 35.0923,
                33.5778, 31.8842, 30.0000, 27.9353, 25.7857,
                23.6685, 21.7009, 20.0000, 18.6520, 17.6186,
                16.8303, 16.2178, 15.7116, 15.2424, 14.7424,
                14.1813, 13.5665, 12.9069, 12.2115, 11.4893,
                10.7491, 10.0000, 9.25088, 8.51071, 7.78845,
                7.09306, 6.43348, 5.81867, 5.25759, 4.75920,
                4.33243
        };
        temperatures = in.createDoubleArray();
        dewPoints = in.createDoubleArray();
        feelsLikeTemps = in.createDoubleArray();
        windChills = in.createDoubleArray();
        windSpeeds = in.createDoubleArray();
        windGusts = in.createDoubleArray();
        windDirections = in.createStringArray();
        cloudCover = in.createDoubleArray();
        precipChances = in.createDoubleArray();
        humidities = in.createDoubleArray();
        rainfalls = in.createDoubleArray();
        uvIndexes = in.createDoubleArray();
        visibilities = in.createDoubleArray();
        precipAmounts = in.createDoubleArray();
        snowDepths = in.createDoubleArray();
        precipTypes = in.createStringArray();
        liquidEquivalents = in.createDoubleArray();
        labels = in.createStringArray();
        utcOffset = in.readInt();
        times = in.createStringArray();
        changeIndexes = in.createIntArray();
        dateText = in.readString();
        daylightFlags = in.createBooleanArray();
        // Reads the parent nested inside this parcel, recursing through this constructor.
        parent = in.readParcelable(Hours.class.getClassLoader());
        parentPadding = in.createDoubleArray();
    }

    /**
     * Each listed series has a bound pair; feels-like, rainfall, UV, visibility, snow and liquid
     * series are not checked. Running this before computeFeelsLike and computeSnowDepths keeps
     * out-of-range inputs out of their results.
     */
    public void clampAll() {
        clampToRange(temperatures,       -200.0,  200);
        clampToRange(dewPoints,          -200.0,  200);
        clampToRange(windChills,         -200.0,  200);
        clampToRange(windSpeeds,            0.0,  500);
        clampToRange(windGusts,             0.0,  500);
        clampToRange(cloudCover,            0.0,  100.0);
        clampToRange(precipChances,         0.0,  100.0);
        clampToRange(humidities,            0.0,  100.0);
        clampToRange(precipAmounts,         0.0,  20);
    }

    /**
     * Values outside the range become NaN rather than being moved to the bound. E.g. a humidity of
     * 105 becomes NaN; a NaN stays NaN because both comparisons are false.
     */
    private void clampToRange(double[] arr, double min, double max) {
        if (arr == null) return;
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] < min || arr[i] > max) {
                arr[i] = Double.NaN;
            }
        }
    }

    /**
     * Skipped entirely when no temperature is a number, leaving any earlier feels-like series in
     * place. Below 70 °F with a known wind speed it uses wind chill; otherwise it uses heat index
     * when humidity is known. A 60 °F hour with no wind speed but 50% humidity therefore gets a
     * heat index.
     */
    public void computeFeelsLike() {
        if (hasValidValues(temperatures)) {
            int len = temperatures.length;
            feelsLikeTemps = new double[len]; // always full length
            for (int i = 0; i < len; i++) {
                if (Double.isNaN(temperatures[i])) {
                    feelsLikeTemps[i] = Double.NaN;
                } else if (temperatures[i] < 70 && windSpeeds != null && windSpeeds.length > i && !Double.isNaN(windSpeeds[i])) {
                    // Rounded to whole degrees, e.g. 28.6 becomes 29.0.
                    feelsLikeTemps[i] = Math.round(Day.windChill(temperatures[i], windSpeeds[i]));
                } else if (humidities != null && humidities.length > i && !Double.isNaN(humidities[i])) {
                    feelsLikeTemps[i] = Math.round(Day.heatIndex(temperatures[i], humidities[i]));
                } else {
                    feelsLikeTemps[i] = Double.NaN;
                }
            }
        }
    }

    /**
     * Works over the shorter of the precipitation and temperature series. Hours that fail the test
     * stay 0.0, not NaN; that includes NaN precipitation or temperature, since every comparison
     * with NaN is false.
     */
    public void computeSnowDepths() {
        if (hasValidValues(precipAmounts) && hasValidValues(temperatures)) {
            int len = Math.min(precipAmounts.length, temperatures.length);
            snowDepths = new double[len];

            for (int i = 0; i < len; i++) {
                if (precipAmounts[i] > 0.0 && temperatures[i] <= 34 && temperatures[i] >= -40) {
                    // Rounded temperature plus 40: 32 gives index 72, -40 gives 0 and 34 gives 74,
                    // so only indexes 0 to 74 are reached.
                    int index = (int)(Math.round(temperatures[i]) + 40);
                    snowDepths[i] = precipAmounts[i] * factorTable[index];
                }
            }
        }
    }

    /**
     * Adds up label counts down the whole parent chain; labels must be set, or this throws.
     */
    public int getEntryCount() {
        int thisCount = labels.length;
        int parentCount = (parent == null) ? 0 : parent.getEntryCount();
        return thisCount + parentCount;
    }

    public int getParentEntryCount() {
        return (parent == null) ? 0 : parent.getEntryCount();
    }

    /**
     * Counts only the direct parent's own change indexes, not any from its parents.
     */
    public int getParentChangeCount() {
        return (parent == null) ? 0 : parent.changeIndexes.length;
    }

    public int indexForHour(int currentHour){
        int[] changeIndexes = getChangeIndexes();
        int index = 0;
        boolean valid = false;
        for(int i = 0; i < changeIndexes.length; i++){
            // This returns the position of the first change index above currentHour. If there is
            // none, it returns length. For example, with {5, 29}: hour 3 gives 0, hour 10 gives 1,
            // and hour 40 gives 2.
            if(currentHour < changeIndexes[i]){
                index = i;
                valid = true;
                break;
            }
        }
        // Reached when currentHour is at or past every change index, or when there are none, which
        // gives 0.
        if(!valid){
            index = changeIndexes.length;
        }
        return index;
    }

    /**
     * Counts the listed series that are non-null, even if every value in them is NaN. Feels-like,
     * rainfall, UV, visibility and precipitation type are not counted. Reads only this object's
     * fields, not the parent's.
     */
    public int countDataSeries() {
        int count = 0;
        count += temperatures != null ? 1 : 0;
        count += dewPoints != null ? 1 : 0;
        count += windChills != null ? 1 : 0;
        count += humidities != null ? 1 : 0;
        count += windSpeeds != null ? 1 : 0;
        count += windGusts != null ? 1 : 0;
        count += windDirections != null ? 1 : 0;
        count += cloudCover != null ? 1 : 0;
        count += precipChances != null ? 1 : 0;
        count += precipAmounts != null ? 1 : 0;
        count += snowDepths != null ? 1 : 0;
        count += liquidEquivalents != null ? 1 : 0;
        Log.d("Hours", "getDataCount: "+count);
        return count;
    }

    /**
     * Requires at least one label, one time and one non-null counted series.
     */
    public boolean hasData() {
        return labels != null
                && times != null
                && labels.length > 0
                && times.length > 0
                && countDataSeries() > 0;
    }

    /**
     * True as soon as one value is a number; null, empty, or all-NaN gives false.
     */
    public boolean hasValidValues(double[] values) {
        if (values == null || values.length <= 0)  {
            return false;
        }
        for (double value : values) {
            if (!Double.isNaN(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a missing array, an index past the end, or NaN. Any unit setting other than
     * "Fahrenheit" or "Celsius" is shown in Kelvin.
     */
    public String formatTemperature(double[] temps, int index) {
        if (temps == null || temps.length <= index || Double.isNaN(temps[index])) {
            return null;
        }

        double value;
        if (Day.temperatureUnit.equals("Fahrenheit")) {
            value = temps[index];
        } else if(Day.temperatureUnit.equals("Celsius")){
            value = Day.fahrenheitToCelsius(temps[index]);
        }else{
            value = Day.fahrenheitToKelvin(temps[index]);
        }

        // Rounded half up before the symbol is added, e.g. 71.5 shows as 72.
        long rounded = Math.round(value);
        return rounded + Day.temperatureSymbol();
    }

    public String formatWindSpeed(double[] speeds, int index) {
        if (speeds == null || speeds.length <= index || Double.isNaN(speeds[index])) {
            return null;
        }

        double value = speeds[index];
        // Every unit system other than exactly "US" gets the metric conversion.
        if (!Day.unitSystem.equals("US")) {
            value = Day.mphToMetric(value);
        }

        long rounded = Math.round(value);
        return rounded + " " + Day.speedUnitLabel();
    }

    public String formatPrecipitation(double[] precip, int index) {
        if (precip == null || precip.length <= index || Double.isNaN(precip[index])) {
            return null;
        }

        String formatted;
        if(Day.unitSystem.equals("US")){
            // Kept to three decimals rather than rounded to a whole number like the other formats.
            formatted = Day.roundToDecimals(precip[index], 3) + " in";
        }
        else{
            double metricprecip = Day.inchesToMillimeters(precip[index]);
            formatted = Day.roundToDecimals(metricprecip, 3) + " mm";
        }
        return formatted;
    }

    public String formatPercent(double[] values, int index) {
        if (values == null || values.length <= index || Double.isNaN(values[index])) {
            return null;
        }

        double percent = values[index];
        // E.g. 45.6 gives "46%".
        long rounded = Math.round(percent);
        return rounded + "%";
    }

    public String formatPressure(double[] pressures, int index) {
        if (pressures == null || pressures.length <= index || Double.isNaN(pressures[index])) {
            return null;
        }

        double value = pressures[index];
        String formatted;
        // The "in" value is printed exactly as stored, without rounding; other units are
        // converted, rounded and suffixed with the unit string itself.
        if(Day.pressureUnit.equals("in")){
            formatted = value + " in";
        }
        else{
            if(Day.pressureUnit.equals("mb")){
                value =  Day.inHgToMillibars(value);
            }else{
                value =  Day.inHgToSelectedUnit(value);
            }
            long rounded = Math.round(value);
            formatted = rounded + " " + Day.pressureUnit;
        }
        return formatted;
    }

    /**
     * In Fahrenheit mode the same array is returned, not a copy, so writing to the result changes
     * the input. Otherwise the result is a new array of rounded values with NaN entries kept.
     */
    public double[] convertTemperatures(double[] temps){
        double[] convertedTemps = null;
        if (temps != null) {
            convertedTemps = temps;
            if (!Day.temperatureUnit.equals("Fahrenheit")) {
                convertedTemps = new double[temps.length];
                boolean isCelsius = Day.temperatureUnit.equals("Celsius");

                for (int i = 0; i < convertedTemps.length; i++) {
                    if (!Double.isNaN(temps[i])) {
                        double temp = isCelsius ? Day.fahrenheitToCelsius(temps[i]) : Day.fahrenheitToKelvin(temps[i]);
                        convertedTemps[i] = Math.round(temp);
                    } else {
                        convertedTemps[i] = temps[i];
                    }
                }
            }
        }
        return convertedTemps;
    }

    public double[] convertWindSpeeds(double[] speeds){
        double[] convertedSpeeds = null;
        if (speeds != null) {
            convertedSpeeds = speeds;
            // Same pattern as convertTemperatures: the input itself in US mode, otherwise a new
            // rounded array where NaN stays NaN.
            if (!Day.unitSystem.equals("US")) {
                convertedSpeeds = new double[speeds.length];

                for (int i = 0; i < convertedSpeeds.length; i++) {
                    if (!Double.isNaN(speeds[i])) {
                        double speed = Day.mphToMetric(speeds[i]);
                        convertedSpeeds[i] = Math.round(speed);
                    } else {
                        convertedSpeeds[i] = Double.NaN;
                    }
                }
            }
        }
        return convertedSpeeds;
    }

    public double[] convertPrecipitations(double[] precipAmounts){
        double[] convertedPrecipAmounts = null;
        if (precipAmounts != null) {
            convertedPrecipAmounts = precipAmounts;
            if (!Day.unitSystem.equals("US")) {
                // Values are converted but not rounded, and NaN entries are passed to the
                // converter instead of being copied as they are.
                convertedPrecipAmounts = new double[precipAmounts.length];

                for (int i = 0; i < convertedPrecipAmounts.length; i++) {
                    convertedPrecipAmounts[i] = Day.inchesToMillimeters(precipAmounts[i]);
                }
            }
        }
        return convertedPrecipAmounts;
    }

    public double[] convertPressures(double[] pressures){
        double[] convertedPressures = null;
        if (pressures != null) {
            convertedPressures = pressures;
            // Any unit other than "in" gets a new array: millibars for "mb", otherwise Day's
            // selected unit, rounded to whole numbers.
            if (!Day.pressureUnit.equals("in")) {
                convertedPressures = new double[pressures.length];

                for (int i = 0; i < convertedPressures.length; i++) {
                    double metric = Day.pressureUnit.equals("mb") ? Day.inHgToMillibars(pressures[i]) : Day.inHgToSelectedUnit(pressures[i]);
                    convertedPressures[i] = Math.round(metric);
                }
            }
        }
        return convertedPressures;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
    /**
     * The Android Parcel framework calls this to rebuild a Hours; createFromParcel goes to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<Hours> CREATOR = new Parcelable.Creator()
    {
        @Override
        public Object createFromParcel(Parcel in)
        {
            return fromParcel(in);
        }

        @Override
        public Object[] newArray(int size)
        {
            return newHoursArray(size);
        }

        public Hours fromParcel(Parcel in)
        {
            return new Hours(in);
        }

        public Hours[] newHoursArray(int size)
        {
            return new Hours[size];
        }
    };

    /**
     * With a parent, this returns a new array of parent values followed by this object's, so
     * writes to it do not reach either stored series. Without a parent, it returns the stored
     * array itself.
     */
    public double[] getTemperatures() {
        if (parent != null) {
            return appendDoubles(temperatures, parent.temperatures);
        }
        return temperatures;
    }

    public void setTemperatures(double[] temperatures) {
        this.temperatures = temperatures;
    }

    public double[] getDewPoints() {
        if (parent != null) {
            return appendDoubles(dewPoints, parent.dewPoints);
        }
        return dewPoints;
    }

    public void setDewPoints(double[] dewPoints) {
        this.dewPoints = dewPoints;
    }

    public double[] getFeelsLikeTemps() {
        if (parent != null) {
            return appendDoubles(feelsLikeTemps, parent.feelsLikeTemps);
        }
        return feelsLikeTemps;
    }

    /**
     * Like every series getter, this puts the parent's values first, so position i here matches
     * position i of getLabels.
     */
    public double[] getWindChills() {
        if (parent != null) {
            return appendDoubles(windChills, parent.windChills);
        }
        return windChills;
    }

    public void setWindChills(double[] windChills) {
        this.windChills = windChills;
    }

    public double[] getHumidities() {
        if (parent != null) {
            return appendDoubles(humidities, parent.humidities);
        }
        return humidities;
    }

    public void setHumidities(double[] humidities) {
        this.humidities = humidities;
    }

    public void setWindSpeeds(double[] windSpeeds) {
        this.windSpeeds = windSpeeds;
    }

    public double[] getWindSpeeds() {
        if (parent != null) {
            return appendDoubles(windSpeeds, parent.windSpeeds);
        }
        return windSpeeds;
    }

    public void setWindGusts(double[] windGusts) {
        this.windGusts = windGusts;
    }

    public double[] getWindGusts() {
        if (parent != null) {
            return appendDoubles(windGusts, parent.windGusts);
        }
        return windGusts;
    }

    public String[] getWindDirections() {
        if (parent != null) {
            return appendStrings(windDirections, parent.windDirections);
        }
        return windDirections;
    }

    public void setWindDirections(String[] windDirections) {
        this.windDirections = windDirections;
    }

    public double[] getCloudCover() {
        if (parent != null) {
            return appendDoubles(cloudCover, parent.cloudCover);
        }
        return cloudCover;
    }

    public void setCloudCover(double[] cloudCover) {
        this.cloudCover = cloudCover;
    }

    public double[] getPrecipChances() {
        if (parent != null) {
            return appendDoubles(precipChances, parent.precipChances);
        }
        return precipChances;
    }

    public void setPrecipChances(double[] precipChances) {
        this.precipChances = precipChances;
    }

    public void setRainfalls(double[] rainfalls) {
        this.rainfalls = rainfalls;
    }

    public void setUvIndexes(double[] uvIndexes) {
        this.uvIndexes = uvIndexes;
    }

    public void setVisibilities(double[] visibilities) {
        this.visibilities = visibilities;
    }

    public double[] getPrecipAmounts() {
        if (parent != null) {
            return appendDoubles(precipAmounts, parent.precipAmounts);
        }
        return precipAmounts;
    }

    public void setPrecipAmounts(double[] precipAmounts) {
        this.precipAmounts = precipAmounts;
    }

    public double[] getSnowDepthsValues() {
        if (parent != null) {
            return appendDoubles(snowDepths, parent.snowDepths);
        }
        return snowDepths;
    }

    public void setPrecipTypes(String[] precipTypes) {
        this.precipTypes = precipTypes;
    }

    public double[] getLiquidEquivalents() {
        if (parent != null) {
            return appendDoubles(liquidEquivalents, parent.liquidEquivalents);
        }
        return liquidEquivalents;
    }

    public void setLiquidEquivalents(double[] liquidEquivalents) {
        this.liquidEquivalents = liquidEquivalents;
    }

    public String[] getLabels() {
        if (parent != null) {
            return appendStrings(labels, parent.labels);
        }
        return labels;
    }

    public String[] getTimes() {
        if (parent != null) {
            return appendStrings(times, parent.times);
        }
        return times;
    }

    /**
     * Merges the parent's change positions with this object's so they index the combined arrays
     * the other getters return.
     */
    public int[] getChangeIndexes() {
        if (parent != null) {
            // Only combine if parent.changeIndexes exists
            if (this.changeIndexes == null) {
                // Returned unshifted, and only the parent's own field, so the grandparent's
                // positions are not included.
                return parent.changeIndexes; // just parent’s
            } else if (parent.changeIndexes == null || parent.changeIndexes.length == 0) {
                // Returned without the parent offset added.
                return this.changeIndexes; // just our own
            } else {
                int[] combined = new int[parent.changeIndexes.length + this.changeIndexes.length];
                System.arraycopy(parent.changeIndexes, 0, combined, 0, parent.changeIndexes.length);
                // The parent's indexes come first. Our own indexes are shifted by the parent's
                // entry count. For example, parent {10, 34} with 48 entries and own {5} combine to
                // {10, 34, 53}.
                int parentOffset = getParentEntryCount();
                for (int i = 0; i < this.changeIndexes.length; i++) {
                    combined[parent.changeIndexes.length + i] = this.changeIndexes[i] + parentOffset;
                }
                return combined;
            }
        }
        return this.changeIndexes;
    }

    /**
     * Places parent values before this object's. When the parent lacks the series, parentPadding
     * stands in, e.g. a 48-entry parent with no temperatures and 24 of our own gives 48 NaN then
     * 24 values. When this object lacks the series, the parent's array, which may be null, is
     * returned as it is.
     */
    private double[] appendDoubles(double[] values, double[] parentValues) {
        if (values != null) {
            double[] result;

            if (parentValues == null) {
                // our values are valid but parent is all placeholders
                parentValues = parentPadding;
            }

            result = new double[parentValues.length + values.length];
            System.arraycopy(parentValues, 0, result, 0, parentValues.length);
            System.arraycopy(values, 0, result, parentValues.length, values.length);

            return result;
        }

        return parentValues;
    }

    /**
     * A parent missing its flags is padded with false, one per padding slot.
     */
    private boolean[] appendBooleans(boolean[] values, boolean[] parentValues) {
        if (values != null) {
            if (parentValues == null) {
                parentValues = new boolean[parentPadding.length];
            }
            boolean[] result = new boolean[parentValues.length + values.length];
            System.arraycopy(parentValues, 0, result, 0, parentValues.length);
            System.arraycopy(values, 0, result, parentValues.length, values.length);
            return result;
        }
        return parentValues;
    }

    /**
     * A parent missing the series is padded with null strings, one per padding slot.
     */
    private String[] appendStrings(String[] values, String[] parentValues) {
        if (values != null) {
            if (parentValues == null) {
                parentValues = new String[parentPadding.length];
            }
            String[] result = new String[parentValues.length + values.length];
            System.arraycopy(parentValues, 0, result, 0, parentValues.length);
            System.arraycopy(values, 0, result, parentValues.length, values.length);
            return result;
        }
        return parentValues;
    }

    /**
     * Same layout as the other getters: parent flags first, then this object's.
     */
    public boolean[] getDaylightFlags() {
        if (parent != null) {
            return appendBooleans(daylightFlags, parent.daylightFlags);
        }
        return daylightFlags;
    }

}
