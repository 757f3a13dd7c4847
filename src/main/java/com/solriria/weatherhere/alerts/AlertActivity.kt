/*
 * Shows the details of one weather alert. onCreate takes the alert either as a serialized extra or
 * rebuilds a partial one from separate string extras, saves it in the view model's alert store and
 * shows it. A partial alert is shown at once in a loading state; the full alert is then fetched
 * and read back from the store for a second display. The binding is inflated in onCreate before
 * any show or bind call, since every view update goes through it. The nested receiver handles a
 * broadcast that hides an alert event for the rest of the day and removes its notification.
 */
package com.solriria.weatherhere.alerts

import alert.Alert
import android.annotation.SuppressLint
import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.solriria.weatherhere.R
import com.solriria.weatherhere.location.GeoLocator
import com.safedk.android.utils.Logger
import databinding.AlertBinding
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import app.weather.loader.AlertViewModel

class AlertActivity : AppCompatActivity() {
    companion object {
        class AlertReceiver: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Log.d("AlertReceiver", "onReceive() called with: intent = $intent")
                // The intent and the latitude and longitude extras must be present. A missing one
                // throws a NullPointerException, and a non-numeric coordinate throws a
                // NumberFormatException.
                val event = intent!!.getStringExtra("event")
                val locationName = intent.getStringExtra("locationName")
                val latitude = intent.getStringExtra("latitude")!!.toDouble()
                val longitude = intent.getStringExtra("longitude")!!.toDouble()
                // Only the literal name "autoLocation" is passed through unchanged; any other name
                // gets the prefix "Saved", so "Home" becomes "SavedHome". The notification id on
                // the last line still uses the raw name.
                val auto = locationName == "autoLocation"
                val loc: Location = GeoLocator.createLocation(latitude, longitude, if (auto) locationName else "Saved$locationName")
                val now = Calendar.getInstance()
                // Adds the time left until 23:59:59 today in local time. At 14:30:15 it adds 9 h,
                // 29 min and 44 s, so the event stays hidden until the end of the current day. The
                // largest term, 23 h in milliseconds, still fits in an Int.
                val time = System.currentTimeMillis() +
                        (23 - now.get(Calendar.HOUR_OF_DAY)) * 1000*60*60 +
                        (59 - now.get(Calendar.MINUTE)) * 1000*60 +
                        (59 - now.get(Calendar.SECOND)) * 1000
                AlertManager.hideAlertEvent(
                    context,
                    loc, event, time)
                val notificationManager = context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancel(AlertManager.notificationId(locationName, event))
            }
        }

        // startActivity wrapper that logs the call and skips a null intent
        @JvmStatic
        fun safedkStartActivity(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }
    }

    private lateinit var binding: AlertBinding
    private lateinit var alertLoader: AlertViewModel

    /**
     * Turns a timestamp with a numeric zone offset into a form like "Mar 05 at 3:05pm" followed by
     * the zone. Any parse failure, including a null parse result, returns the input string
     * unchanged.
     */
    private fun formatTime(time: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
            val outputFormat = SimpleDateFormat("MMM dd' at 'h:mma z", Locale.US)
            var out = outputFormat.format(inputFormat.parse(time)!!)
            out = out.replace("AM", "am")
            out = out.replace("PM", "pm")
            out
        } catch (e: Exception) {
            time
        }
    }

    @SuppressLint("SetTextI18n")
    private fun bindAlert(alert: Alert, isLoading: Boolean) {
        bindTitle(alert)
        if (alert.title == null) {
            binding.content.titleLabel.visibility = View.GONE
            binding.content.title.visibility = View.GONE
        } else {
            binding.content.titleLabel.visibility = View.VISIBLE
            binding.content.title.visibility = View.VISIBLE
            binding.content.title.text = alert.title
        }
        binding.content.areaDesc.text = alert.areaDesc
        // Every severity sets the text. Only EXTREME and SEVERE also change the text color; other
        // levels keep the layout's color.
        binding.content.severity.text = alert.severity.name
        binding.content.urgency.text = (alert.urgency?.name ?: "NA")
        when(alert.severity) {
            Alert.Severity.EXTREME -> {
                binding.content.severity.setTextColor(ContextCompat.getColor(
                    this,
                    R.color.warning))
                binding.content.severity.text = alert.severity.name
            }
            Alert.Severity.SEVERE -> {
                binding.content.severity.setTextColor(ContextCompat.getColor(
                    this,
                    R.color.watch))
                binding.content.severity.text = alert.severity.name
            }
            else -> {
                /* no op */
            }
        }
        // When there is no effective time, the field keeps whatever text it already had.
        val onset = alert.effective
        if (onset != null) {
            binding.content.effective.text = formatTime(onset)
        }
        val endingTime = alert.eventEndingTime
        val expires = alert.expires
        // The event ending time wins over expires. The label is changed only in that case, so an
        // expires value shows under the layout's default label.
        if (endingTime != null) {
            binding.content.endTimeLabel.text = "Ending:"
            binding.content.endTime.text = formatTime(endingTime)
        } else if (expires != null) {
            binding.content.endTime.text = formatTime(expires)
        }
        val description = alert.description
        if (description != null) {
            binding.content.description.text = description
        } else {
            // The fallback depends on isLoading: a partial alert still being fetched reads
            // "Loading...", while a finished load without a description reads as unavailable.
            binding.content.description.text = if (isLoading) "Loading..." else "Details unavailable. Alert may have expired."
        }
        val instruction = alert.instruction
        // A blank instruction hides both the label and the text, just as a null one does.
        if (instruction != null && instruction.isNotEmpty()) {
            binding.content.instructionLabel.visibility = View.VISIBLE
            binding.content.instruction.visibility = View.VISIBLE
            binding.content.instruction.text = alert.instruction
        } else {
            binding.content.instructionLabel.visibility = View.GONE
            binding.content.instruction.visibility = View.GONE
        }
    }

    private fun bindTitle(alert: Alert) {
        // A message type of exactly "Cancel" prefixes the toolbar title. For example, event "Flood
        // Warning" becomes "[CANCELED] Flood Warning".
        val canceled = if (alert.msgType == "Cancel") "[CANCELED] " else ""
        val title = canceled + alert.event
        setTitle(title)
    }

    private fun showAlert(alert: Alert?, isLoading: Boolean) {
        // A null alert hides the details and the map button and shows one message. isLoading picks
        // between the loading text and the unavailable text.
        if (alert == null) {
            binding.message.visibility = View.VISIBLE
            binding.message.text = if (isLoading) "Loading..." else "Alert unavailable or expired"
            binding.content.detailsLayout.visibility = View.GONE
            binding.mapButton.visibility = View.GONE
        } else {
            binding.message.visibility = View.GONE
            binding.content.detailsLayout.visibility = View.VISIBLE
            bindAlert(alert, isLoading)
            val polygon = alert.polygon
            // The map button is shown only when a polygon exists and reports isPolygon.
            if (polygon != null && polygon.isPolygon) {
                binding.mapButton.visibility = View.VISIBLE
                binding.mapButton.setOnClickListener { view -> openMap(alert, view) }
            }
        }
    }

    private fun openMap(alert: Alert?, view: View?) {
        val intent = Intent(this, AlertMapActivity::class.java)
        // The coordinates are copied from this activity's own intent, so they are null when the
        // launching intent had none. The alert goes in as a one-element array.
        intent.putExtra("latitude", this.intent.extras?.getString("latitude"))
        intent.putExtra("longitude", this.intent.extras?.getString("longitude"))
        intent.putExtra("alerts", arrayOf(alert))
        safedkStartActivity(this, intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = AlertBinding.inflate(
            layoutInflater
        )
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        alertLoader = ViewModelProvider(this).get(
            AlertViewModel::class.java
        )

        // for getSerializableExtra
        var alert: Alert? = intent.extras?.getSerializable("alert") as Alert?
        if (alert == null) {
            // Rebuilds the alert from separate string extras and marks it partial, so the code
            // below fetches the full version.
            alert = Alert()
            alert.isPartial = true
            alert.id = intent.getStringExtra("id")
            alert.event = intent.getStringExtra("event")
            alert.title = intent.getStringExtra("title")
            alert.msgType = intent.getStringExtra("msgType")
            alert.areaDesc = intent.getStringExtra("areaDesc")
            alert.setSeverity(intent.getStringExtra("severity"))
            alert.setUrgency(intent.getStringExtra("urgency"))
            alert.onset = intent.getStringExtra("onset")
            alert.expires = intent.getStringExtra("expires")
            alert.eventEndingTime = intent.getStringExtra("eventEndingTime")
            alert.matchedFIPS = intent.getStringExtra("fips")
        }

        // Without an id the alert can't be stored or fetched. The message set by showAlert is
        // replaced with a more specific error, and the method returns before anything touches the
        // store.
        if (alert.id == null) {
            showAlert(null, false)
            binding.message.text = "Sorry, something went wrong loading information for this alert."
            return
        }

        // save alert into store
        alertLoader.alertStore.addAlert(alert)

        // A partial alert is first shown in its loading state.
        if (alert.isPartial) {
            showAlert(alert, true)

            // load the full alert, then refresh view
            val onFinish: Runnable = Runnable { refreshAlert(alert) }
            // The same runnable runs on success and on failure, so the view always leaves the
            // loading state. refreshAlert reads the alert back from the store by id.
            alertLoader.fetchAlert(alert.id, onComplete = onFinish, onFailure = onFinish)
        } else {
            showAlert(alert, false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The non-null assertion requires a parent activity to be declared for this activity.
            val upIntent = NavUtils.getParentActivityIntent(this)!!
            // When the activity is the root of its task, or Up needs a new task, a synthetic back
            // stack is built so Up leads to the parent instead of leaving the app.
            if (NavUtils.shouldUpRecreateTask(this, upIntent) || isTaskRoot) {
                // Create a new back stack
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities()
            } else {
                // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance rather than
                // stacking a new one.
                upIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                NavUtils.navigateUpTo(this, upIntent)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun refreshAlert(alert: Alert) {
        // If the store has no entry for the id, updated is null and the unavailable message is
        // shown.
        val updated = alertLoader.alertStore.getAlert(alert.id)
        showAlert(updated, false)
    }
}
