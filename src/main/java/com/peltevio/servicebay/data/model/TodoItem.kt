package com.peltevio.servicebay.data.model

import com.google.gson.annotations.SerializedName

/**
 * A front-desk or service-bay task; priority is "low", "medium" or "high".
 */
data class TodoItem(
    val id: String,
    val task: String,
    val priority: String,
    @SerializedName("created_by") val createdBy: String?,
    @SerializedName("completed") val isCompleted: Boolean
) {
    /** Sort weight: high 3, medium 2, anything else 1. */
    val priorityLevel: Int
        get() = when (priority.lowercase()) {
            "high" -> 3
            "medium" -> 2
            else -> 1
        }
}
