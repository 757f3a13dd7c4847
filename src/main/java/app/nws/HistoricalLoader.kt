/*
 * Turns a JSON document of weather observations into hourly series ending at the current time.
 * loadHours walks the "features" array in order, parses each feature's "properties" into an
 * Observation whose values are converted by unit code, and hands it to a HoursBuilder. The builder
 * puts each observation into one slot per hour, counted back from the builder's creation time. It
 * keeps the first reading of each hour and fills that hour's missing values from later ones.
 * toHours then drops leading empty slots, gives missing timestamps one-hour steps and copies every
 * series into an Hours object.
 */
package app.nws

import analytics.ElapsedTimer
import android.util.Log
import app.util.DateParser
import app.util.UnitConversions
import math.PercentConverter
import com.solriria.weatherhere.model.Hours
import org.json.JSONException
import org.json.JSONObject
import collections.ArrayUtils

/**
 * One hour in milliseconds, used both to bucket observations by age and to space filled-in
 * timestamps.
 */
private const val HOUR_MILLIS = 3600000L

// Builds an Hours object from the observation features of a JSON document.
object HistoricalLoader {
    /**
     * Returns null for null input, for any exception while parsing (the stack trace is printed)
     * and when no observation fell inside the history window; otherwise returns the built Hours.
     * The timer only feeds the debug log.
     */
    @JvmStatic
    fun loadHours(input: String?, historyHours: Int, intervalMillis: Int): Hours? {
        if (input == null) return null
        return try {
            val elapsed = ElapsedTimer()
            elapsed.start()

            val builder = HoursBuilder(historyHours, intervalMillis)
            val features = JSONObject(input).getJSONArray("features")
            // Features are added in array order, so when two readings share an hour, the earlier
            // element wins each field it has.
            for (i in 0 until features.length()) {
                val props = features.getJSONObject(i).getJSONObject("properties")
                builder.addObservation(parseObservation(props))
            }
            Log.d("HistoricalLoader", "validPeriods: " + builder.count)
            // count is the number of hour slots filled, not the number of features, so a document
            // whose features are all too old yields null here.
            if (builder.count == 0) null else builder.toHours().also {
                Log.d("HistoricalLoader", "time to load historical: " + elapsed.getElapsedMillis())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun parseObservation(props: JSONObject): Observation {
        val o = Observation()
        // HoursBuilder compares this parsed time in milliseconds with the current clock to pick a
        // slot.
        o.timestampMillis = DateParser.parse(props.getString("timestamp"), DateParser.defaultFormat(), 0).time
        o.temperature = readValueWithUnit(props, "temperature")
        o.dewpoint = readValueWithUnit(props, "dewpoint")
        o.relativeHumidity = readValueWithUnit(props, "relativeHumidity")
        o.windSpeed = readValueWithUnit(props, "windSpeed")
        o.windDirection = readValueWithUnit(props, "windDirection")
        o.windGust = readValueWithUnit(props, "windGust")
        o.pressure = readValueWithUnit(props, "barometricPressure")
        o.precipitation = readValueWithUnit(props, "precipitationLastHour")
        // Missing precipitation counts as zero, so summing several readings of one hour stays
        // numeric.
        if (o.precipitation.isNaN()) o.precipitation = 0.0
        return o
    }

    // Reads a value and converts it according to its unit code; NaN when anything is missing.
    private fun readValueWithUnit(props: JSONObject, name: String): Double {
        // The "wmoUnit:" and "unit:" spellings of a code map to the same conversion, and a code
        // not listed leaves the value as read. Percentages are rounded by PercentConverter and
        // stored back as a Double.
        var value = Double.NaN
        try {
            value = props.getJSONObject(name).getDouble("value")
            when (props.getJSONObject(name).getString("unitCode")) {
                "wmoUnit:m_s-1", "unit:m_s-1" -> value = UnitConversions.mpsToMph(value)
                "unit:km_h-1", "wmoUnit:km_h-1" -> value = UnitConversions.kilometersToMilesPrecise(value)
                "wmoUnit:percent", "unit:percent" -> value = PercentConverter.round(value).toDouble()
                "wmoUnit:m", "unit:m" -> value = UnitConversions.metersToFeet(value)
                "unit:degC", "wmoUnit:degC" -> value = UnitConversions.celsiusToFahrenheit(value)
                "unit:Pa", "wmoUnit:Pa" -> value = UnitConversions.pascalsToInchesMercury(value)
            }
        } catch (e: JSONException) {
            value = Double.NaN
        }
        return value
    }

    // Keeps one slot per hour, oldest first. The first observation of an hour fills its slot;
    // later ones only fill missing values and add to the precipitation.
    private class HoursBuilder(private val historyHours: Int, private val intervalMillis: Int) {
        /**
         * Fixed once at construction, so every observation is aged against the same instant.
         */
        private val createdAt: Long
        /**
         * Holds slot timestamps, where 0 marks an hour with no observation yet; addObservation and
         * toHours both rely on that marker. Index historyHours - 1 is the newest hour.
         */
        private val timestamps: LongArray
        private val temperatures: DoubleArray
        private val dewpoints: DoubleArray
        private val humidities: DoubleArray
        private val windSpeeds: DoubleArray
        private val windDirections: DoubleArray
        private val windGusts: DoubleArray
        private val pressures: DoubleArray
        /**
         * Unlike the other series this starts at 0.0 rather than NaN, so an hour without data
         * reports no precipitation.
         */
        private val precipitations: DoubleArray
        var count: Int = 0
            private set

        init {
            timestamps = LongArray(historyHours)
            temperatures = DoubleArray(historyHours) { Double.NaN }
            dewpoints    = DoubleArray(historyHours) { Double.NaN }
            humidities   = DoubleArray(historyHours) { Double.NaN }
            windSpeeds   = DoubleArray(historyHours) { Double.NaN }
            windDirections = DoubleArray(historyHours) { Double.NaN }
            windGusts    = DoubleArray(historyHours) { Double.NaN }
            pressures    = DoubleArray(historyHours) { Double.NaN }
            precipitations = DoubleArray(historyHours) { 0.0 }
            createdAt = System.currentTimeMillis()
        }

        fun addObservation(observation: Observation) {
            // Age is counted in whole hours, truncated. With historyHours 24, a reading 0.5 h old
            // gives hoursOld 0 and index 23, one 5.2 h old gives 5 and index 18, and one 24 h or
            // more old gives a negative index and is skipped.
            val hoursOld = ((createdAt - observation.timestampMillis) / HOUR_MILLIS).toInt()
            val index = historyHours - hoursOld - 1
            if (index < 0) {
                Log.d("HistoricalLoader", "period too old, skipping...")
                return
            }

            if (timestamps[index] == 0L) {
                // First observation for this period
                timestamps[index] = observation.timestampMillis - intervalMillis
                temperatures[index]    = observation.temperature
                dewpoints[index]       = observation.dewpoint
                humidities[index]      = observation.relativeHumidity
                windSpeeds[index]      = observation.windSpeed
                windDirections[index]  = observation.windDirection
                windGusts[index]       = observation.windGust
                pressures[index]       = observation.pressure
                precipitations[index]  = observation.precipitation
                count++
            } else {
                // Fill NaN fields from another observation in the same period
                if (temperatures[index].isNaN())    temperatures[index]    = observation.temperature
                if (dewpoints[index].isNaN())       dewpoints[index]       = observation.dewpoint
                if (humidities[index].isNaN())      humidities[index]      = observation.relativeHumidity
                if (windSpeeds[index].isNaN())      windSpeeds[index]      = observation.windSpeed
                if (windDirections[index].isNaN())  windDirections[index]  = observation.windDirection
                if (windGusts[index].isNaN())       windGusts[index]       = observation.windGust
                if (pressures[index].isNaN())       pressures[index]       = observation.pressure
                // Precipitation is summed rather than filled: readings of 0.1 and then 0.2 in one
                // hour leave 0.3.
                if (precipitations[index].isNaN())  precipitations[index]  = observation.precipitation
                else                                precipitations[index] += observation.precipitation
            }
        }

        fun toHours(): Hours {
            // Leading slots that were never filled are dropped: if slots 0 to 2 are empty, copying
            // starts at 3. With no filled slot the range is empty, though loadHours never calls
            // this when count is 0.
            val startIndex = timestamps.indexOfFirst { it > 0L }.takeIf { it >= 0 } ?: historyHours
            // Fill any gaps with sequential timestamps
            val ts = ArrayUtils.copyRangeLong(timestamps, startIndex, historyHours)
            // Empty slots after the start get the previous timestamp plus one hour, so [t, 0, 0]
            // becomes [t, t+1h, t+2h]. Their values stay NaN, and their precipitation stays 0.0.
            for (i in 1 until ts.size) {
                if (ts[i] == 0L) ts[i] = ts[i - 1] + HOUR_MILLIS
            }

            Log.d("HistoricalLoader", "getHours: $startIndex - $historyHours")
            // Every series is copied over the same range as the timestamps, so all arrays handed
            // to Hours have equal length.
            val hours = Hours(ts)
            hours.setTemperatures(ArrayUtils.copyRangeDouble(temperatures, startIndex, historyHours))
            hours.setDewPoints(ArrayUtils.copyRangeDouble(dewpoints,    startIndex, historyHours))
            hours.setHumidities(ArrayUtils.copyRangeDouble(humidities,   startIndex, historyHours))
            hours.setWindSpeeds(ArrayUtils.copyRangeDouble(windSpeeds,   startIndex, historyHours))
            hours.setWindGusts(ArrayUtils.copyRangeDouble(windGusts,    startIndex, historyHours))
            hours.setWindDirections(ArrayUtils.copyRangeDouble(windDirections, startIndex, historyHours))
            hours.setPrecipAmounts(ArrayUtils.copyRangeDouble(precipitations, startIndex, historyHours))
            hours.setBarometricPressures(ArrayUtils.copyRangeDouble(pressures,    startIndex, historyHours))
            hours.sanitizeValues()
            hours.computeSnowAccumulations()
            return hours
        }
    }

    /**
     * Default NaN values stand for readings the feature lacked.
     */
    private class Observation {
        var timestampMillis: Long = 0
        var temperature: Double = Double.NaN
        var dewpoint: Double = Double.NaN
        var relativeHumidity: Double = Double.NaN
        var windSpeed: Double = Double.NaN
        var windGust: Double = Double.NaN
        var windDirection: Double = Double.NaN
        var pressure: Double = Double.NaN
        var precipitation: Double = Double.NaN
    }
}
