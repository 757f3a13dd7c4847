/*
 * Supplies the rows of the saved-locations list and turns row actions into changes on a list
 * shared with the owning LocationsFragment. onBindViewHolder fills each row and wires its click,
 * drag handle and options menu. Menu actions change fields of WLocation objects in place, notify
 * the adapter and call parent.saveLocations(). Reordering flows from a touch on the handle through
 * StartDragListener to an ItemTouchHelper driven by ReorderCallback, whose onMove calls moveItem.
 * ReorderCallback assumes the RecyclerView's adapter is this class and its holders are this
 * ViewHolder.
 */
package com.solriria.weatherhere.location

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.ConfirmRemoveDialog
import app.dialogs.RenameLocationDialog
import app.dialogs.TextDialog
import com.solriria.weatherhere.R
import com.solriria.weatherhere.alerts.AlertManager
import com.solriria.weatherhere.model.WLocation

/**
 * The list is taken as given and changed in place (flags and order), so the parent sees every
 * change without copying.
 */
class LocationsArrayAdapter(val locations: MutableList<WLocation>,
                            private val mStartDragListener: StartDragListener,
                            val parent: LocationsFragment)
    : RecyclerView.Adapter<LocationsArrayAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_location_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The bound item is stored on the holder so the row click and ReorderCallback.clearView
        // read the current item instead of a captured position, which would go stale after moves.
        holder.location = locations[position]
        holder.view.setBackgroundResource(if (locations[position].isActivated) R.drawable.list_selector_activated else R.drawable.list_selector)
        holder.nameView.text = locations[position].displayName
        holder.descView.text = locations[position].shortCoordinatesText
        holder.view.setOnClickListener {
            val loc = holder.location!!
            parent.showLocation(loc.location, loc.displayName, loc.fullDescription)
        }
        // Drag starts on ACTION_DOWN over the handle, which is why long-press drag is disabled in
        // ReorderCallback. Returning false leaves the touch unconsumed.
        holder.handleView.setOnTouchListener { v, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                mStartDragListener.onStartDrag(holder)
            }
            false
        }
        // Recycled rows need both branches: without the else, a reused view would keep a visible
        // check from an earlier default item.
        if (locations[position].isDefault) {
            holder.defaultCheck.visibility = View.VISIBLE
            holder.defaultCheck.isChecked = true
        } else {
            holder.defaultCheck.visibility = View.GONE
        }
        holder.optionsButton.setOnClickListener {
            // Positions are read when clicked, not when bound. The delete and rename dialogs
            // receive only the parent as their target, so the row is recorded in the parent first.
            parent.setSelectedPosition(holder.bindingAdapterPosition)
            val popup = PopupMenu(it.context, it)
            popup.inflate(R.menu.location_menu)
            // Assumes the second menu item is the default action; its title reflects the current
            // state.
            popup.menu.getItem(1).title = if (locations[holder.bindingAdapterPosition].isDefault) "Remove as Default" else "Set as Default"
            popup.setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.action_alert -> {
                        // Toggles first, so the request below sends "post" when alerting was just
                        // turned on and "delete" when it was turned off.
                        locations[holder.bindingAdapterPosition].isAlerting = !locations[holder.bindingAdapterPosition].isAlerting

                        // send alert task
                        AlertManager.sendLocationUpdate(
                            parent.context,
                            if (locations[holder.bindingAdapterPosition].isAlerting) "post" else "delete",
                            locations[holder.bindingAdapterPosition].location
                        )
                        this@LocationsArrayAdapter.notifyDataSetChanged()
                        parent.saveLocations()
                    }
                    R.id.action_default -> {
                        // clear isDefault on any other location first
                        if (locations[holder.bindingAdapterPosition].isDefault) {
                            locations[holder.bindingAdapterPosition].isDefault = false
                        } else {
                            for (loc in locations) {
                                loc.isDefault = false
                            }
                            locations[holder.bindingAdapterPosition].isDefault = true
                        }

                        this@LocationsArrayAdapter.notifyDataSetChanged()
                        parent.saveLocations()
                    }
                    R.id.action_delete -> {
                        val dialog =
                            ConfirmRemoveDialog()
                        dialog.setTargetFragment(parent, 0)
                        dialog.show(parent.parentFragmentManager, null)
                    }
                    R.id.action_rename -> {
                        val dialog =
                            RenameLocationDialog()
                        dialog.setTargetFragment(parent, 0)
                        dialog.show(parent.parentFragmentManager, null)
                    }
                    R.id.action_info -> {
                        showDetails(locations[holder.bindingAdapterPosition])
                    }
                }
                // Returns true for every item, including ids not handled above, so each click
                // counts as consumed.
                true
            }
            popup.show()
        }
    }

    override fun getItemCount(): Int {
        return locations.size
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val nameView: TextView = view.findViewById(R.id.locationName)
        val descView: TextView = view.findViewById(R.id.locationDesc)
        val defaultCheck: CheckBox = view.findViewById(R.id.locationDefault)
        val optionsButton: ImageView = view.findViewById(R.id.locationOptions)
        val handleView: ImageView = view.findViewById(R.id.locationHandle)

        var location: WLocation? = null
    }

    interface StartDragListener {
        fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
    }

    /**
     * Allows vertical dragging only, started from the handle; long-press dragging and swiping are
     * both off.
     */
    class ReorderCallback: ItemTouchHelper.Callback() {
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            viewHolder as ViewHolder
            // Restores the same background that onBindViewHolder chooses once a drag ends. The !!
            // requires the holder to have been bound.
            viewHolder.view.setBackgroundResource(if (viewHolder.location!!.isActivated) R.drawable.list_selector_activated else R.drawable.list_selector)
        }

        override fun isLongPressDragEnabled(): Boolean {
            return false
        }

        override fun isItemViewSwipeEnabled(): Boolean {
            return false
        }

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            val drag = ItemTouchHelper.UP or ItemTouchHelper.DOWN
            return makeMovementFlags(drag, 0)
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            val adapter = recyclerView.adapter as LocationsArrayAdapter
            // Called once per row crossed during a drag, so each step reorders the list and saves.
            adapter.moveItem(viewHolder.bindingAdapterPosition, target.bindingAdapterPosition)
            return true
        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            // The idle state can pass a null holder, so the cast happens only for active states,
            // where the row is highlighted.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                viewHolder as ViewHolder
                viewHolder.view.setBackgroundResource(R.color.app_bg_secondary)
            }
            super.onSelectedChanged(viewHolder, actionState)
        }


        /**
         * Left empty because swiping is disabled.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

        }
    }

    /**
     * With [A, B, C], moving 0 to 2 removes A to leave [B, C], then inserts at 2 to give [B, C,
     * A]. Saves on every call, so dragging across three rows saves three times.
     */
    fun moveItem(fromPosition: Int, toPosition: Int): Boolean {
        // Removes the item and reinserts it at the target, shifting the items in between.
        locations.add(toPosition, locations.removeAt(fromPosition))
        notifyItemMoved(fromPosition, toPosition)

        parent.saveLocations()

        return true
    }

    private fun showDetails(location: WLocation) {
        // Combines the name, full coordinates and description into one message body for the
        // details dialog.
        val msg = "Name:\n${location.displayName}\n\n" +
                "GPS:\n${location.coordinatesText}\n\n" +
                "Details:\n${location.description}"

        val dialog = TextDialog()
        dialog.newInstance(
            "Location details",
            msg,
            0
        ).show(
            parent.parentFragmentManager,
            null
        )
    }
}
