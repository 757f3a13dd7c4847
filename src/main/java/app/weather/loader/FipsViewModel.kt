/*
 * Resolves the FIPS code for a GPS point and keeps it in memory for getFips. loadFips first reads
 * a SharedPreferences entry keyed by the point's toString and stored as "code,millis", and uses it
 * if it is younger than 90 days. Otherwise it downloads the code, and storeFipsResponse saves it
 * to the map and back to the preferences. onComplete runs on every path, including when no content
 * arrived, so callers check getFips to see whether a code was found.
 */
package app.weather.loader

import alert.Point
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.ViewModel
import app.nws.NwsUrls
import com.solriria.weatherhere.util.FileContainer
import java.util.concurrent.ConcurrentHashMap

class FipsViewModel : ViewModel() {
    private val files = FileContainer(Handler(Looper.getMainLooper()))

    private val fipsByGps = ConcurrentHashMap<Point, String>()

    fun getFips(gps: Point): String? {
        return fipsByGps[gps]
    }

    fun loadFips(
        gps: Point,
        fipsCache: SharedPreferences,
        onComplete: Runnable?
    ) {
        val cacheKey = gps.toString()
        val fipsCacheContent = fipsCache.getString(cacheKey, null)?.split(",")

        if (fipsCacheContent != null) {
            // Index 1 is the save time in milliseconds. "42101,1000" gives code 42101 and
            // lastCached 1000, valid until 1000 + 7,776,000,000.
            val lastCached = fipsCacheContent[1].toLong()

            // every 3 months
            if (System.currentTimeMillis() < lastCached + 90L * 24 * 60 * 60 * 1000) {
                Log.d("FipsLoader", "loading FIPS from cache: ${fipsCacheContent[0]}")
                fipsByGps[gps] = fipsCacheContent[0]

                onComplete?.run()
                return
            }
        }

        Log.d("FipsLoader", "downloading FIPS code")

        val query = "$fipsUrl" + "latitude=${gps.latitude}&longitude=${gps.longitude}"

        val uiRunner = Runnable {
            storeFipsResponse(query, gps, fipsCache, onComplete)
        }

        // storeFipsResponse runs on completion and uses the same query string as its lookup key.
        files.loadPreferCache(query, uiRunner, false)
    }

    companion object {
        // Read at each use, as remote config may set the host after the first load.
        private val fipsUrl get() = "${NwsUrls.NOAA_WEATHER_BASE_URL}/fips?"
    }

    private fun storeFipsResponse(
        query: String, gps: Point,
        fipsCache: SharedPreferences,
        onComplete: Runnable?
    ) {
        // With no content, onComplete runs without touching the map or the preferences.
        if (!files.hasCachedContent(query)) {
            onComplete?.run()
            return
        }

        // strip out whitespace
        val filter = files.getContent(query).trim()

        fipsByGps[gps] = filter

        // Saving "code,now" lets loadFips skip the download for this point for 90 days; apply
        // writes asynchronously.
        fipsCache.edit()
            .putString(
                gps.toString(),
                "$filter,${System.currentTimeMillis()}"
            )
            .apply()

        onComplete?.run()
    }
}
