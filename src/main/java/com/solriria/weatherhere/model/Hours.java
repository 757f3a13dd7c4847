/*
 * Holds parallel hourly weather series (temperature, wind, precipitation, cloud, pressure and
 * others) with per-hour day names, date labels and the indexes where the date changes. A
 * constructor turns timestamps into those labels. The caller then fills series through setters,
 * sanitizes them, runs the compute methods and reads results through getters. When setParent links
 * an earlier Hours, the series and label getters return the parent's hours followed by this
 * object's hours, padding a null parent series so indexes still line up. Format and convert
 * methods turn single values or whole series into the units from the Units singleton, and the
 * object, parent chain included, can travel through a Parcel.
 */
package com.solriria.weatherhere.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import app.util.DateParser;
import app.util.GeoMath;
import app.util.UnitConversions;

public class Hours implements Parcelable {


    // snow ratio per degree, indexed from -40
    private double[] snowRatios = {
        128.212,	125.475,	122.66,	119.776,	116.834,	113.841,	110.808,	107.743,	104.655,	101.553,	98.4469,	95.3453,	92.2573,	89.192,	86.1586,	83.1661,	80.2237,	77.3404,	74.5254,	71.7877,	69.1364,	66.5807,	64.1296,	61.7922,	59.5777,	57.4951,	55.5535,	53.7621,	52.1299,	50.666,	49.3789,	48.2633,	47.2998,	46.4687,	45.7501,	45.1241,	44.5708,	44.0705,	43.6032,	43.1491,	42.6883,	42.201,	41.6674,	41.0675,	40.3815,	39.5897,	38.6765,	37.6302,	36.4393,	35.0923,	33.5778,	31.8842,	30,	27.9353,	25.7857,	23.6685,	21.7009,	20,	18.652,	17.6186,	16.8303,	16.2178,	15.7116,	15.2424,	14.7424,	14.1813,	13.5665,	12.9069,	12.2115,	11.4893,	10.7491,	10,	9.25088,	8.51071,	7.78845,	7.09306,	6.43348,	5.81867,	5.25759,	4.7592,	4.33243
};
    private double[] temperatures;
    private double[] swellHeights;
    private double[] dewPoints;
    private double[] windSpeeds;
    private double[] windGusts;
    private double[] windDirections;
    private double[] precipProbabilities;
    private double[] cloudCovers;
    private double[] humidities;
    private double[] waveHeights;
    private double[] windWaveHeights;
    private double[] precipAmounts;
    private double[] feelsLikeTemps;
    private double[] barometricPressures;
    private double[] snowAccumulations;
    private String[] summaries;
    private String[] dayNames;
    private String[] dateLabels;
    private String[] shortDayNames;
    private int[] dayChangeIndexes;
    private boolean[] daytimeFlags;
    private String startTime;
    /**
     * Earlier hours placed before this object's hours by the merging getters; it may have its own
     * parent, so hour counts recurse up the chain.
     */
    private Hours parent;
    private int utcOffset;
    /**
     * Filled with NaN by setParent and sized to the parent's hour count when first allocated; its
     * length is also the padding length for string and boolean merges.
     */
    private double[] nanPadding;

    /**
     * Merged results cached on the first call made while a parent is set; setParent does not clear
     * them.
     */
    private String[] mergedShortDayNames;
    private String[] mergedDateLabels;
    private int[] mergedDayChangeIndexes;

    /**
     * Keeps the first raw string as startTime, so the location offset is read from its text; each
     * string is parsed by DateParser with both formats. An empty array throws at the first index.
     */
    public Hours(String[] hourlyTimes1, boolean forceUTC) {
        int i;
        startTime = hourlyTimes1[0];
        SimpleDateFormat startDateParser = DateParser.getPrimaryFormat();
        SimpleDateFormat endDateParser = DateParser.getSecondaryFormat();
        Date[] dates = new Date[hourlyTimes1.length];
        for (i = 0; i < hourlyTimes1.length; i++) {
            dates[i] = (DateParser.parseWithFormats(hourlyTimes1[i], startDateParser, endDateParser));
        }
        initFromDates(dates, forceUTC);
    }

