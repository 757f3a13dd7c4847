/*
 * Runs as periodic background work that checks whether the location service is still delivering
 * updates and reconciles the server's list of alert locations with the locally saved ones. doWork
 * only delegates to ensureAlertState, which sits in the companion so other code can call it
 * directly. The check reads timestamps from the LocationService singleton and restarts the service
 * through AlertsFragment when they are stale. It then fetches the server list, matches it against
 * local alerting locations by exact coordinates, posts missing ones and deletes extra ones.
 * scheduleSync and cancelSync share one unique work name, the class's simple name, so cancelling
 * removes exactly what scheduling enqueued.
 */
package com.solriria.weatherhere.alerts

import android.content.Context
import android.location.Location
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.solriria.weatherhere.WeatherApplication
import com.solriria.weatherhere.location.GeoLocator
import com.solriria.weatherhere.location.LocationService
import com.solriria.weatherhere.location.LocationsFragment
import com.solriria.weatherhere.util.FileLog
import java.util.concurrent.TimeUnit

class SyncAlertsWorker(appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    /**
     * Returns success whenever ensureAlertState returns normally, so WorkManager never retries a
     * run; the next attempt comes from the periodic schedule. An exception thrown inside
     * ensureAlertState makes the Worker fail instead.
     */
    override fun doWork(): Result {
        log("doWork() called")
        val applicationContext = applicationContext
        ensureAlertState(applicationContext)

        return Result.success()
    }

    companion object {

        // ensure sync'd status
        //  - autoLocation is functioning --> check notifications
        //  - all locations are set up on server --> compare?

        var activityThresholdHours = 24L // hours without an update before AutoLocation is reported as stopped
        /**
         * Read only when scheduleSync builds its request, so changing this var affects only later
         * scheduleSync calls, not work that is already enqueued.
         */
        var updateThresholdHours = 24L // interval and initial delay of the periodic sync

        fun ensureAlertState(context: Context) {
            log("ensureAlertState() called")

            val locationService = LocationService.getInstance(context)
            // Integer division truncates toward zero, so 90,000,000 ms gives 25 hours and
            // 89,999,999 ms gives 24. A timestamp of 0 yields hours since the epoch, which always
            // counts as stale.
            val hoursSinceUpdate = (System.currentTimeMillis() - locationService.lastUpdateTime) / 1000L / 60L / 60L
            val hoursSinceActivityUpdate = (System.currentTimeMillis() - locationService.lastActivityUpdateTime) / 1000L / 60L / 60L

            log("ensureAlertState: has autoLocation = ${locationService.lastLocation != null}")
            log("ensureAlertState: last update, $hoursSinceUpdate hours ago")
            log("ensureAlertState: last activity update, $hoursSinceActivityUpdate hours ago")

            // The comparisons below use a strict greater-than, so 25 hours exceeds the 24-hour
            // threshold while exactly 24 does not.
            if (locationService.isListening) { // should service be running?
                // A missing location or a stale position update is handled first. The activity
                // check in the else-if runs only when position updates are fresh.
                if (locationService.lastLocation == null || hoursSinceUpdate > activityThresholdHours) { // does status need to be updated?
                    val errMsg = if (locationService.lastLocation == null) {
                        "AutoLocation may have stopped: No location"
                    } else {
                        "AutoLocation may have stopped: No update within last $hoursSinceUpdate hours"
                    }
                    log("ensureAlertState: $errMsg")
                    val err = IllegalStateException(errMsg)
                    FirebaseCrashlytics.getInstance().recordException(err)
                    AlertsFragment.startLocationService(context, true, false)
                } else if (hoursSinceActivityUpdate > activityThresholdHours) { // is it possible activity detection stopped (recording old position)?
                    val errMsg = "AutoLocation activity detection may have stopped: No update within last $hoursSinceActivityUpdate hours"
                    log("ensureAlertState: $errMsg")
                    val err = IllegalStateException(errMsg)
                    FirebaseCrashlytics.getInstance().recordException(err)
                    AlertsFragment.startLocationService(context, false, false)
                } else {
                    // service is up to date and should be working
                }
            }

            // ensure the list of alert locations on server is updated
            val fetchedLocations = AlertManager.fetchAlerts(context) ?: return
            // Reaching this point means fetchAlerts returned a non-null list. On null the method
            // returned above and skipped reconciliation and the cancel check.
            val locations = LocationsFragment.getLocations(context)
            // Starts as every locally alerting location. Each server entry that matches one
            // removes it, so whatever remains after the loop is missing on the server.
            val additionalServerLoc = locations.filter { it.isAlerting }.toMutableList()
            val additionalRemoteLoc = emptyList<Location>().toMutableList()
            // Computed before any sending, so it reflects the fetched state: true only when the
            // server list is empty, no local location is alerting and the service is not
            // listening.
            val removeFromServer = fetchedLocations.size == 0 && additionalServerLoc.isEmpty() && !locationService.isListening

            for (location in fetchedLocations) {
                val name = location.asObject()["name"].asString()
                // Server entries named "autoLocation" are neither matched nor deleted.
                if (name != "autoLocation") {
                    val lat = location.asObject()["location"].asObject()["latitude"].asDouble()
                    val lon = location.asObject()["location"].asObject()["longitude"].asDouble()
                    // Exact double equality, so 52.52 and 52.5200001 do not match. The server
                    // entry is then deleted and the local one posted. If two local locations share
                    // coordinates, find removes only the first one.
                    val mapped = additionalServerLoc.find { it.latitude == lat && it.longitude == lon }
                    if (mapped != null) {
                        // saved on server & in list
                        additionalServerLoc.remove(mapped)
                    } else {
                        // remove from server
                        log("ensureAlertState: removing location from server: $name")
                        val loc = GeoLocator.createLocation(
                            lat,
                            lon,
                            "Saved$name"
                        )
                        additionalRemoteLoc.add(loc)
                    }
                }
            }

            for (location in additionalServerLoc) {
                // add to server
                log("ensureAlertState: missing location on server: ${location.displayName}")
                // Missing locations are sent one at a time, before any server-only entries are
                // deleted.
                AlertManager.sendLocation(context, "post", location.location, true, true)
            }

            for (location in additionalRemoteLoc) {
                // remove from server
                AlertManager.sendLocationUpdate(context, "delete", location)
            }

            // Reported to Crashlytics as non-fatal exceptions after the sends, so a mismatch is
            // both repaired and recorded.
            if (additionalServerLoc.isNotEmpty()) {
                val msg = "Server missing location"
                log("ensureAlertState: $msg")
                val err = IllegalStateException(msg)
                FirebaseCrashlytics.getInstance().recordException(err)
            }

            if (additionalRemoteLoc.isNotEmpty()) {
                val msg = "Server has removed location"
                log("ensureAlertState: $msg")
                val err = IllegalStateException(msg)
                FirebaseCrashlytics.getInstance().recordException(err)
            }

            if (removeFromServer) {
                // This cast throws a ClassCastException unless the application object is a
                // WeatherApplication.
                val app = (context.applicationContext as WeatherApplication)
                if (!app.remoteConfig.getBoolean("set_alert_server_sync")) {
                    // remove this service if not needed anymore
                    cancelSync(context)
                }
            }
        }

        /**
         * Writes each message to logcat and to FileLog under the same tag.
         */
        fun log(msg: String) {
            Log.d(SyncAlertsWorker::class.java.simpleName, msg)
            FileLog.appendLine(SyncAlertsWorker::class.java.simpleName, msg)
        }

        fun cancelSync(context: Context) {
            Log.d(SyncAlertsWorker::class.java.simpleName, "removeSync() called")
            WorkManager.getInstance(context).cancelUniqueWork(SyncAlertsWorker::class.java.simpleName)
        }

        /**
         * REPLACE swaps out any existing schedule with the same name, so each call restarts the
         * initial delay. With 24 hours, the first run comes no earlier than 24 hours after this
         * call and then roughly every 24 hours, and only while a network is connected.
         */
        fun scheduleSync(context: Context) {
            Log.d(SyncAlertsWorker::class.java.simpleName, "setSync called")

            var constraintsB = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val syncWorker = PeriodicWorkRequest.Builder(SyncAlertsWorker::class.java, updateThresholdHours, TimeUnit.HOURS)
                .setConstraints(constraintsB)
                .setInitialDelay(updateThresholdHours, TimeUnit.HOURS)
                .build()

            val workManager = WorkManager.getInstance(context)
            workManager.enqueueUniquePeriodicWork(SyncAlertsWorker::class.java.simpleName, ExistingPeriodicWorkPolicy.REPLACE, syncWorker)
        }
    }
}
