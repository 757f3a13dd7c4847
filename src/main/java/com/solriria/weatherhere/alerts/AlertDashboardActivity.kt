/*
 * An activity that shows diagnostics for the location-based alert service and gives the user
 * controls over the file log. onCreate fills read-only fields from shared preferences and the
 * LocationService singleton. It then wires switches and buttons that call FileLog and persist
 * their choices as preference flags. updateLogViews re-reads the log after every action that can
 * change it. The registration status is fetched in a background coroutine and posted back with
 * runOnUiThread, because views may only be changed on the UI thread.
 */
package com.solriria.weatherhere.alerts

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.dialogs.TextDialog
import com.solriria.weatherhere.location.LocationService
import com.solriria.weatherhere.util.FileLog
import com.safedk.android.utils.Logger
import databinding.AlertDashboardBinding
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AlertDashboardActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or coroutine exists; showStatus in the companion
     * reaches into it, so it must be set before the status fetch completes.
     */
    private lateinit var binding: AlertDashboardBinding
    private lateinit var locationService: LocationService

    @SuppressLint("SetTextI18n")
    private fun updateLogViews() {
        // Decides from the switch state rather than FileLog.isOpen, so the text follows what the
        // user toggled.
        if (binding.fileLoggingSwitch.isChecked) {
            binding.logText.text = FileLog.getLogContents()
            binding.logTitleText.text = "Log: lines = ${FileLog.getLineCount()}"
        } else {
            binding.logTitleText.text = "Log"
            binding.logText.text = "Log disabled"
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AlertDashboardBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        locationService = LocationService.getInstance(this)

        // Shows "Unknown" when no token has been saved yet.
        binding.tokenText.text = preferences.getString(
            "alertsToken",
            "Unknown"
        )
        binding.serviceStatusText.text = if (locationService.isListening()) {
            "Enabled"
        } else {
            "Disabled"
        }
        // Filled only when a last location exists; otherwise the field keeps its layout default.
        locationService.getLastLocation()?.let {
            binding.locationText.text = "${it.latitude}, ${it.longitude}, " +
                    "accuracy: ${it.accuracy}, time: ${it.time}"
        }

        // Lets long log text scroll inside the TextView itself.
        binding.logText.movementMethod = ScrollingMovementMethod()

        // The state is set before the listener is attached, so this does not rewrite the
        // preference or call FileLog.init/stopLogging.
        binding.fileLoggingSwitch.isChecked = FileLog.isOpen()
        // Persists the choice under "fileLoggingEnabled", opens or closes the log, and allows
        // uploads only while logging is on.
        binding.fileLoggingSwitch.setOnCheckedChangeListener { button, isChecked ->
            preferences.edit().putBoolean(
                "fileLoggingEnabled", isChecked
            ).apply()
            if (isChecked) {
                FileLog.init(this)
            } else {
                FileLog.stopLogging()
            }
            binding.uploadLogButton.isEnabled = isChecked
            updateLogViews()
        }
        // Set before its listener is attached for the same reason as the logging switch, so the
        // preference is not rewritten.
        binding.logUploadSwitch.isChecked = FileLog.serverUploadEnabled
        binding.logUploadSwitch.setOnCheckedChangeListener { button, isChecked ->
            preferences.edit().putBoolean(
                "fileLogUploadEnabled", isChecked
            ).apply()
            FileLog.serverUploadEnabled = isChecked
        }
        binding.refreshButton.setOnClickListener {
            updateLogViews()
        }
        binding.viewLogButton.setOnClickListener {
            val dialog = TextDialog()
            dialog.newInstance(null, FileLog.getLogContents(), 1)
            dialog.show(supportFragmentManager, "Log")
        }
        binding.clearLogButton.setOnClickListener {
            FileLog.clearLog()
            updateLogViews()
        }
        // Starts out matching whether the log is open; the logging switch listener keeps it in
        // step afterwards.
        binding.uploadLogButton.isEnabled = FileLog.isOpen()
        binding.uploadLogButton.setOnClickListener {
            FileLog.scheduleUpload()
            // Polls with growing waits of 100, 200 … 1000 ms, up to 5500 ms in total, and stops as
            // soon as the line count reaches zero. The toast appears only if the log is empty at
            // the end; otherwise nothing is shown.
            GlobalScope.launch {
                for (i in 1..10) {
                    delay(i * 100L)
                    if (FileLog.getLineCount() == 0) {
                        break
                    }
                }
                if (FileLog.getLineCount() == 0) {
                    runOnUiThread {
                        Toast.makeText(
                            applicationContext,  "Uploaded", Toast.LENGTH_SHORT
                        ).show()
                        updateLogViews()
                    }
                }
            }
        }
        binding.deleteServerLogButton.setOnClickListener {
            FileLog.deleteFromServerAsync(this)
        }
        binding.emailLogButton.setOnClickListener {
            val log = FileLog.getLogContents()
            // A null log gets a toast instead of an empty email.
            if (log == null) {
                Toast.makeText(this, "No log", Toast.LENGTH_LONG).show()
            } else {
                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "message/rfc822"
                sendIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf("logs@mail.example"))
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Location Log")
                sendIntent.putExtra(Intent.EXTRA_TEXT, log)
                // The chooser lets the user pick which app sends the log.
                startActivitySafely(this, Intent.createChooser(sendIntent, "Send Email"))
            }
        }
        updateLogViews()

        // Runs the status fetch off the main thread.
        GlobalScope.launch {
            val status = AlertManager.fetchRegistrationStatus(applicationContext)
            runOnUiThread {
                showStatus(this@AlertDashboardActivity, status)
            }
        }
    }

    companion object {
        /**
         * From safedk.com
         */
        fun startActivitySafely(activity: Activity, intent: Intent?) {
            // Logs a marker line, then does nothing further when the intent is null.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            intent ?: return
            activity.startActivity(intent)
        }

        private fun showStatus(activity: AlertDashboardActivity, status: String?) {
            activity.binding.registrationStatusText.text = status
        }
    }
}