    /**
     * Parameters come own series first, parent second, but the result puts the parent's values
     * first: parent [a, b] and own [c] give [a, b, c]. A null own series returns the parent's
     * array itself, and a null parent series is replaced by nanPadding so own values still start
     * at the parent's hour count.
     */
    private double[] mergeDoubleArrays(double[] arr2, double[] arr1) {
        if(arr2 == null) return arr1;
        if(arr1 == null) arr1 = nanPadding;
        double[] ret = new double[arr1.length + arr2.length];
        System.arraycopy(arr1, 0, ret, 0, arr1.length);
        System.arraycopy(arr2, 0, ret, arr1.length, arr2.length);
        return ret;
    }

    /**
     * Same layout as mergeDoubleArrays, with a null parent side replaced by nulls of the padding
     * length.
     */
    private String[] mergeStringArrays(String[] arr2, String[] arr1) {
        if(arr2 == null) return arr1;
        if(arr1 == null) arr1 = new String[nanPadding.length];
        String[] ret = new String[arr1.length + arr2.length];
        System.arraycopy(arr1, 0, ret, 0, arr1.length);
        System.arraycopy(arr2, 0, ret, arr1.length, arr2.length);
        return ret;
    }

    /**
     * Same layout as mergeDoubleArrays, with a null parent side replaced by false entries of the
     * padding length.
     */
    private boolean[] mergeBooleanArrays(boolean[] arr2, boolean[] arr1) {
        if(arr2 == null) return arr1;
        if(arr1 == null) arr1 = new boolean[nanPadding.length];
        boolean[] ret = new boolean[arr1.length + arr2.length];
        System.arraycopy(arr1, 0, ret, 0, arr1.length);
        System.arraycopy(arr2, 0, ret, arr1.length, arr2.length);
        return ret;
    }

    /**
     * Each label from DateParser is split at its first comma: the part before becomes the
     * lower-cased day name, the rest the date label, and the first three characters of that date
     * label the short name. A day change is recorded at each index whose date label differs from
     * the one before, so hours labelled A, A, B, B, C give [2, 4]; index 0 is never recorded.
     */
    private void initFromDates(Date[] dates, boolean forceUTC) {
        // use start date and length to build arrays for dates, day names etc...
        int len = dates.length;
        dayNames = new String[len];
        dateLabels = new String[len];
        shortDayNames = new String[len];
        SimpleDateFormat weekdayDateParser = DateParser.getPrimaryFormat();

        if (startTime == null) {
            startTime = weekdayDateParser.format(dates[0]);
        }

        // get the offset of the location
        utcOffset = DateParser.parseOffsetHours(startTime) * 1000 * 60 * 60;
        // subtract the offset of this device
        Calendar rightNow = Calendar.getInstance();
        // utcOffset ends as the location's offset minus this device's offset at the current
        // moment, in milliseconds. Example: a location at -5 hours and a device at +1 hour give
        // -18,000,000 - 3,600,000 = -21,600,000.
        utcOffset -= rightNow.getTimeZone().getOffset(rightNow.getTime().getTime());

        String fullDisplayLabel;
        int commaIndex;
        int indexPos = 0;
        int[] tmpIndexes = new int[len];

        for (int i = 0; i < len; i++) {
            // With forceUTC the labels ignore utcOffset entirely.
            if (forceUTC) {
                fullDisplayLabel = DateParser.formatLabelUtc(dates[i]);
            } else {
                fullDisplayLabel = DateParser.formatLabel(dates[i], utcOffset);
            }

            // A null label leaves that hour's three entries null and records no change at that
            // index.
            if (fullDisplayLabel != null) {
                commaIndex = fullDisplayLabel.indexOf(",");
                dayNames[i] = fullDisplayLabel.substring(0, commaIndex).toLowerCase();
                dateLabels[i] = fullDisplayLabel.substring(commaIndex + 1);
                // first three characters of the date label
                shortDayNames[i] = dateLabels[i].substring(0, 3);

                if(i > 0 && !dateLabels[i].equals(dateLabels[i-1])) {
                    tmpIndexes[indexPos] = i;
                    indexPos++;
                }
            }
        }
        // tmpIndexes is sized for a change at every hour; only the changes actually found are
        // kept.
        dayChangeIndexes = new int[indexPos];
        System.arraycopy(tmpIndexes, 0, dayChangeIndexes, 0, dayChangeIndexes.length);
    }


