/*
 * Shows weather alerts as a scrolling list of sections, one for the device's current location and
 * one for each saved place that is alerting, and lets the user turn alerts on or off for each.
 * Each reload builds a flag array of which saved places to show, downloads alerts for those places
 * and for the device location, then rebuilds or patches the shared alerts list once every download
 * has reported back. That list holds a HeaderAlert followed by its alert or message rows, and
 * AlertAdapter renders it directly. Turning on automatic location alerts first gathers permissions
 * through a one-shot broadcast receiver and then starts LocationService and scheduled syncing.
 */
package com.solriria.weatherhere.alerts

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.StationMapDialog
import app.dialogs.TextDialog
import app.weather.loader.AlertViewModel
import app.weather.loader.FipsViewModel
import alert.Alert
import alert.Point
import analytics.EventTimer
import com.solriria.weatherhere.R
import com.solriria.weatherhere.location.LocationService
import com.solriria.weatherhere.location.LocationsFragment
import com.solriria.weatherhere.model.WLocation
import com.solriria.weatherhere.util.PermissionRequestActivity
import databinding.AlertsBinding
import ui.ForecastSource

class AlertsFragment : Fragment(), ForecastSource {
    /**
     * Set in onCreateView and cleared in onDestroyView; the binding getter throws between those
     * calls.
     */
    private var _binding: AlertsBinding? = null
    private lateinit var alertLoader: AlertViewModel
    private lateinit var fipsLoader: FipsViewModel
    /**
     * Tracks each reload by its key so that download callbacks and the final list update can check
     * whether their reload is still running.
     */
    private val alertCache = EventTimer()
    private lateinit var locationService: LocationService
    private lateinit var locations: Array<WLocation>
    private lateinit var sp: SharedPreferences
    private lateinit var fipsCache: SharedPreferences

    private val binding: AlertsBinding
        get() = _binding!!

    /**
     * Shared with AlertAdapter, so every change here must be followed by a notify call on the
     * adapter. Sections are ordered by locationIndex, with the current location (-1) first.
     */
    private val alerts: MutableList<Alert> = ArrayList()

    inner class MessageAlert(val message: String) : Alert()

    /**
     * locationIndex is -1 for the current location or an index into locations. alertCount is the
     * number of rows after this header that belong to it (1 when a MessageAlert stands in), and
     * removeHeader relies on it.
     */
    inner class HeaderAlert(val name: String, val locationIndex: Int, val alertCount: Int) : Alert()

    inner class AlertAdapter(private val alerts: List<Alert>) : RecyclerView.Adapter<AlertAdapter.AlertViewHolder>() {

        inner class AlertViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val cardView: View = v
            val eventView: TextView = itemView.findViewById(R.id.alertListEvent)
            val areaView: TextView = itemView.findViewById(R.id.alertListArea)
            val titleView: TextView = itemView.findViewById(R.id.alertListTitle)
            val urgencyView: TextView = itemView.findViewById(R.id.alertListUrgency)
            val severityView: TextView = itemView.findViewById(R.id.alertListSeverity)
        }

