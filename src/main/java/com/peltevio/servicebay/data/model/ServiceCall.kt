/*
 * Models one service call decoded by Gson, with helpers that turn the type code and priority
 * number into display labels and that test priority and status.
 */
package com.peltevio.servicebay.data.model

import com.google.gson.annotations.SerializedName

data class ServiceCall(
    val id: String,
    val lane: String,
    val type: String,
    val priority: Int,
    val status: String?,
    val notes: String?,
    val pins: List<Int>?,

    @SerializedName("created_at")
    val createdAt: String?,

    @SerializedName("acknowledged_at")
    val acknowledgedAt: String?,

    @SerializedName("acknowledged_by")
    val acknowledgedBy: String?,

    @SerializedName("completed_at")
    val completedAt: String?,

    @SerializedName("completion_notes")
    val completionNotes: String?,

    @SerializedName("completion_time_minutes")
    val completionTimeMinutes: Int?,

    @SerializedName("formatted_time")
    val formattedTime: String?,

    @SerializedName("elapsed_minutes")
    val elapsedMinutes: Int?,

    val timestamp: String?
) {
    /**
     * An unknown type code is returned as it is, so a code such as "oil" displays as "oil".
     */
    fun getServiceTypeName(): String {
        return when (type) {
            "sweep" -> "Sweep Required"
            "pin-jam" -> "Pin Jam"
            "deadwood" -> "Deadwood Removal"
            "ball-return-front" -> "Ball Return (Front)"
            "ball-return-back" -> "Ball Return (Back)"
            "setup-pins" -> "Pin Setup"
            else -> type
        }
    }

    /**
     * Only priorities 1 to 3 get a label; any other value, including 0, gives "Unknown".
     */
    fun getPriorityName(): String {
        return when (priority) {
            1 -> "Routine"
            2 -> "Urgent"
            3 -> "Emergency"
            else -> "Unknown"
        }
    }

    /**
     * These checks follow the same numbers as the labels above, so a priority outside 1 to 3 makes
     * all three return false.
     */
    fun isEmergency(): Boolean = priority == 3
    fun isUrgent(): Boolean = priority == 2
    fun isRoutine(): Boolean = priority == 1

    /**
     * A null status counts as pending, so a call with no status is never reported as acknowledged
     * or completed.
     */
    fun isPending(): Boolean = status == "pending" || status == null
    fun isAcknowledged(): Boolean = status == "acknowledged"
    fun isCompleted(): Boolean = status == "completed"
}
