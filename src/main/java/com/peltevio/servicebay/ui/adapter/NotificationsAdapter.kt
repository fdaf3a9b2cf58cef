/*
 * Renders service calls as cards inflated through view binding, and turns each call's state into
 * text, colours and visibility. `bind` sets or hides every optional view on each pass, because a
 * recycled holder may still show fields from an earlier call. The holder is an inner class so it
 * can reach the adapter's completion callback and optional name resolver. Tapping either the
 * complete button or the card itself sends the call to `onComplete`. `NotificationDiffCallback`
 * matches rows by id and rebinds them when the calls differ under `equals`.
 */
package com.peltevio.servicebay.ui.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.peltevio.servicebay.data.model.ServiceCall
import com.peltevio.servicebay.databinding.ItemNotificationBinding

/**
 * When `serviceTypeNameResolver` is supplied, it replaces the built-in type labels for every type,
 * known or not.
 */
class NotificationsAdapter(
    private val onAcknowledge: (ServiceCall) -> Unit,
    private val onComplete: (ServiceCall) -> Unit,
    private val serviceTypeNameResolver: ((String) -> String)? = null
) : ListAdapter<ServiceCall, NotificationsAdapter.NotificationViewHolder>(NotificationDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        // `attachToParent` is false because `RecyclerView` adds the item view itself.
        val binding = ItemNotificationBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return NotificationViewHolder(binding)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Declared `inner` so `bind` can call `onComplete` and `getServiceTypeName` can use the
     * adapter's resolver.
     */
    inner class NotificationViewHolder(
        private val binding: ItemNotificationBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(notification: ServiceCall) {
            binding.apply {
                // Lane
                tvLane.text = "Lane ${notification.lane}"
                tvLane.setTextColor(Color.parseColor("#1565C0"))

                // Service type
                tvServiceType.text = getServiceTypeName(notification.type)
                tvServiceType.setTextColor(Color.parseColor("#212121"))

                // Priority
                val priorityText = when (notification.priority) {
                    // Only 3 and 2 have their own labels; any other value, such as 0, 1 or 4,
                    // falls through to `ROUTINE`.
                    3 -> "EMERGENCY"
                    2 -> "URGENT"
                    else -> "ROUTINE"
                }
                tvPriority.text = priorityText
                tvPriority.setTextColor(Color.WHITE)
                // In each pair, `first` colours the priority badge and `second` tints the whole
                // card; the `when` mirrors the label mapping above, so the two stay in step.
                val priorityColors = when (notification.priority) {
                    3 -> Pair(Color.parseColor("#D32F2F"), Color.parseColor("#FFEBEE")) // Emergency - Red
                    2 -> Pair(Color.parseColor("#F57C00"), Color.parseColor("#FFF3E0")) // Urgent - Orange
                    else -> Pair(Color.parseColor("#388E3C"), Color.parseColor("#E8F5E9")) // Routine - Green
                }
                tvPriority.setBackgroundColor(priorityColors.first)
                cardView.setCardBackgroundColor(priorityColors.second)

                // Status
                val status = notification.status ?: "pending"
                // A null status is shown as `PENDING`. The same defaulted value drives the
                // completion check below, so a null status counts as not completed.
                tvStatus.text = status.uppercase()
                tvStatus.setTextColor(Color.parseColor("#757575"))

                // Time tracking - show elapsed time if active, otherwise show formatted time
                val elapsed = notification.elapsedMinutes ?: 0
                // A null `elapsedMinutes` becomes 0, and 0 or negative values fall back to
                // `formattedTime`. For example, 12 shows `12m ago` in the overdue colour, while
                // exactly 10 keeps the neutral colour because the test is strictly greater than
                // 10.
                if (elapsed > 0) {
                    tvTime.text = "${elapsed}m ago"
                    tvTime.visibility = View.VISIBLE
                    // Change color for overdue calls (>10 minutes)
                    val timeColor = if (elapsed > 10) Color.parseColor("#D32F2F") else Color.parseColor("#757575")
                    tvTime.setTextColor(timeColor)
                } else {
                    tvTime.text = notification.formattedTime ?: ""
                    tvTime.setTextColor(Color.parseColor("#757575"))
                    // The time view is hidden rather than left blank when `formattedTime` is null
                    // or empty, so it takes no space.
                    tvTime.visibility = if (notification.formattedTime.isNullOrEmpty()) View.GONE else View.VISIBLE
                }

                // Notes
                if (!notification.notes.isNullOrBlank()) {
                    // `isNullOrBlank` also hides notes that are only whitespace.
                    tvNotes.text = "Notes: ${notification.notes}"
                    tvNotes.visibility = View.VISIBLE
                    tvNotes.setTextColor(Color.parseColor("#424242"))
                } else {
                    tvNotes.visibility = View.GONE
                }

                // Special pins data for setup-pins
                if (notification.type == "setup-pins") {
                    val pinsList = notification.pins
                    if (pinsList != null && pinsList.isNotEmpty()) {
                        // Pins are sorted in natural order before joining, so the text does not
                        // depend on the order stored in the call. An empty or null list hides the
                        // view, as does any type other than `setup-pins`.
                        val pinsText = pinsList.sorted().joinToString(", ")
                        tvPins.text = "Pins: $pinsText"
                        tvPins.visibility = View.VISIBLE
                        tvPins.setTextColor(Color.parseColor("#7B1FA2"))
                    } else {
                        tvPins.visibility = View.GONE
                    }
                } else {
                    tvPins.visibility = View.GONE
                }

                // Completion info (for completed calls)
                val isCompleted = status == "completed"
                // Only the exact lowercase string `completed` matches. The completer shown is
                // `acknowledgedBy`, falling back to `Unknown`.
                if (isCompleted) {
                    // Show who completed it
                    tvCompletedBy.text = "Completed by ${notification.acknowledgedBy ?: "Unknown"}"
                    tvCompletedBy.visibility = View.VISIBLE
                    tvCompletedBy.setTextColor(Color.parseColor("#388E3C"))

                    // Show completion time if available
                    if (notification.completionTimeMinutes != null) {
                        // Only null hides the duration, so a value of 0 still shows as `0m`.
                        tvCompletionTime.text = "${notification.completionTimeMinutes}m"
                        tvCompletionTime.visibility = View.VISIBLE
                    } else {
                        tvCompletionTime.visibility = View.GONE
                    }

                    // Show completion notes if available
                    if (!notification.completionNotes.isNullOrBlank()) {
                        tvCompletionNotes.text = "Notes: ${notification.completionNotes}"
                        tvCompletionNotes.visibility = View.VISIBLE
                    } else {
                        tvCompletionNotes.visibility = View.GONE
                    }

                    // Hide buttons for completed calls
                    btnAcknowledge.visibility = View.GONE
                    btnComplete.visibility = View.GONE
                } else {
                    // Completion views are reset here because this holder may last have bound a
                    // completed call.
                    tvCompletedBy.visibility = View.GONE
                    tvCompletionTime.visibility = View.GONE
                    tvCompletionNotes.visibility = View.GONE

                    // Only show one-click completion button
                    btnAcknowledge.visibility = View.GONE
                    // `btnAcknowledge` is hidden in both branches, so the complete button is the
                    // only action shown.
                    btnComplete.visibility = View.VISIBLE
                    btnComplete.text = "COMPLETE CALL"
                    btnComplete.setBackgroundColor(Color.parseColor("#388E3C"))
                    btnComplete.setTextColor(Color.WHITE)
                }

                // Click handlers
                btnComplete.setOnClickListener {
                    // Listeners are set again on every bind, so they capture the call currently in
                    // this row rather than one from an earlier bind.
                    onComplete(notification)
                }

                // Card click for quick completion (one-click workflow)
                cardView.setOnClickListener {
                    onComplete(notification)
                }
            }
        }

        /**
         * Returns the resolver's result whenever a resolver exists. Otherwise known types get
         * fixed labels, and any other type has hyphens turned into spaces and only its first
         * character upper-cased, so `oil-pattern` becomes `Oil pattern`.
         */
        private fun getServiceTypeName(type: String): String {
            serviceTypeNameResolver?.let { resolver ->
                return resolver(type)
            }
            return when (type) {
                "ball-return-back" -> "Ball Return (Back)"
                "ball-return-front" -> "Ball Return (Front)"
                "sweep" -> "Sweep Required"
                "setup-pins" -> "Pin Setup"
                "pin-jam" -> "PIN JAM"
                "deadwood" -> "Deadwood Removal"
                else -> type.replace("-", " ").replaceFirstChar { it.uppercase() }
            }
        }
    }

    class NotificationDiffCallback : DiffUtil.ItemCallback<ServiceCall>() {
        override fun areItemsTheSame(oldItem: ServiceCall, newItem: ServiceCall): Boolean {
            // Rows are matched by `id`. `areContentsTheSame` then relies on `ServiceCall.equals`,
            // so a changed status or elapsed time causes the row to be rebound.
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: ServiceCall, newItem: ServiceCall): Boolean {
            return oldItem == newItem
        }
    }
}
