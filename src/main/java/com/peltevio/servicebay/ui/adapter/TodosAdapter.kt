package com.peltevio.servicebay.ui.adapter

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.peltevio.servicebay.data.model.TodoItem

class TodosAdapter(
    private val onComplete: (TodoItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_TODO = 0
        private const val TYPE_HEADER = 1
    }

    private var activeTodos = listOf<TodoItem>()
    private var completedTodos = listOf<TodoItem>()
    private var showCompleted = false

    fun submitList(todos: List<TodoItem>) {
        activeTodos = todos.filter { !it.isCompleted }.sortedByDescending { it.priorityLevel }
        completedTodos = todos.filter { it.isCompleted }
        notifyDataSetChanged()
    }

    fun toggleCompletedVisibility() {
        showCompleted = !showCompleted
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        var count = activeTodos.size
        // Add 1 for the "Completed" header if there are completed todos
        if (completedTodos.isNotEmpty()) {
            count++ // For header
            if (showCompleted) {
                count += completedTodos.size
            }
        }
        return count
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position < activeTodos.size -> TYPE_TODO
            position == activeTodos.size && completedTodos.isNotEmpty() -> TYPE_HEADER
            else -> TYPE_TODO  // Completed todos are also TYPE_TODO
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> {
                val headerView = createHeaderView(parent)
                HeaderViewHolder(headerView)
            }
            else -> {
                val todoView = createTodoView(parent)
                TodoViewHolder(todoView, onComplete)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                // Toggling refreshes every row, including this header, so its count and arrow text
                // are redrawn from the new showCompleted value.
                holder.bind(completedTodos.size, showCompleted) {
                    toggleCompletedVisibility()
                }
            }
            is TodoViewHolder -> {
                val todo = getItem(position)
                // A null here leaves the holder showing whatever it displayed before.
                if (todo != null) {
                    holder.bind(todo)
                }
            }
        }
    }

    private fun getItem(position: Int): TodoItem? {
        return when {
            position < activeTodos.size -> activeTodos[position]
            position > activeTodos.size && showCompleted -> {
                val completedIndex = position - activeTodos.size - 1
                if (completedIndex < completedTodos.size) {
                    completedTodos[completedIndex]
                } else null
            }
            else -> null
        }
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The cast only holds because createHeaderView returns a LinearLayout.
         */
        private val layout = itemView as LinearLayout
        private var titleText: TextView? = null
        private var arrowText: TextView? = null
        private var initialized = false

        fun bind(count: Int, expanded: Boolean, onClick: () -> Unit) {
            // Children are created once per holder; later binds on a recycled holder only update
            // text and the click listener.
            if (!initialized) {
                // Header title
                titleText = TextView(layout.context).apply {
                    textSize = 14f
                    setTextColor(Color.parseColor("#666666"))
                    setTypeface(null, Typeface.BOLD)
                }

                // Expand/collapse arrow
                arrowText = TextView(layout.context).apply {
                    textSize = 14f
                    setTextColor(Color.parseColor("#1976D2"))
                    setPadding(16, 0, 0, 0)
                }

                layout.removeAllViews()
                // Zero width with weight 1 lets the title fill the remaining row width, which
                // pushes the arrow to the right end.
                layout.addView(titleText, LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                ))
                layout.addView(arrowText)

                initialized = true
            }

            titleText?.text = "Completed ($count)"
            arrowText?.text = if (expanded) "▼ Hide" else "▶ Show"

            // The listener is replaced on every bind, so a recycled header always runs the latest
            // callback.
            layout.setOnClickListener { onClick() }
        }
    }

    class TodoViewHolder(
        itemView: View,
        private val onComplete: (TodoItem) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * Relies on createTodoView returning a LinearLayout.
         */
        private val layout = itemView as LinearLayout
        private var cardView: CardView? = null
        private var checkBox: CheckBox? = null
        private var priorityBadge: TextView? = null
        private var createdByText: TextView? = null
        private var initialized = false

        fun bind(todo: TodoItem) {
            // setupViews must run before the fields below are used; until then they are null and
            // the safe calls would skip every update.
            if (!initialized) {
                setupViews()
                initialized = true
            }

            // Set checkbox
            checkBox?.apply {
                text = todo.task
                isChecked = todo.isCompleted
                isEnabled = !todo.isCompleted

                if (todo.isCompleted) {
                    paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    setTextColor(Color.GRAY)
                } else {
                    paintFlags = paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                    setTextColor(Color.BLACK)
                }

                setOnClickListener {
                    if (!todo.isCompleted) {
                        onComplete(todo)
                    }
                }
            }

            // Priority badge
            priorityBadge?.apply {
                text = todo.priority.uppercase()
                setTextColor(Color.WHITE)
                // Matching ignores case; any value other than high or medium, including an empty
                // string, gets the green color.
                val color = when (todo.priority.lowercase()) {
                    "high" -> Color.parseColor("#F44336")
                    "medium" -> Color.parseColor("#FF9800")
                    else -> Color.parseColor("#4CAF50")
                }
                setBackgroundColor(color)
            }

            // Created by
            createdByText?.text = "Created by: ${todo.createdBy ?: "Unknown"}"

            // Card background
            cardView?.setCardBackgroundColor(
                if (todo.isCompleted) Color.parseColor("#F5F5F5") else Color.WHITE
            )
        }

        private fun setupViews() {
            // Clears the container so the card is its only child.
            layout.removeAllViews()

            // Card view container
            cardView = CardView(layout.context).apply {
                radius = 12f
                cardElevation = 4f
                setCardBackgroundColor(Color.WHITE)
                useCompatPadding = true
                // The hierarchy built here is container, then card, then a vertical content layout
                // holding the top row (checkbox and badge) and the creator line.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }

            val contentLayout = LinearLayout(layout.context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(24, 16, 24, 16)
            }

            // Top row: checkbox and priority
            val topRow = LinearLayout(layout.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }

            checkBox = CheckBox(layout.context).apply {
                textSize = 16f
                setTextColor(Color.BLACK)
                // Weight 1 lets the task text take the free width and keeps the badge at the right
                // edge.
                layoutParams = LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
                )
            }

            priorityBadge = TextView(layout.context).apply {
                textSize = 10f
                setPadding(16, 6, 16, 6)
                setTypeface(null, Typeface.BOLD)
            }

            topRow.addView(checkBox)
            topRow.addView(priorityBadge)

            // Created by text
            createdByText = TextView(layout.context).apply {
                textSize = 12f
                setTextColor(Color.GRAY)
                setPadding(0, 8, 0, 0)
            }

            contentLayout.addView(topRow)
            contentLayout.addView(createdByText)
            cardView?.addView(contentLayout)
            layout.addView(cardView)
        }
    }

    /**
     * Returns a bare container with no children; HeaderViewHolder adds the title and arrow on its
     * first bind.
     */
    private fun createHeaderView(parent: ViewGroup): View {
        return LinearLayout(parent.context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            setPadding(32, 32, 32, 16)
            setBackgroundColor(Color.parseColor("#EEEEEE"))
            gravity = Gravity.CENTER_VERTICAL
        }
    }

    private fun createTodoView(parent: ViewGroup): View {
        return LinearLayout(parent.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
            )
            setPadding(16, 8, 16, 8)
        }
    }
}
