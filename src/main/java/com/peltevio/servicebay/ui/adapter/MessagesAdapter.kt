/*
 * Shows chat messages as cards built entirely in code, with no XML layout. Each holder creates its
 * views once: three text lines stacked in an inner layout, inside a card, inside the row's root
 * layout. `bind` then only fills in text and picks the card tint from the sending station.
 * `ListAdapter` diffing through `MessageDiffCallback` decides which rows change when a new list is
 * submitted. `getMessageAt` and `deleteItem` let callers act on a row by adapter position.
 */
package com.peltevio.servicebay.ui.adapter

import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.peltevio.servicebay.data.model.Message

/**
 * When `onDelete` is null, `deleteItem` reads the item and does nothing else.
 */
class MessagesAdapter(
    private val onDelete: ((Message) -> Unit)? = null
) : ListAdapter<Message, MessagesAdapter.MessageViewHolder>(MessageDiffCallback()) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        // The root uses `RecyclerView.LayoutParams` because its parent is the `RecyclerView`
        // itself; padding values are raw pixels, so they do not scale with screen density.
        val view = android.widget.LinearLayout(parent.context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            setPadding(32, 16, 32, 16)
        }
        return MessageViewHolder(view)
    }

    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * `position` must be inside the currently submitted list, otherwise `getItem` throws.
     */
    fun getMessageAt(position: Int): Message {
        return getItem(position)
    }

    /**
     * Only forwards the message to `onDelete`; the shown list changes only when the caller submits
     * a new list without it.
     */
    fun deleteItem(position: Int) {
        val message = getItem(position)
        onDelete?.invoke(message)
    }

    /**
     * All child views are created once per holder here and reused across binds, so `bind` must
     * reset every property it changes conditionally.
     */
    class MessageViewHolder(private val layout: android.widget.LinearLayout) : RecyclerView.ViewHolder(layout) {
        private val senderText = TextView(layout.context).apply {
            textSize = 14f
            setTextColor(android.graphics.Color.parseColor("#1565C0"))
        }
        private val messageText = TextView(layout.context).apply {
            textSize = 16f
            setTextColor(android.graphics.Color.BLACK)
        }
        private val timeText = TextView(layout.context).apply {
            textSize = 12f
            setTextColor(android.graphics.Color.GRAY)
        }
        private val cardView = androidx.cardview.widget.CardView(layout.context).apply {
            radius = 16f
            cardElevation = 4f
            setCardBackgroundColor(android.graphics.Color.WHITE)
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = 16
            }
        }

        private val innerLayout = android.widget.LinearLayout(layout.context).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(24, 16, 24, 16)
        }

        /**
         * The order of the `addView` calls sets the vertical order: sender, then body, then time.
         */
        init {
            innerLayout.addView(senderText)
            innerLayout.addView(messageText)
            innerLayout.addView(timeText)
            cardView.addView(innerLayout)
            layout.addView(cardView)
        }

        fun bind(message: Message) {
            // The check is an exact string match; any other `fromStation` value, including null or
            // a different case, is labelled as from the front desk.
            val direction = if (message.fromStation == "service-bay") "To Front Desk" else "From Front Desk"
            senderText.text = "${message.senderName} ($direction)"
            messageText.text = message.message
            timeText.text = message.formattedTime

            // Different background for messages from service bay
            if (message.fromStation == "service-bay") {
                cardView.setCardBackgroundColor(android.graphics.Color.parseColor("#E3F2FD"))
            } else {
                // The reset to white is needed because holders are recycled: without it, a card
                // last bound to a service-bay message would keep its tint.
                cardView.setCardBackgroundColor(android.graphics.Color.WHITE)
            }
        }
    }

    class MessageDiffCallback : DiffUtil.ItemCallback<Message>() {
        override fun areItemsTheSame(oldItem: Message, newItem: Message): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: Message, newItem: Message): Boolean {
            // Uses `Message.equals`, so any difference that `equals` sees causes the row to be
            // rebound.
            return oldItem == newItem
        }
    }
}
