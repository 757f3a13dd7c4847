/*
 * Fetches weather alerts, either one alert by id or the list for a point and/or FIPS code, through
 * a FileContainer whose completion runnables parse the downloaded JSON into alertStore.
 * AlertLoadTracker keeps one entry per id and one per location. Each new request stamps its entry
 * with elapsedRealtimeNanos. A list load carries the stamp taken when it was requested, so once
 * its download finishes it is dropped if a newer request for the same location has restamped the
 * entry. Callers learn the outcome through the Runnables they pass and then read alertStore.
 */
package app.weather.loader

import alert.Alert
import alert.AlertStore
import alert.AlertLocation
import alert.Point
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.ViewModel
import app.json.JsonParser
import app.json.ParseException
import app.nws.NwsUrls
import app.util.WeatherTextUtils
import com.solriria.weatherhere.util.FileContainer
import java.util.concurrent.ConcurrentHashMap

class AlertViewModel : ViewModel() {

    /**
     * Holds the parsed alerts. fetchAlert checks it to skip downloading complete alerts, and the
     * load methods fill it with addAlert and setAlerts.
     */
    val alertStore = AlertStore()

    /**
     * Built with a main-looper Handler. Downloaded content is later read back from it by URL
     * through getContent, hasCachedContent and isEmptyResult.
     */
    private val files = FileContainer(Handler(Looper.getMainLooper()))

    // keeps track of the timestamp we requested alerts so we can cancel the download if we send another request
    inner class AlertLoadTracker {

        // Per-key load state: timestamp is the elapsedRealtimeNanos of the latest request and
        // stays unchanged when the key is marked not requested.
        private inner class LoadEntry {
            var requested = false
            var timestamp = 0L
            var pending = false
        }

        // Keyed by AlertLocation, so requests with equal AlertLocation values share one entry, and
        // the newest of them supersedes the rest.
        private val locationTimes = ConcurrentHashMap<AlertLocation, LoadEntry>()

        private val idTimes = ConcurrentHashMap<String, LoadEntry>()

        // With requested true, this clears pending and takes a fresh timestamp; with false, it
        // only clears requested. Either way it returns the entry's timestamp, so a call with false
        // hands back the stamp of the last request.
        private fun updateTimestamp(entry : LoadEntry, requested : Boolean) : Long {
            entry.requested = requested
            if(requested) {
                entry.pending = false
                entry.timestamp = SystemClock.elapsedRealtimeNanos()
            }
            return entry.timestamp
        }

        // Creates the entry on first use, then updates it; fetchAlert and loadAlert ignore the
        // returned timestamp.
        fun markId(id : String, requested : Boolean) : Long {
            if(!idTimes.containsKey(id)) {
                idTimes[id] = LoadEntry()
            }
            return updateTimestamp(idTimes[id]!!, requested)
        }

        // Same as markId but for locations. fetchAlertsByGps keeps the timestamp returned with
        // requested true and hands it to loadAlerts.
        fun markLocation(loc : AlertLocation, requested : Boolean) : Long {
            if(!locationTimes.containsKey(loc)) {
                locationTimes[loc] = LoadEntry()
            }
            return updateTimestamp(locationTimes[loc]!!, requested)
        }

        fun lastTimestamp(loc : AlertLocation) : Long {
            // Gives -1 for a location never marked. fetchAlertsByGps always marks before loading,
            // so a running load compares against a real stamp.
            return locationTimes[loc]?.timestamp ?: -1
        }

        fun isIdPending(id : String?) : Boolean {
            return id != null && idTimes[id]?.pending == true
        }

        fun isLocationPending(loc : AlertLocation) : Boolean {
            return locationTimes[loc]?.pending == true
        }
    }

    private val loadTracker = AlertLoadTracker()

    fun fetchAlert(
        id : String,
        onCachedPartial : Runnable? = null,
        onComplete : Runnable? = null,
        onFailure : Runnable? = null,
        force : Boolean = false
    ) : Boolean {
        // Restamps the id before anything else, so even the cache hit below marks it requested
        // until markId(id, false) clears it.
        loadTracker.markId(id, true)

        // For id x1 the URL is CAP_BASE_URL followed by "/list?id=x1".
        val url = "${alertUrl}id=$id"

        val uiRunner = Runnable {
            loadAlert(id, url, onFailure, onComplete)
        }

        // A complete cached alert ends the call: onComplete runs, nothing is downloaded and false
        // is returned. A partial one is shown through onCachedPartial, and the download still goes
        // ahead. force skips this check entirely.
        if(!force && alertStore.hasAlert(id)) {
            // The !! relies on hasAlert having just returned true for this id.
            if(!alertStore.getAlert(id)!!.isPartial) {
                loadTracker.markId(id, false)
                onComplete?.run()
                return false
            } else {
                onCachedPartial?.run()
            }
        }

        // Passes !force, so a forced fetch gives loadPreferCache false for this flag. The method
        // returns true whenever it reaches this download.
        files.loadPreferCache(url, uiRunner, !force)

        return true
    }