        // Finds the header that precedes the given alert in the list
        private fun findHeader(alert: Alert): HeaderAlert? {
            var header: HeaderAlert? = null
            for (item in alerts) {
                if (item is HeaderAlert) {
                    // The last header seen before the alert wins. Alerts are matched by identity,
                    // so equal alerts in two sections still find their own header.
                    header = item
                } else if (item === alert) {
                    return header
                }
            }
            return null
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): AlertViewHolder {
            val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.alert_card, parent, false)
            return AlertViewHolder(v)
        }

        override fun onBindViewHolder(holder: AlertViewHolder, i: Int) {
            // Recycled holders keep the visibility, padding and click listener of the last row
            // they showed. Each branch therefore sets all of them again.
            val view = holder.cardView as CardView
            val alert = alerts[i]

            if (alert is HeaderAlert) {
                view.useCompatPadding = false
                holder.eventView.visibility = View.VISIBLE
                holder.areaView.visibility = View.GONE
                holder.titleView.visibility = View.GONE
                holder.eventView.text = alert.name
                view.setCardBackgroundColor(ContextCompat.getColor(context!!, R.color.info))
                holder.itemView.setOnClickListener(null)
            } else if (alert is MessageAlert) {
                view.useCompatPadding = true
                holder.eventView.visibility = View.GONE
                holder.areaView.visibility = View.VISIBLE
                holder.titleView.visibility = View.GONE
                holder.areaView.text = alert.message
                view.setCardBackgroundColor(ContextCompat.getColor(context!!, R.color.app_bg_alt))
                holder.itemView.setOnClickListener(null)
            } else {
                view.useCompatPadding = true

                holder.eventView.visibility = View.VISIBLE
                holder.areaView.visibility = View.VISIBLE
                holder.titleView.visibility = View.VISIBLE
                holder.eventView.text = alert.event
                holder.areaView.text = String.format("Areas affected: %s", alert.areaDesc)

                // Shortens titles that repeat the event name. For example, "Flood Warning issued
                // at noon" has "issued" at some index; substring(index + 1) gives "ssued at noon",
                // and the "I" prefix restores "Issued at noon".
                if (alert.title != null && alert.title!!.contains("${alert.event} issued")) {
                    val index = alert.title!!.indexOf("issued")
                    holder.titleView.text = String.format("I%s", alert.title!!.substring(index + 1))
                } else {
                    holder.titleView.text = alert.title
                }

                holder.urgencyView.text = alert.urgency.name
                holder.severityView.text = alert.severity.name
                view.setCardBackgroundColor(ContextCompat.getColor(context!!, R.color.app_bg_alt))

                holder.itemView.setOnClickListener { _ ->
                    val intent = Intent(context, AlertActivity::class.java)

                    // The position is read at click time, not from i, because inserts and removals
                    // shift rows after binding.
                    val header = findHeader(alerts[holder.bindingAdapterPosition])
                    if (header != null) {
                        // A header index of -1 means the current-location section. If there is no
                        // fix yet, the activity gets no coordinates.
                        if (header.locationIndex == -1) {
                            val location = LocationService.getInstance(context).lastLocation
                            if (location != null) {
                                intent.putExtra("latitude", location.latitude.toString())
                                intent.putExtra("longitude", location.longitude.toString())
                            }
                        } else {
                            val location = locations[header.locationIndex]
                            intent.putExtra("latitude", location.latitude.toString())
                            intent.putExtra("longitude", location.longitude.toString())
                        }
                    }

                    intent.putExtra("alert", alerts[holder.bindingAdapterPosition])
                    startActivity(intent)
                }
            }
        }

        override fun getItemCount(): Int {
            return alerts.size
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = AlertsBinding.inflate(inflater, container, false)

        return binding.root
    }

    // As a tab of the main screen: the alerts follow the saved places and the device, not the
    // place that the other tabs show.
    override fun getName() = "alerts"
    override fun load(location: Location?, reload: Boolean) {}
    override fun onVisible(location: Location?) {}
    override fun isLoading() = _binding?.progressLayout?.visibility == View.VISIBLE
    override fun setNoContent() {}
    override fun setSearching() {}
    override fun toggleFilters() {}
    override fun closeFilters() {}
    override fun isFiltersOpen() = false

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun onAlertSwitchChanged(button: CompoundButton, b: Boolean) {
        // The guard skips calls where the switch only mirrors the service state, for example when
        // the code sets isChecked to match isListening.
        if (locationService.isListening != b) {
            if (b) {
                binding.infoButton.visibility = View.GONE
                requestPermissions(requireContext(), true)
            } else {
                stopLocationService(requireContext())
                // Asks AlertManager to delete the automatic location with an empty Location, then
                // rebuilds the list without the current-location section.
                AlertManager.sendLocationUpdate(context, "delete", Location("autoLocation"))
                reloadAlerts(true)
            }
        }
    }

    private fun showCurrentLocationDialog(view: View) {
        val bundle = Bundle()
        bundle.putString("label", "You are here!")
        bundle.putParcelable("location", locationService.lastLocation)

        val dialog = StationMapDialog()
        dialog.arguments = bundle
        dialog.show(childFragmentManager, null)
    }

    private fun onLocationAlertToggled(button: CompoundButton, b: Boolean) {
        // The switch applies to whichever saved place the spinner shows. Selecting a place also
        // sets this switch, and the isAlerting check below turns that into a no-op.
        val i = binding.locationSpinner.selectedItemPosition
        val location = locations[i]

        if (location.isAlerting != b) {
            location.isAlerting = b

            val prefs = requireContext().getSharedPreferences("locations", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            // The whole location is written back at its own index in the "locations" preferences
            // so the flag survives restarts.
            location.saveToPreferences(editor, i)
            editor.apply()

            binding.infoButton.visibility = View.GONE

            AlertManager.sendLocationUpdate(context, if (location.isAlerting) "post" else "delete", location.location)

            reloadAlerts(true)

            // Syncing stops only when neither automatic location nor any saved place is alerting.
            // Turning a place off while others still alert leaves the schedule as it is.
            if (!binding.alertSwitch.isChecked && locations.none { it.isAlerting }) {
                SyncAlertsWorker.cancelSync(requireContext())
            } else if (b) {
                SyncAlertsWorker.scheduleSync(requireContext())
            }
        }
    }

    private fun onShowAllToggled(button: CompoundButton, b: Boolean) {
        sp.edit().putBoolean("showAllLocations", b).apply()

        // With rebuild false, existing sections stay and only missing ones are added or dropped,
        // so the list animates instead of jumping.
        reloadAlerts(false)
    }

    private fun showAlertInfo(view: View) {
        val dialog = TextDialog()
        dialog.newInstance(null, "Weather alerts will show as push notifications in your status bar as they become available from NOAA.\n\nYou can choose what location(s) you want to receive alerts for. You can use your saved locations, or allow the app to detect your location automatically. Or both", 0)
        dialog.show(childFragmentManager, null)
    }

    @SuppressLint("SetTextI18n")
    private fun downloadAlerts(includeCurrent: Boolean, alerting: Array<Boolean>, key: String, after: () -> Unit) {
        binding.progressLayout.visibility = View.VISIBLE

        var total = 0
        var complete = 0

        // Called once per location. total counts the locations still pending. For example, with
        // the current location and two saved places, total starts at 3; the callbacks show "1 of
        // 3" and then "2 of 3", and the third reaches 0, hides the progress views and runs
        // after().
        fun onLocationDownloaded() {
            // A download can finish after the fragment is detached, and then the views must not be
            // touched.
            if (context == null) return

            if (!alertCache.isRunning(key)) {
                total--
                if (total <= 0) {
                    binding.progressText.visibility = View.GONE
                    binding.progressLayout.visibility = View.GONE

                    after()
                } else {
                    complete++
                    binding.progressText.text = "$complete of ${complete + total} downloaded"
                }
            }
        }

        // The counter appears only if loading still runs 100 ms later, so fast loads never flash
        // it.
        binding.alertList.postDelayed({
            if (binding.progressLayout.visibility == View.VISIBLE)
                binding.progressText.visibility = View.VISIBLE
        }, 100)

        if (includeCurrent) {
            total++
            binding.progressText.text = "$complete of ${complete + total} downloaded"

            // With no location fix, the current-location slot counts as done once the saved
            // locations' downloads are counted too (below), so it cannot end the wait early.
            if (locationService.lastLocation != null) {
                val location: Location = locationService.lastLocation
                fetchAlerts(location) {
                    onLocationDownloaded()
                }
            }
        }

        for (i in alerting.indices) {
            if (alerting[i]) {
                total++
                binding.progressText.text = "$complete of ${complete + total} downloaded"

                val location: Location = locations[i].location
                fetchAlerts(location) {
                    onLocationDownloaded()
                }
            }
        }

        // Runs after the loop so that total already includes the saved places. The
        // current-location slot is then counted down without a download.
        if (includeCurrent && locationService.lastLocation == null) {
            onLocationDownloaded()
        }
    }

    /**
     * The FIPS lookup comes first, cached through fipsCache, because the alert query needs it. On
     * success, after gets the store's alerts for the point; on failure, it gets null.
     */
    private fun fetchAlerts(location: Location, after: (Array<Alert>?) -> Unit) {
        val point = Point(location.latitude, location.longitude)

        fipsLoader.loadFips(point, fipsCache) {
            val fips = fipsLoader.getFips(point)

            alertLoader.fetchAlertsByGps(point, fips, {
                val alerts = alertLoader.alertStore.alertsForPoint(point, fips)
                after(alerts)
            }, { after(null) })
        }
    }

    /**
     * Removes the header and its alertCount rows. For example, a header at position 4 with 3
     * alerts clears positions 4 to 7. If there is no header for the index, nothing happens.
     */
    private fun removeHeader(locationIndex: Int) {
        for (i in alerts.indices) {
            val alert = alerts[i]
            if (alert is HeaderAlert && alert.locationIndex == locationIndex) {
                alerts.subList(i, i + 1 + alert.alertCount).clear()
                binding.alertList.adapter?.notifyItemRangeRemoved(i, alert.alertCount + 1)
                break
            }
        }
    }

    private fun hasHeader(location: Int): Boolean {
        for (alert in alerts) {
            if (alert is HeaderAlert && alert.locationIndex == location) {
                return true
            }
        }

        return false
    }

    /**
     * Each section has at least one row after its header. A null list shows the message or an
     * error text, and an empty list shows the message or "No alerts". In both cases the header's
     * count is 1.
     */
    private fun buildAlerts(name: String, alerts: Array<Alert>?, locationIndex: Int, message: String?): List<Alert> {
        return if (alerts == null) {
            listOf(HeaderAlert(name, locationIndex, 1), MessageAlert(message ?: "Error loading alerts"))
        } else if (alerts.isEmpty()) {
            listOf(HeaderAlert(name, locationIndex, 1), MessageAlert(message ?: "No alerts"))
        } else {
            listOf(HeaderAlert(name, locationIndex, alerts.size)) + alerts
        }
    }

    /**
     * Puts the section before the first header with a larger locationIndex, or at the end. For
     * example, with headers -1, 0 and 2, a section for 1 goes just before header 2.
     */
    private fun insertAlerts(list: List<Alert>) {
        Log.d("AlertsFragment", "Adding alerts for: ${(list[0] as HeaderAlert).name}, at index: ${(list[0] as HeaderAlert).locationIndex}")

        var index = alerts.size
        for ((i, alert) in alerts.withIndex()) {
            if (alert is HeaderAlert && (list[0] as HeaderAlert).locationIndex < alert.locationIndex) {
                index = i
                break
            }
        }

        alerts.addAll(index, list)

        binding.alertList.adapter?.notifyItemRangeInserted(index, list.size)

        // A section added at the top may be off screen, so the list scrolls to show it.
        if (index == 0)
            binding.alertList.smoothScrollToPosition(0)
    }

    @SuppressLint("SetTextI18n")
    @Synchronized
    private fun reloadAlerts(rebuild: Boolean) {
        alertCache.resetAll()

        binding.progressLayout.visibility = View.GONE
        binding.progressText.visibility = View.GONE

        // When "show all" is checked, every saved place is included whatever its own flag.
        val alerting = Array(locations.size) { i -> if (binding.showAllCheckBox.isChecked) true else locations[i].isAlerting }

        // With nothing to show, the list is cleared and the message is set in the callback, after
        // the list update has run.
        if (!binding.alertSwitch.isChecked && alerting.none { it }) {
            rebuildAlerts(false, alerting) {
                binding.progressText.text = "No alerting locations"
                binding.progressText.visibility = View.VISIBLE
            }
            return
        }

        // Key of this reload; a newer reload resets the tracker so stale downloads are ignored
        val key = alerting.toString()
        alertCache.track(key, true)

        // The current-location section is included only while the automatic location switch is on.
        downloadAlerts(binding.alertSwitch.isChecked, alerting, key) {
            // The list is updated only if alertCache no longer reports this key as running. After
            // the update, the key is tracked as stopped.
            if (!alertCache.isRunning(key))
                updateAlerts(binding.alertSwitch.isChecked, alerting, rebuild) {
                    alertCache.track(key, false)
                }
        }
    }

    private fun updateAlerts(includeCurrent: Boolean, alerting: Array<Boolean>, rebuild: Boolean, after: () -> Unit) {
        if (rebuild) {
            rebuildAlerts(includeCurrent, alerting, after)
        } else {
            addAlerts(includeCurrent, alerting, after)
        }
    }

    /**
     * Sections are compared with the flags: missing sections are added from the alert store and
     * sections no longer wanted are removed. Sections already present are not refreshed.
     */
    private fun addAlerts(includeCurrent: Boolean, alerting: Array<Boolean>, after: () -> Unit) {
        if (includeCurrent) {
            if (!hasHeader(-1)) {
                if (locationService.lastLocation == null) {
                    insertAlerts(buildAlerts("Current Location", null, -1, "No location yet"))
                } else {
                    insertAlerts(buildAlerts("Current Location", alertLoader.alertStore.alertsForLocation(locationService.lastLocation), -1, null))
                }
            }
        } else {
            removeHeader(-1)
        }

        for (i in alerting.indices) {
            if (alerting[i]) {
                if (!hasHeader(i)) {
                    insertAlerts(buildAlerts(locations[i].displayName, alertLoader.alertStore.alertsForWLocation(locations[i]), i, null))
                }
            } else {
                removeHeader(i)
            }
        }

        // ItemAnimator.isRunning with a listener calls it once the current animations end, or
        // right away if none are running.
        binding.alertList.itemAnimator?.isRunning {
            after()
        }
    }

    /**
     * The list is refilled from the alert store in section order and redrawn in one step with a
     * layout animation. Nothing is downloaded here.
     */
    private fun rebuildAlerts(includeCurrent: Boolean, alerting: Array<Boolean>, after: () -> Unit) {
        alerts.clear()

        if (includeCurrent) {
            if (locationService.lastLocation == null) {
                alerts.addAll(buildAlerts("Current Location", null, -1, "No location yet"))
            } else {
                alerts.addAll(buildAlerts("Current Location", alertLoader.alertStore.alertsForLocation(locationService.lastLocation), -1, null))
            }
        }

        for (i in alerting.indices) {
            if (alerting[i]) {
                alerts.addAll(buildAlerts(locations[i].displayName, alertLoader.alertStore.alertsForWLocation(locations[i]), i, null))
            }
        }

        binding.alertList.adapter?.notifyDataSetChanged()
        binding.alertList.scrollToPosition(0)
        binding.alertList.scheduleLayoutAnimation()

        binding.alertList.itemAnimator?.isRunning {
            after()
        }
    }

    @SuppressLint("CommitPrefEdits", "SetTextI18n")
    private fun setupViews() {
        // The switch state is set before its listener is attached, so this call does not trigger a
        // permission request.
        binding.alertSwitch.isChecked = locationService.isListening
        binding.alertSwitch.setOnCheckedChangeListener { button, b -> onAlertSwitchChanged(button, b) }

        binding.currentLocationButton.visibility = if (locationService.lastLocation == null) View.GONE else View.VISIBLE
        binding.locationHintView.visibility = if (locationService.lastLocation == null) View.VISIBLE else View.GONE
        binding.currentLocationButton.setOnClickListener { view -> showCurrentLocationDialog(view) }

        // With no saved places, the spinner shows a single placeholder and both the spinner and
        // the place switch are disabled, so locations is never indexed.
        val items = if (locations.isEmpty())
            arrayOf("No Locations")
        else
            Array(locations.size) { i -> locations[i].displayName }

        val adapter = ArrayAdapter<String?>(requireContext(), android.R.layout.simple_spinner_dropdown_item, items)
        binding.locationSpinner.adapter = adapter
        if (locations.isEmpty()) {
            binding.locationSpinner.isEnabled = false
            binding.locationAlertSwitch.isEnabled = false
        }
        binding.locationSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                Log.d("AlertsFragment", "onItemSelected: $i")

                if (locations.isNotEmpty()) {
                    binding.locationAlertSwitch.isChecked = locations[i].isAlerting
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }
        }
        binding.locationAlertSwitch.setOnCheckedChangeListener { button, b -> onLocationAlertToggled(button, b) }

        binding.showAllCheckBox.isChecked = sp.getBoolean("showAllLocations", false)
        binding.showAllCheckBox.setOnCheckedChangeListener { button, b -> onShowAllToggled(button, b) }

        // The explanation button is shown only while nothing is alerting, which is the first-use
        // state. The toggle handlers hide it once alerts are turned on.
        if (!binding.alertSwitch.isChecked && locations.none { it.isAlerting })
            binding.infoButton.visibility = View.VISIBLE
        else
            binding.infoButton.visibility = View.GONE

        binding.infoButton.setOnClickListener { view -> showAlertInfo(view) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Preferences, the location service and the saved places must be ready before setupViews,
        // which reads all of them.
        sp = requireContext().getSharedPreferences("alerts", Context.MODE_PRIVATE)
        fipsCache = requireContext().getSharedPreferences("fips", Context.MODE_PRIVATE)

        locationService = LocationService.getInstance(context)

        locations = LocationsFragment.getLocations(requireContext())

        setupViews()

        // The view models are scoped to the activity, so their alert store and FIPS data are
        // shared with other screens and survive this fragment's view.
        alertLoader = ViewModelProvider(requireActivity()).get(AlertViewModel::class.java)
        fipsLoader = ViewModelProvider(requireActivity()).get(FipsViewModel::class.java)

        binding.alertList.layoutManager = LinearLayoutManager(context)
        // The adapter wraps the same alerts list that the add and rebuild methods change.
        binding.alertList.adapter = AlertAdapter(alerts)

        reloadAlerts(false)
    }

    /**
     * If permissions are missing, a receiver is registered and the request is handed to
     * PermissionRequestActivity, which reports back by broadcasting onSuccess or onFailure.
     * Otherwise alerts start right away.
     */
    private fun requestPermissions(context: Context, fromUser: Boolean) {
        var missingPermissions = locationService.getMissingPermissions(true)

        if (missingPermissions.isNotEmpty()) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(receiverContext: Context, intent: Intent) {
                    Log.d("PermissionReceiver", "onReceive called with intent[$intent]")

                    when (intent.action) {
                        "com.solriria.weatherhere.PERMISSION_RESULT" -> {
                            intent.getStringArrayExtra("EXTRA_PERMISSIONS_GRANTED")?.indices?.forEach {
                                Log.d("PermissionReceiver", "onReceive: granted = ${intent.getStringArrayExtra("EXTRA_PERMISSIONS_GRANTED")!![it]}")
                            }

                            intent.getStringArrayExtra("EXTRA_PERMISSIONS_DENIED")?.indices?.forEach {
                                Log.d("PermissionReceiver", "onReceive: denied = ${intent.getStringArrayExtra("EXTRA_PERMISSIONS_DENIED")!![it]}")
                            }

                            // Even with nothing denied, some permissions can still be missing
                            // after the staged request below. In that case this receiver is
                            // removed and a new round asks for the rest.
                            if (intent.getStringArrayExtra("EXTRA_PERMISSIONS_DENIED")!!.isEmpty()) {
                                missingPermissions = locationService.getMissingPermissions(true)
                                if (missingPermissions.isEmpty()) {
                                    startLocationService(context, true, true)
                                    reloadAlerts(true)

                                } else {
                                    context.unregisterReceiver(this)
                                    requestPermissions(context, false)
                                    // Returning here skips the unregister at the end of onReceive,
                                    // since this receiver was already removed just above.
                                    return
                                }
                            } else {
                                // Any denial turns the switch back off and explains every
                                // permission that is still missing.
                                binding.alertSwitch.isChecked = false

                                val descriptions = getPermissionDescriptions(missingPermissions)
                                var text = "\nPlease give access to all permissions to use location based alerts.\n\n" +
                                        "If you deny more than once Android will not allow the app to request again and you will have to enable the permissions manually " +
                                        "in the device settings to use this feature."
                                for (i in descriptions.indices)
                                    text += "\n\n${descriptions[i]}"

                                val dialog = TextDialog().newInstance(null, text, 1)

                                // show throws IllegalStateException if the fragment manager has
                                // already saved its state. Such failures are only logged.
                                try {
                                    dialog.show(parentFragmentManager, "textDialog")
                                } catch (e: IllegalStateException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                        "com.solriria.weatherhere.DISABLE_SERVICE" -> {
                            binding.alertSwitch.isChecked = false
                        }
                    }

                    context.unregisterReceiver(this)
                }
            }

            val filter = IntentFilter("com.solriria.weatherhere.PERMISSION_RESULT")
            filter.addAction("com.solriria.weatherhere.DISABLE_SERVICE")
            // From Android 14 on, a receiver registered at run time must say who may reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else
                context.registerReceiver(receiver, filter)

            val onSuccess = Intent("com.solriria.weatherhere.PERMISSION_RESULT")
            val onFailure = Intent("com.solriria.weatherhere.DISABLE_SERVICE")

            // From Android 10 on, background location is asked for first without activity
            // recognition, together with a hint toast. Activity recognition comes in the next
            // round, triggered from the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    missingPermissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION) &&
                    missingPermissions.contains(Manifest.permission.ACTIVITY_RECOGNITION)) {
                val requested = missingPermissions.subtract(listOf(Manifest.permission.ACTIVITY_RECOGNITION)).toTypedArray()

                PermissionRequestActivity.requestPermissions(context, onSuccess, onFailure, requested, null, null, false)

                Toast.makeText(context, "Please allow all the time location", Toast.LENGTH_LONG).show()

                return
            }

            PermissionRequestActivity.requestPermissions(context, onSuccess, onFailure, missingPermissions, null, null, false)
        } else {
            // Setting the switch while isListening is still false goes through
            // onAlertSwitchChanged before the service starts.
            binding.alertSwitch.isChecked = true

            startLocationService(context, true, true)
            reloadAlerts(true)
        }
    }

    companion object {
        /**
         * Returns one text per permission, in the same order. A permission without an entry gives
         * an empty string, which still adds a blank paragraph to the denial dialog.
         */
        fun getPermissionDescriptions(missingPermissions: Array<String>) = Array(missingPermissions.size) { i ->
            when (missingPermissions[i]) {
                Manifest.permission.ACCESS_BACKGROUND_LOCATION -> "Background Location\n\n" +
                        "To provide location based alerts the app needs to know when your location changes even when your not not using the app."
                Manifest.permission.ACCESS_FINE_LOCATION -> "Location\n\n" +
                        "The basic permission needed for location based alerts."
                Manifest.permission.ACTIVITY_RECOGNITION -> "Activity Recognition\n\n" +
                        "Activity information improves battery life by reducing how frequently the app checks your location based on your activity."
                else -> ""
            }
        }

        /**
         * immediate asks for a high-priority fix when listening starts. Location results and
         * service failures come back as broadcasts to LocationServiceReceiver.
         */
        fun startLocationService(context: Context, immediate: Boolean, syncAlerts: Boolean) {
            val successIntent = Intent(context, LocationServiceReceiver::class.java)
            successIntent.action = "com.solriria.weatherhere.LOCATION_FOUND"
            val failureIntent = Intent(context, LocationServiceReceiver::class.java)
            failureIntent.action = "com.solriria.weatherhere.SERVICE_FAILURE"

            val settings = LocationService.Settings()
            settings.minChangeInMeters = 100f
            settings.accuracyMeters = 100f
            settings.useActivityRecognition = true
            settings.requiresNetwork = true
            settings.useGpsProvider = true
            settings.doHighPriorityUpdateWhenStarting = immediate

            val locationService = LocationService.getInstance(context)
            // The settings and both callbacks are saved before startListening, so the service
            // starts with them.
            locationService.saveSettings(settings)

            locationService.setLocationChangedCallback(successIntent)
            locationService.setServiceFailureCallback(failureIntent)

            locationService.startListening()

            if (syncAlerts)
                SyncAlertsWorker.scheduleSync(context)
        }

        fun stopLocationService(context: Context) {
            val locationService = LocationService.getInstance(context)
            // The failure callback is cleared before stopping.
            locationService.setServiceFailureCallback(null)

            locationService.stopListening()
            locationService.clearState()

            val locations = LocationsFragment.getLocations(context)
            // Syncing continues while any saved place is still alerting, even with automatic
            // location off.
            if (locations.none { it.isAlerting }) {
                SyncAlertsWorker.cancelSync(context)
            }
        }
    }
}
