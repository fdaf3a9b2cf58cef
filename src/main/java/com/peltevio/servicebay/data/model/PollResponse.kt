/*
 * Describes a poll reply decoded by Gson; every field except success is nullable, so an absent
 * error, list, stats, location name or server time arrives as null.
 */
package com.peltevio.servicebay.data.model

import com.google.gson.annotations.SerializedName

data class PollResponse(
    val success: Boolean,
    val error: String? = null,
    val notifications: List<ServiceCall>? = null,
    val stats: Stats? = null,
    val history: List<ServiceCall>? = null,
    val messages: List<Message>? = null,

    val todos: List<TodoItem>? = null,

    @SerializedName("location_name")
    val locationName: String? = null,

    @SerializedName("server_time")
    val serverTime: Long? = null
)