    // Blank out -80 values unless an earlier value was already below -50
    private void replaceSentinels(double[] arr) {
        // Index 0 is never blanked, and each -80 rescans all earlier values: [-60, -80] keeps the
        // -80 while [10, -80] turns it into NaN. NaN entries never count as earlier cold values.
        if(arr == null || arr.length <= 1) return;
        for (int i = 1; i < arr.length; i++) {
            if(arr[i] == -80) {
                boolean found = false;
                for(int j = 0; j < i; j++) {
                    if(!Double.isNaN(arr[j]) && arr[j] < -50) {
                        found = true;
                    }
                }
                if(!found) {
                    arr[i] = Double.NaN;
                }
            }
        }
    }

    /**
     * Out-of-range values become NaN rather than the nearest bound; the bounds themselves are
     * kept, and NaN stays NaN because both comparisons are false.
     */
    private void clampToRange(double[] vals, double minVal, double maxVal) {
        if(vals == null) return;
        for (int i = 0; i < vals.length; i++) {
            if (vals[i] < minVal || vals[i] > maxVal)
                vals[i] = Double.NaN;
        }
    }

    public void setWaveHeights(double[] waveHeights) {
        this.waveHeights = waveHeights;
    }

    public void setWindWaveHeights(double[] windWaveHeights) {
        this.windWaveHeights = windWaveHeights;
    }

    public void setSummaries(String[] summaries) {
        this.summaries = summaries;
    }

    public double[] getWindDirections() {
        // Each call with a parent builds a new merged array, and every double and boolean series
        // getter below follows this pattern; without a parent the stored array itself is returned.
        if(this.parent != null) return mergeDoubleArrays(this.windDirections, this.parent.windDirections);
        else return this.windDirections;
    }

    public void setWindDirections(double[] windDirections) {
        this.windDirections = windDirections;
    }

    public Hours getParent() { return this.parent; }

    public double[] getFeelsLikeTemps() {
        if(this.parent != null) return mergeDoubleArrays(this.feelsLikeTemps, this.parent.feelsLikeTemps);
        else return this.feelsLikeTemps;
    }

    public double[] getWindGusts() {
        if(this.parent != null) return mergeDoubleArrays(this.windGusts, this.parent.windGusts);
        else return this.windGusts;
    }

    public void setWindGusts(double[] windGusts) {
        this.windGusts = windGusts;
    }

    public double[] getWindSpeeds() {
        if(this.parent != null) return mergeDoubleArrays(this.windSpeeds, this.parent.windSpeeds);
        else return this.windSpeeds;
    }

    public void setWindSpeeds(double[] windSpeeds) {
        this.windSpeeds = windSpeeds;
    }

    /**
     * Adds this object's hour count, taken from dayNames, to the whole parent chain's, so dayNames
     * must be set; 24 history hours and 48 own hours give 72.
     */
    public int getHourCount() {
        return this.dayNames.length + (this.parent == null ? 0 : this.parent.getHourCount());
    }

    /**
     * Counts the parent's own day changes only, not this object's; 0 without a parent.
     */
    public int getDayChangeCount() {
        return this.parent == null ? 0 : this.parent.dayChangeIndexes.length;
    }

    public int getParentCount() {
        return this.parent == null ? 0 : this.parent.getHourCount();
    }

    /**
     * The first forecast hour, after the parent's (history) hours: 0 without history.
     */
    public int getCurrentHour() {
        return getParentCount();
    }

