/*
 * A broadcast receiver that dispatches on the action string of incoming intents. A found location
 * is forwarded to AlertManager, a disable request stops the location service, and a service
 * failure with reason 0 posts a permission notification. The permission request and permission
 * result actions run the permission flow. Tapping the notification broadcasts PERMISSION_REQUEST
 * back to this same receiver. That branch rewrites the incoming intent's action to
 * PERMISSION_RESULT before handing it to PermissionRequestActivity, and the PERMISSION_RESULT
 * branch restarts the service when nothing was denied. Every step is recorded through the
 * companion log, which writes to both logcat and FileLog.
 */
package com.solriria.weatherhere.alerts

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import com.solriria.weatherhere.R
import com.solriria.weatherhere.WeatherApplication
import com.solriria.weatherhere.location.LocationService
import com.solriria.weatherhere.util.FileLog
import com.solriria.weatherhere.util.PermissionRequestActivity

class LocationServiceReceiver : BroadcastReceiver() {

    /**
     * Builds a notification whose tap sends a PERMISSION_REQUEST broadcast to this receiver.
     */
    private fun showPermissionNotification(context: Context) {
        // This intent gets called when the user presses the notification.
        // It should request permission.
        val intent = Intent(
            context, LocationServiceReceiver::class.java
        ).setAction("com.solriria.weatherhere.PERMISSION_REQUEST")

        // FLAG_IMMUTABLE exists only from API 23 on. FLAG_UPDATE_CURRENT makes a repeated call
        // update the existing PendingIntent for request code 42 instead of creating another.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pressIntent = PendingIntent.getBroadcast(context, 42, intent, flags)

        val channelId = "permission_channel"
        // Notification channels exist only from Android O; registering the same channel id again
        // does not create a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            val name = "Permission Error"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val mChannel = NotificationChannel(channelId, name, importance)
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            val notificationManager = context
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }

        // User hasn't granted location permissions. Prompt them.
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.alert)
            .setContentTitle("Missing weather alert permissions")
            .setContentText("Press to authorize or disable")
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pressIntent)
            .setAutoCancel(true)

        // The fixed id 42 makes a new permission notification replace the earlier one instead of
        // stacking. setAutoCancel removes it once tapped.
        NotificationManagerCompat.from(context).apply {
            // notificationId is a unique int for each notification that you must define
            notify(42, builder.build())
        }
    }

    override fun onReceive(context: Context, originalIntent: Intent) {
        log("onReceive() called with: intent = [$originalIntent]")
        when (originalIntent.action) {
            "com.solriria.weatherhere.LOCATION_FOUND" -> {
                // Null when the extra is missing; sendLocationUpdate receives it as is.
                val location = originalIntent.getParcelableExtra<Location>("location")
                AlertManager.sendLocationUpdate(
                    context, "post", location
                )
                // Beta builds also post a plain-text body, but only when both a stored token and a
                // location exist. For example, token "abc" at 12.5, -3.25 sends "abc\n12.5,-3.25".
                if (WeatherApplication.isBeta) {
                    PreferenceManager.getDefaultSharedPreferences(context).getString(
                        "alertsToken", null
                    )?.let { token ->
                        location?.let {
                            AlertManager.sendRequestAsync(
                                "https://updates.example/update",
                                "post",
                                token + "\n" + location.latitude + "," + location.longitude
                            )
                        }
                    }
                }
            }
            "com.solriria.weatherhere.DISABLE_SERVICE" -> {
                log("onHandleWork: disable service")
                AlertsFragment.stopLocationService(context)
            }
            "com.solriria.weatherhere.SERVICE_FAILURE" -> {
                // A missing extra yields -1; only 0 is treated as a permission failure, and any
                // other value is just logged.
                val reason = originalIntent.getIntExtra(
                    "EXTRA_SERVICE_FAILURE_REASON", -1
                )
                if (reason == 0) {
                    log("onHandleWork: permission failure")
                    // Permission failure
                    showPermissionNotification(context)
                } else {
                    log("onHandleWork: failure for unknown reason")
                }
                log("isListening: ${LocationService.getInstance(context).isListening()}")
                // A fatal error is only logged here; no further action is taken.
                val isFatal = originalIntent.getBooleanExtra(
                    "EXTRA_IS_FATAL_ERROR", false
                )
                if (isFatal) {
                    log("onHandleWork: fatal error")
                }
            }
            "com.solriria.weatherhere.PERMISSION_REQUEST" -> {
                // Collects the permissions still missing, which are then described for the user
                // through AlertsFragment.
                val permissions = LocationService.getInstance(context).getMissingPermissions(true)
                // Reuses the received intent with its action rewritten, so the intent handed to
                // PermissionRequestActivity carries PERMISSION_RESULT for this receiver.
                // alwaysDisable carries DISABLE_SERVICE.
                originalIntent.action = "com.solriria.weatherhere.PERMISSION_RESULT"
                val alwaysDisable = Intent(
                    context, LocationServiceReceiver::class.java
                ).setAction("com.solriria.weatherhere.DISABLE_SERVICE")
                PermissionRequestActivity.requestPermissions(
                    context, originalIntent, alwaysDisable, permissions, null,
                    AlertsFragment.getPermissionDescriptions(permissions), true
                )
            }
            "com.solriria.weatherhere.PERMISSION_RESULT" -> {
                log("onHandleWork: permission result")
                // Logs each granted and each denied permission name separately.
                originalIntent.getStringArrayExtra("EXTRA_PERMISSIONS_GRANTED")
                    ?.forEach {
                        log("onHandleWork: granted = $it")
                    }
                originalIntent.getStringArrayExtra("EXTRA_PERMISSIONS_DENIED")
                    ?.forEach {
                        log("onHandleWork: denied = $it")
                    }

                // The service is restarted immediately, with alert sync, only when the denied
                // array is empty.
                originalIntent.getStringArrayExtra("EXTRA_PERMISSIONS_DENIED")
                    ?.isEmpty()!!.let {
                        if (it) {
                            AlertsFragment.startLocationService(context, immediate = true, syncAlerts = true)
                        }
                    }
            }
        }
    }

    companion object {
        /**
         * Sends each message both to logcat under this class's tag and into FileLog, the log the
         * dashboard displays.
         */
        fun log(msg: String) {
            Log.d("LocationServiceReceiver", msg)
            FileLog.appendLine("LocationServiceReceiver", msg)
        }
    }
}
