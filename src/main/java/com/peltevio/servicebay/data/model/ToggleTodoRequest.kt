package com.peltevio.servicebay.data.model

import com.google.gson.annotations.SerializedName

data class ToggleTodoRequest(
    @SerializedName("todo_id") val todoId: Int,
    @SerializedName("completed_by") val completedBy: String? = null
)