    /**
     * Maps the first forecast hour through the merged day-change indexes: with 24 history hours
     * and indexes [10, 34], hour 24 gives day 1.
     */
    public int getCurrentDayIndex() {
        return getDayIndex(getCurrentHour());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean hasParent() {
        return this.parent != null;
    }

    public double[] getPrecipProbabilities() {
        if(this.parent != null) return mergeDoubleArrays(this.precipProbabilities, this.parent.precipProbabilities);
        else return this.precipProbabilities;
    }

    public void setPrecipProbabilities(double[] precipProbabilities) {
        this.precipProbabilities = precipProbabilities;
    }

    /**
     * Built once on the first call with a parent and then reused.
     */
    public String[] getShortDayNames() {
        if(this.parent != null) {
            if(mergedShortDayNames == null)
                mergedShortDayNames = mergeStringArrays(this.shortDayNames, this.parent.shortDayNames);
            return mergedShortDayNames;
        }
        return this.shortDayNames;
    }

    public double[] getCloudCovers() {
        if(this.parent != null) return mergeDoubleArrays(this.cloudCovers, this.parent.cloudCovers);
        else return this.cloudCovers;
    }

    public void setCloudCovers(double[] cloudCovers) {
        this.cloudCovers = cloudCovers;
    }

    public double[] getDewPoints() {
        if(this.parent != null) return mergeDoubleArrays(this.dewPoints, this.parent.dewPoints);
        else return this.dewPoints;
    }

    public void setDewPoints(double[] dewPoints) {
        this.dewPoints = dewPoints;
    }

    public double[] getPrecipAmounts() {
        if(this.parent != null) return mergeDoubleArrays(this.precipAmounts, this.parent.precipAmounts);
        else return this.precipAmounts;
    }

    public void setPrecipAmounts(double[] precipAmounts) {
        this.precipAmounts = precipAmounts;
    }

    public double[] getHumidities() {
        if(this.parent != null) return mergeDoubleArrays(this.humidities, this.parent.humidities);
        else return this.humidities;
    }

    public void setHumidities(double[] humidities) {
        this.humidities = humidities;
    }

    public double[] getBarometricPressures() {
        if(this.parent != null) return mergeDoubleArrays(this.barometricPressures, this.parent.barometricPressures);
        else return this.barometricPressures;
    }

    public void setBarometricPressures(double[] barometricPressures) {
        this.barometricPressures = barometricPressures;
    }

    public void setSwellHeights(double[] swellHeights) {
        this.swellHeights = swellHeights;
    }

    public double[] getSnowAccumulations() {
        if(this.parent != null) return mergeDoubleArrays(this.snowAccumulations, this.parent.snowAccumulations);
        else return this.snowAccumulations;
    }

    public boolean[] getDaytimeFlags() {
        if(this.parent != null) return mergeBooleanArrays(this.daytimeFlags, this.parent.daytimeFlags);
        else return this.daytimeFlags;
    }

    public double[] getTemperatures() {
        if(this.parent != null) return mergeDoubleArrays(this.temperatures, this.parent.temperatures);
        else return this.temperatures;
    }

    public void setTemperatures(double[] temperatures) {
        this.temperatures = temperatures;
    }

    public String[] getDayNames() {
        if(this.parent != null) return mergeStringArrays(this.dayNames, this.parent.dayNames);
        else return this.dayNames;
    }

    /**
     * Uses this object's own series only, not parent data. Hours below 70 with a wind value use
     * Observations.windChill; otherwise, including hours below 70 with no wind, a humidity value
     * selects Observations.heatIndex. Results are rounded to whole numbers, and a NaN temperature
     * or missing input gives NaN.
     */
    public void computeFeelsLike() {
        if (!hasAnyValue(this.temperatures)) {
            return;
        }
        feelsLikeTemps = new double[this.temperatures.length];
        for(int i = 0; i < feelsLikeTemps.length; i++) {
            if(Double.isNaN(this.temperatures[i])) {
                feelsLikeTemps[i] = Double.NaN;
                continue;
            }
            if (this.temperatures[i] < 70 && this.windSpeeds != null && this.windSpeeds.length > i && !Double.isNaN(this.windSpeeds[i])) {
                feelsLikeTemps[i] = Math.round(Observations.windChill(this.temperatures[i], this.windSpeeds[i]));
            } else if (this.humidities != null && this.humidities.length > i && !Double.isNaN(this.humidities[i])) {
                feelsLikeTemps[i] = Math.round(Observations.heatIndex(this.temperatures[i], this.humidities[i]));
            } else {
                feelsLikeTemps[i] = Double.NaN;
            }
        }
    }

    /**
     * Only hours with positive precipitation and a temperature from -40 through 34 get a value:
     * precipitation times the ratio at the rounded temperature. Example: 31 maps to index 71,
     * ratio 10, so 0.2 gives 2.0. Other hours, NaN inputs included, stay 0 rather than NaN, and
     * the result is as long as the shorter series.
     */
    public void computeSnowAccumulations() {
        if (!hasAnyValue(this.precipAmounts) || !hasAnyValue(this.temperatures))
            return;
        int len = Math.min(precipAmounts.length, temperatures.length);
        // compute the snow accumulations for each hour
        snowAccumulations = new double[len];
        for(int i = 0; i < len; i++) {
            if(precipAmounts[i] > 0 && temperatures[i] <= 34 && temperatures[i] >= -40) {
                // Rounding comes after the range check, so 33.6 passes, rounds to 34 and reads
                // index 74, the highest one used.
                int hourlySnowRatioIndex = (int) ((long) Math.round(temperatures[i]) + 40); // add 40 so that -40 maps to index 0
                snowAccumulations[i] = precipAmounts[i] * snowRatios[hourlySnowRatioIndex];
            }
        }
    }

    /**
     * One flag per own hour. The sunrise calculator's time zone gets a raw offset of minus
     * utcOffset, or the forecast's zone offset minus it when that is non-zero; forceUTC drops
     * utcOffset. Sunrise and sunset are computed once, for the start date, and reused for every
     * hour. After the array is allocated, any exception or stack overflow is printed and leaves
     * unset flags false.
     */
    public void computeDaytimeFlags(Location location, Forecast forecast, boolean forceUTC) {
        Calendar now = Calendar.getInstance();
        try {
            daytimeFlags = new boolean[dayNames.length];
            // When the forecast has no offset yet, it is parsed from startTime before being read
            // below.
            if (forecast.getZoneOffset() == 0)
                forecast.parseZoneOffset(startTime);
            Date startTimeDate = DateParser.parseDate(startTime);
            // offset of the location relative to this device, unless forced to UTC
            int hoursOffset = forceUTC ? 0 : utcOffset;
            TimeZone tz = TimeZone.getDefault();
            tz.setRawOffset(-hoursOffset);
            if (forecast.getZoneOffset() != 0) {
                tz.setRawOffset(forecast.getZoneOffset() - hoursOffset);
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startTimeDate);
            // Hour of day of the start time in the device's default calendar; hour i is then taken
            // as (start hour + i) mod 24.
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

            com.luckycatlabs.sunrisesunset.dto.Location geoLocation = new com.luckycatlabs.sunrisesunset.dto.Location(location.getLatitude(), location.getLongitude());
            SunriseSunsetCalculator astroCalculator = new SunriseSunsetCalculator(geoLocation, tz);
            Calendar sunriseTime = astroCalculator.getOfficialSunriseCalendarForDate(calendar);
            Calendar sunsetTime = astroCalculator.getOfficialSunsetCalendarForDate(calendar);

            int sunriseHour = sunriseTime.get(Calendar.HOUR_OF_DAY);
            int sunsetHour = sunsetTime.get(Calendar.HOUR_OF_DAY);

            for(int i = 0; i < this.daytimeFlags.length; i++) {
                // Comparisons are strict and use whole hours: with sunrise at 6:40 and sunset at
                // 19:10, hours 7 through 18 are daytime while 6 and 19 are not.
                int hourOfDay = (currentHour + i) % 24;
                // sunset may come before sunrise on the given calendar
                if(sunriseTime.before(sunsetTime)) {
                    // normal case
                    this.daytimeFlags[i] = hourOfDay > sunriseHour && hourOfDay < sunsetHour;
                }
                else {
                    // only compare against sunrise
                    this.daytimeFlags[i] = hourOfDay > sunriseHour;
                }

            }
        } catch(Exception | StackOverflowError e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the array is null, too short or NaN at the index; otherwise the converted
     * value rounded to a whole number plus the unit's degree symbol.
     */
    public String formatTemperature(double[] temps, int deg) {
        // format rounded to whole degree with symbol
        if(temps == null || temps.length <= deg || Double.isNaN(temps[deg])) return null;
        Units units = Units.getInstance();
        return Math.round(UnitConversions.toTemperatureUnit(temps[deg], units)) + units.getDegreeSymbol();
    }

    /**
     * Returns a new array: NaN entries stay NaN and the others are converted and rounded to whole
     * numbers.
     */
    public double[] convertTemperatures(double[] temps) {
        if(temps == null) return null;
        Units units = Units.getInstance();
        double[] returnVal = new double[temps.length];
        for(int i = 0; i < temps.length; i++) {
            returnVal[i] = Double.isNaN(temps[i]) ? Double.NaN : Math.round((UnitConversions.toTemperatureUnit(temps[i], units)));
        }
        return returnVal;
    }

    /**
     * Same null rules as formatTemperature; the rounded speed is followed by a space and the unit
     * name.
     */
    public String formatWindSpeed(double[] speeds, int indx) {
        if(speeds == null || speeds.length <= indx || Double.isNaN(speeds[indx])) return null;
        Units units = Units.getInstance();
        return Math.round(UnitConversions.toSpeedUnit(speeds[indx], units)) + " " + units.getSpeedUnitName();
    }

    public double[] convertWindSpeeds(double[] speeds) {
        if(speeds == null) return null;
        Units units = Units.getInstance();
        double[] returnVal = new double[speeds.length];
        for(int i = 0; i < speeds.length; i++) {
            returnVal[i] = Double.isNaN(speeds[i]) ? Double.NaN : (double)Math.round((UnitConversions.toSpeedUnit(speeds[i], units)));
        }
        return returnVal;
    }

    /**
     * US units keep the stored values, only rounded to 3 places; other systems convert each value
     * and round to 1 place.
     */
    public double[] convertPrecipitations(double[] amounts) {
        if(amounts == null) return null;
        Units units = Units.getInstance();
        if(units.unitSystem == Units.UnitSystem.US) {
            return GeoMath.roundAll(amounts, 3);
        }
        else {
            double[] returnVal = new double[amounts.length];
            for (int i = 0; i < amounts.length; i++) {
                returnVal[i] = GeoMath.roundTo(UnitConversions.toRainUnit(amounts[i], units), 1);
            }
            return returnVal;
        }
    }

    /**
     * Decimal places match convertPrecipitations: 3 for US units, 1 otherwise.
     */
    public String formatPrecipitation(double[] percip, int indx) {
        if(percip == null || percip.length <= indx || Double.isNaN(percip[indx])) return null;
        Units units = Units.getInstance();
        int place = units.unitSystem == Units.UnitSystem.US ? 3 : 1;
        return GeoMath.roundTo(UnitConversions.toRainUnit(percip[indx], units), place) + " " + units.getPrecipitationUnit();
    }

    /**
     * False for null, empty or all-NaN arrays; the compute methods use it to skip work when there
     * is no input.
     */
    public boolean hasAnyValue(double[] array) {
        if (array == null || array.length <= 0) {
            return false;
        }
        for (double anArray : array) {
            if (!Double.isNaN(anArray))
                return true;
        }
        return false;
    }

    /**
     * Each converted value is rounded to 2 places.
     */
    public double[] convertPressures(double[] pressures) {
        if(pressures == null) return null;
        Units units = Units.getInstance();
        double[] returnVal = new double[pressures.length];
        for(int i = 0; i < pressures.length; i++) {
            returnVal[i] = GeoMath.roundTo(UnitConversions.toPressureUnit(pressures[i], units), 2);
        }
        return returnVal;
    }

    public String formatPressure(double[] pressures, int indx) {
        if(pressures == null || pressures.length <= indx || Double.isNaN(pressures[indx])) return null;
        Units units = Units.getInstance();
        return GeoMath.roundTo(UnitConversions.toPressureUnit(pressures[indx], units), 2) + " " + units.getPressureUnitName();
    }

    public boolean hasDates() {
        // getDataCount writes a debug log line on every call, so each check here logs too.
        return this.dayNames != null && this.dateLabels != null && this.dayNames.length > 0 && this.dateLabels.length > 0 && this.getDataCount() > 0;
    }

    /**
     * Rounds the raw value with no unit conversion, so 37.6 gives "38%".
     */
    public String formatPercent(double[] probabilities, int i) {
        if(probabilities == null || probabilities.length <= i  || Double.isNaN(probabilities[i])) return null;
        return Math.round(probabilities[i]) + "%";
    }

    public void sanitizeValues() {
        // sanitize values
        clampToRange(this.temperatures, -200, 200);
        // Clamping before replaceSentinels matters: a -250 already turned to NaN no longer counts
        // as an earlier cold value, so a later -80 is still blanked.
        replaceSentinels(this.temperatures);
        clampToRange(this.dewPoints, -200, 200);
        clampToRange(this.windSpeeds, 0, 500);
        clampToRange(this.windGusts, 0, 500);
        clampToRange(this.precipProbabilities, 0, 100);
        clampToRange(this.cloudCovers, 0, 100);
        clampToRange(this.humidities, 0, 100);
        clampToRange(this.precipAmounts, 0, 20);
    }

    /**
     * Counts only the non-null series listed here. Feels-like and the three wave heights
     * do not count. Each call writes a debug log line.
     */
    public int getDataCount() {
        int count = 0;
        if(temperatures != null) count++;
        if(dewPoints != null) count++;
        if(humidities != null) count++;
        if(windSpeeds != null) count++;
        if(windGusts != null) count++;
        if(windDirections != null) count++;
        if(precipProbabilities != null) count++;
        if(cloudCovers != null) count++;
        if(precipAmounts != null) count++;
        if(snowAccumulations != null) count++;
        if(barometricPressures != null) count++;
        Log.d("Hours", "getDataCount: " + count);
        return count;
    }

    /**
     * With a parent, own indexes count from this object's first hour, so merged indexes are
     * recomputed from the merged date labels, where this object's hours follow the parent's.
     * Example: parent labels A, B and own labels B, C give [1, 3].
     */
    public int[] getDayChangeIndexes() {
        if(this.parent != null) {
            // When a side has no day change array, the other side's indexes are returned without
            // merging.
            if(dayChangeIndexes == null) {
                return parent.dayChangeIndexes;
            } else if (parent.dayChangeIndexes == null) {
                return dayChangeIndexes;
            }
            // Computed once and cached, then returned on every later call.
            if(mergedDayChangeIndexes == null) {
                final String[] merged = getDateLabels();
                mergedDayChangeIndexes = new int[merged.length];
                int indexPos = 0;
                for (int i = 0; i < merged.length; i++) {
                    if (i > 0 && !merged[i].equals(merged[i - 1])) {
                        mergedDayChangeIndexes[indexPos] = i;
                        indexPos++;
                    }
                }
                int[] tmp = new int[indexPos];
                System.arraycopy(mergedDayChangeIndexes, 0, tmp, 0, tmp.length);
                mergedDayChangeIndexes = tmp;
            }
            return mergedDayChangeIndexes;
        }
        return dayChangeIndexes;
    }

    /**
     * Padding is allocated only while nanPadding is null, so its length comes from the first
     * parent set after construction or after a null reset; later calls only refill it with NaN.
     */
    public void setParent(Hours h) {
        this.parent = h;
        if(h == null) {
            nanPadding = null;
            return;
        }
        if(nanPadding == null) {
            nanPadding = new double[h.getHourCount()];
        }
        Arrays.fill(nanPadding, Double.NaN);
    }

    /**
     * Example: with indexes [5,29], index 3 gives 0 and index 10 gives 1. Index 40 is past every
     * index and gives 2.
     */
    public int getDayIndex(int index) {
        // Linear scan of the merged indexes; with no day changes every index maps to day 0.
        int[] indexes = getDayChangeIndexes();
        for (int i = 0; i < indexes.length; i++) {
            if (index < indexes[i]) {
                // we are on a date before this index
                return i;
            }
        }
        // we are after the final index
        return indexes.length;
    }

    /**
     * Built once on the first call with a parent and then reused.
     */
    public String[] getDateLabels() {
        if (parent != null) {
            if(mergedDateLabels == null)
                mergedDateLabels = mergeStringArrays(dateLabels, parent.dateLabels);
            return mergedDateLabels;
        } else {
            return dateLabels;
        }
    }

    /**
     * Each long is read as milliseconds since the epoch. startTime stays null here, so
     * initFromDates formats it from the first date, and labels always apply utcOffset.
     */
    public Hours(long[] longs) {
        int i;
        Date[] dates = new Date[longs.length];
        for (i = 0; i < longs.length; i++) {
            dates[i] = new Date(longs[i]);
        }
        initFromDates(dates, false);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor exactly; the merged
        // caches are not written and are rebuilt on demand after reading.
        dest.writeDoubleArray(temperatures);
        dest.writeDoubleArray(feelsLikeTemps);
        dest.writeDoubleArray(dewPoints);
        dest.writeDoubleArray(windSpeeds);
        dest.writeDoubleArray(windGusts);
        dest.writeDoubleArray(windDirections);
        dest.writeDoubleArray(precipProbabilities);
        dest.writeDoubleArray(cloudCovers);
        dest.writeDoubleArray(humidities);
        dest.writeDoubleArray(waveHeights);
        dest.writeDoubleArray(windWaveHeights);
        dest.writeDoubleArray(swellHeights);
        dest.writeDoubleArray(precipAmounts);
        dest.writeDoubleArray(snowAccumulations);
        dest.writeStringArray(summaries);
        dest.writeDoubleArray(barometricPressures);
        dest.writeStringArray(dayNames);
        dest.writeInt(utcOffset);
        dest.writeStringArray(dateLabels);
        dest.writeStringArray(shortDayNames);
        dest.writeIntArray(dayChangeIndexes);
        dest.writeString(startTime);
        dest.writeBooleanArray(daytimeFlags);
        // The parent is written as a nested Parcelable, so the whole chain travels with this
        // object.
        dest.writeParcelable(parent, flags);
        dest.writeDoubleArray(nanPadding);
    }

    /**
     * Parcelable factory that delegates each read to the Parcel constructor.
     */
    public static final Parcelable.Creator<Hours> CREATOR = new Parcelable.Creator<Hours>() {
        public Hours createFromParcel(Parcel in) {
            return new Hours(in);
        }

        public Hours[] newArray(int size) {
            return new Hours[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel wrote them; snowRatios comes from its field
     * initializer, as in the other constructors.
     */
    public Hours(Parcel in) {
        temperatures = in.createDoubleArray();
        feelsLikeTemps = in.createDoubleArray();
        dewPoints = in.createDoubleArray();
        windSpeeds = in.createDoubleArray();
        windGusts = in.createDoubleArray();
        windDirections = in.createDoubleArray();
        precipProbabilities = in.createDoubleArray();
        cloudCovers = in.createDoubleArray();
        humidities = in.createDoubleArray();
        waveHeights = in.createDoubleArray();
        windWaveHeights = in.createDoubleArray();
        swellHeights = in.createDoubleArray();
        precipAmounts = in.createDoubleArray();
        snowAccumulations = in.createDoubleArray();
        summaries = in.createStringArray();
        barometricPressures = in.createDoubleArray();
        dayNames = in.createStringArray();
        utcOffset = in.readInt();
        dateLabels = in.createStringArray();
        shortDayNames = in.createStringArray();
        dayChangeIndexes = in.createIntArray();
        startTime = in.readString();
        daytimeFlags = in.createBooleanArray();
        parent = in.readParcelable(Hours.class.getClassLoader());
        nanPadding = in.createDoubleArray();
    }

}