    /**
     * Synchronized so that concurrent calls take their timestamps and build their URLs one at a
     * time.
     */
    @Synchronized
    fun fetchAlertsByGps(
        point : Point?,
        fips : String?,
        onComplete : Runnable?,
        onFailure : Runnable?
    ) {
        val location = AlertLocation(point, fips)

        val timestamp = loadTracker.markLocation(location, true)

        // Worked case: latitude 40.1, longitude -75.2 and fips abc give
        // "latitude=40.1&longitude=-75.2&fips=abc". With no point the query is just "fips=abc",
        // and with neither value it is empty.
        val params = StringBuilder()

        if(point != null) {
            params.append("latitude=")
                .append(point.latitude)
                .append("&longitude=")
                .append(point.longitude)
        }

        if(fips != null) {
            if(params.isEmpty()) {
                params.append("fips=")
            } else {
                params.append("&fips=")
            }
            params.append(fips)
        }

        val url = alertsUrl + params

        val uiRunner = Runnable {
            // Captures timestamp so that loadAlerts can tell whether a later call for the same
            // location replaced this one.
            loadAlerts(timestamp, location, url, onFailure, point, fips, onComplete)
        }

        Log.d("AlertLoader", "downloading alerts for: ${location.point}")

        files.loadPreferCache(url, uiRunner, true)
    }

    companion object {
        /**
         * Both bases end in "?" so query parameters are appended directly. Read at each use, as
         * remote config may set the hosts after the first load.
         */
        private val alertsUrl get() = "${NwsUrls.ALERTS_BASE_URL}/list?"
        private val alertUrl get() = "${NwsUrls.CAP_BASE_URL}/list?"
    }

    /**
     * Runs when the single-alert download completes, and returns early without any callback while
     * the id is marked pending.
     */
    private fun loadAlert(id : String, url : String, onFailure : Runnable?, onComplete : Runnable?) {
        if(loadTracker.isIdPending(id)) {
            return
        }

        var alert: Alert? = null

        try {
            // A ParseException leaves alert null, which the check below turns into onFailure.
            alert = JsonParser().parse(files.getContent(url), Alert::class.java)
            Log.d("AlertLoader", "loadAlert: ${alert?.polygon}")
        } catch (e : ParseException) {
            e.printStackTrace()
        }

        if (alert == null) {
            loadTracker.markId(id, false)
            onFailure?.run()
            return
        }

        // Both text fields are reflowed before storing, so alertStore only ever receives the
        // reflowed text from this path.
        alert.description = WeatherTextUtils.reflowText(alert.description)
        alert.instruction = WeatherTextUtils.reflowText(alert.instruction)

        alertStore.addAlert(alert)

        // Requested is cleared only after the alert is stored, so onComplete callers find it in
        // alertStore.
        loadTracker.markId(id, false)

        onComplete?.run()
    }

    private fun loadAlerts(
        timestamp: Long,
        location : AlertLocation,
        url: String,
        onFailure : Runnable?,
        point: Point?,
        fips: String?,
        onComplete: Runnable?
    ) {
        // whether this is still the latest request for this location
        val matched = timestamp == loadTracker.lastTimestamp(location)

        // A load superseded by a newer request for this location is canceled here.
        if (!matched || loadTracker.isLocationPending(location)) {
            // Example: requests stamped 5 and 9 for one location. When the first finishes, 5 != 9,
            // so it is dropped with neither callback. The shared entry is marked not requested,
            // but its timestamp stays 9, so the second load still matches.
            Log.d("AlertLoader", "loadAlerts: canceled: ${location.point}")
            if(!matched) {
                Log.d("AlertLoader", "loadAlerts: timestamp don't match: ${location.point}")
            }
            loadTracker.markLocation(location, false)
            return
        }

        // An empty download result counts as failure.
        if (files.isEmptyResult(url)) {
            loadTracker.markLocation(location, false)
            onFailure?.run()
        } else if (files.hasCachedContent(url)) {
            try {
                // A null parse result leaves alertStore unchanged yet still reaches onComplete;
                // only a ParseException leads to onFailure.
                JsonParser()
                    .parse(
                        files.getContent(url),
                        Array<Alert>::class.java
                    )?.let { alerts ->
                    alertStore.setAlerts(point, fips, alerts)
                }

                loadTracker.markLocation(location, false)

                onComplete?.run()
            } catch (e : ParseException) {
                e.printStackTrace()
                loadTracker.markLocation(location, false)
                onFailure?.run()
            }

        } else {
            // With no cached content and no empty result, the store is untouched, but onComplete
            // still runs.
            loadTracker.markLocation(location, false)
            onComplete?.run()
        }
    }
}
