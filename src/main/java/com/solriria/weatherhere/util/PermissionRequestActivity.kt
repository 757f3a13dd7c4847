/*
 * Runs a runtime permission request for a caller and reports the outcome through intents. A caller
 * uses requestPermissions, which packs the permissions, optional rationale text, a result intent
 * and an optional cancel intent into extras and starts this activity; all state travels in those
 * extras. onCreate either asks the system directly or shows a dialog-themed rationale screen. On
 * that screen OK relaunches the request without rationales and Cancel fires the cancel intent.
 * onRequestPermissionsResult splits the answers into granted and denied, adds both lists to the
 * result intent, fires it as a PendingIntent and closes without animation.
 */
package com.solriria.weatherhere.util

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import com.solriria.weatherhere.R
import com.safedk.android.utils.Logger
import text.StringUtil

class PermissionRequestActivity : FragmentActivity() {

    /**
     * Wraps an intent in the kind of PendingIntent its target needs: a broadcast when there is no
     * component or the target is a BroadcastReceiver, a service for a Service, and an activity for
     * any other class. The target class is looked up by name in this process, and if it cannot be
     * loaded, null is returned and nothing is sent. FLAG_IMMUTABLE is added only from API 23, the
     * level that introduced it.
     */
    private fun getPendingIntent(intent: Intent, context: Context): PendingIntent? {
        try {
            if (intent.component == null) {
                val flags = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                return PendingIntent.getBroadcast(context, 42, intent, flags)
            } else if (Service::class.java.isAssignableFrom(Class.forName(intent.component!!.className))) {
                val flags = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                return PendingIntent.getService(context, 42, intent, flags)
            } else if (BroadcastReceiver::class.java.isAssignableFrom(Class.forName(intent.component!!.className))) {
                val flags = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                return PendingIntent.getBroadcast(context, 42, intent, flags)
            } else {
                val flags = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                return PendingIntent.getActivity(context, 42, intent, flags)
            }
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Runs before super.onCreate because its answer decides the theme and layout. With
     * per-permission rationales, the two arrays must be the same length. An entry counts only if
     * it is not blank and the system reports that a rationale should be shown for its permission,
     * as it does after an earlier denial.
     */
    private fun shouldShowRationale(): Boolean {
        // a single rationale is always shown
        if (intent.hasExtra("EXTRA_RATIONALE")) {
            return true
        } // per-permission rationales are shown if any of them applies
        else if (intent.hasExtra("EXTRA_RATIONALES")) {
            val neededPermissions = intent.getStringArrayExtra("EXTRA_PERMISSIONS_NEEDED")
            val rationales = intent.getStringArrayExtra("EXTRA_RATIONALES")
            if (neededPermissions != null && rationales != null && neededPermissions.size == rationales.size) {
                for (i in rationales.indices) {
                    if (!StringUtil.isBlank(rationales[i]) && ActivityCompat.shouldShowRequestPermissionRationale(this, neededPermissions[i])) {
                        return true
                    }
                }
            }
        }
        return false
    }

    @SuppressLint("SetTextI18n")
    private fun appendRationale(rationale: String) {
        // Rationales build up in the permissionText view, separated by a blank line.
        val textView = findViewById<TextView>(R.id.permissionText)
        val text = textView.text
        if (text.isEmpty()) {
            textView.text = rationale
        } else {
            textView.text = textView.text.toString() + "\n\n" + rationale
        }
    }

    private fun showRationales(neededPermissions: Array<String>, rationales: Array<String>) {
        // Pairs each rationale with the permission at the same position and uses the same filter
        // as shouldShowRationale, so the text shown matches the decision made in onCreate.
        for (i in rationales.indices) {
            // Skip blank rationales
            if (!StringUtil.isBlank(rationales[i]) && ActivityCompat.shouldShowRequestPermissionRationale(this, neededPermissions[i])) {
                appendRationale(rationales[i])
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        //if at least one permission being asked has a rationale, show the rationale dialog
        val showRationale = shouldShowRationale()
        // The title and theme are set before super.onCreate so the dialog theme applies to the
        // window being created.
        if (showRationale) {
            setTitle("Reason for permissions")
            setTheme(R.style.Theme_Dialog)
        }
        super.onCreate(savedInstanceState)
        val neededPermissions = intent.getStringArrayExtra("EXTRA_PERMISSIONS_NEEDED")
        neededPermissions?.forEach { Log.d("PermissionReqActivity", "onCreate: requested permission: $it") }
        if (showRationale) {
            setContentView(R.layout.permission_request_activity)
            val activity = this
            // OK and Cancel each finish this instance; onOkClicked and onCancelClicked decide what
            // follows.
            findViewById<Button>(R.id.permissionOkButton).setOnClickListener { view -> onOkClicked(activity, neededPermissions, view) }
            findViewById<Button>(R.id.permissionCancelButton).setOnClickListener { view -> onCancelClicked(activity, view) }

            //handle rationale as a single string
            if (intent.hasExtra("EXTRA_RATIONALE")) {
                val rationale = intent.getStringExtra("EXTRA_RATIONALE")
                appendRationale(rationale!!)
            } // handle rationales as a string array, one per permission
            else if (intent.hasExtra("EXTRA_RATIONALES")) {
                val rationales = intent.getStringArrayExtra("EXTRA_RATIONALES")
                showRationales(neededPermissions!!, rationales!!)
            }
        } else {
            // With no rationale and no permissions, the activity finishes without sending the
            // result intent.
            if (neededPermissions == null || neededPermissions.size == 0) {
                Log.d("PermissionReqActivity", "No permissions requested")
                finish()
                return
            }
            Log.d("PermissionReqActivity", "Requesting permissions")
            // The system's answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, neededPermissions, 42)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // sort the requested permissions into granted and denied
        val granted = ArrayList<String>()
        val denied = ArrayList<String>()
        // permissions and grantResults are parallel arrays, and any result other than
        // PERMISSION_GRANTED counts as denied.
        for (i in grantResults.indices) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i])
            } else {
                denied.add(permissions[i])
            }
        }

        // check to see if a result intent was passed that should be called after completion of permission request
        var resultIntent: Intent? = null
        // apply stores the extra in resultIntent while the null test runs, so the else branch can
        // use it.
        if (intent.getParcelableExtra<Intent>("EXTRA_RESULT_INTENT").apply { resultIntent = this } == null) {
            Log.d("PermissionReqActivity", "No callback")
        } else {
            resultIntent!!.putExtra("EXTRA_PERMISSIONS_GRANTED", granted.toTypedArray())
            resultIntent!!.putExtra("EXTRA_PERMISSIONS_DENIED", denied.toTypedArray())
            // If getPendingIntent cannot resolve the target it returns null, and nothing is sent.
            getPendingIntent(resultIntent!!, this)?.send()
        }
        finish()
        // Passing 0 for both animations closes the activity without a transition.
        overridePendingTransition(0, 0)
    }

    companion object {

        /**
         * Finishes this instance and starts a new one carrying only the permissions and the result
         * intent. The new instance has no rationale extras, so it goes straight to the system
         * request.
         */
        private fun onOkClicked(activity: PermissionRequestActivity, neededPermissions: Array<String>?, v: View) {
            activity.finish()
            // request the permissions again, this time without a rationale
            val resultIntent = activity.intent.getParcelableExtra<Intent>("EXTRA_RESULT_INTENT")
            requestPermissions(activity, resultIntent!!, neededPermissions = neededPermissions!!, isFromOutsideActivityContext = false)
        }

        private fun onCancelClicked(activity: PermissionRequestActivity, view: View) {
            activity.finish()
            // Without a cancel intent, Cancel just closes the screen; with one, that intent is
            // delivered through getPendingIntent like a result.
            if (activity.intent.hasExtra("EXTRA_CANCEL_INTENT")) {
                val cancelIntent = activity.intent.getParcelableExtra<Intent>("EXTRA_CANCEL_INTENT")
                val pendingIntent = activity.getPendingIntent(cancelIntent!!, activity)
                pendingIntent?.send()
            }
        }

        /**
         * This is the entry point for callers. Set isFromOutsideActivityContext when context is
         * not an Activity, because starting an activity from such a context needs
         * FLAG_ACTIVITY_NEW_TASK.
         */
        fun requestPermissions(
            context: Context,
            resultIntent: Intent,
            cancelIntent: Intent? = null,
            neededPermissions: Array<String>,
            rationale: String? = null,
            rationales: Array<String>? = null,
            isFromOutsideActivityContext: Boolean
        ) {
            Log.d(
                "PermissionReqActivity",
                "requestPermissions: neededPermissions =  [$neededPermissions], isFromOutsideActivityContext = [$isFromOutsideActivityContext], rational = [$rationale], rationals = [$rationales]"
            )
            val permReqIntent = Intent(context, PermissionRequestActivity::class.java)
            permReqIntent.putExtra("EXTRA_PERMISSIONS_NEEDED", neededPermissions)
            if (isFromOutsideActivityContext) {
                permReqIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (rationale != null) {
                permReqIntent.putExtra("EXTRA_RATIONALE", rationale)
            }
            if (rationales != null) {
                permReqIntent.putExtra("EXTRA_RATIONALES", rationales)
            }
            // The result intent is always attached; onOkClicked reads it back to relaunch the
            // request.
            permReqIntent.putExtra("EXTRA_RESULT_INTENT", resultIntent)
            if (cancelIntent != null) {
                permReqIntent.putExtra("EXTRA_CANCEL_INTENT", cancelIntent)
            }
            startActivityWithLogging(context, permReqIntent)
        }

        /**
         * Logs a fixed marker line through Logger before the null check, then starts the activity;
         * a null intent starts nothing.
         */
        fun startActivityWithLogging(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) return

            context.startActivity(intent)
        }
    }
}
