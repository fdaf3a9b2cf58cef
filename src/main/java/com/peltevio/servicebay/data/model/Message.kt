/*
 * Gson-mapped message sent from one station to another, with sender name, text and three nullable
 * time strings.
 */
package com.peltevio.servicebay.data.model

import com.google.gson.annotations.SerializedName

/**
 * isUnread has no backing field, so Gson skips it and data-class equality ignores it.
 */
data class Message(
    val id: String,
    @SerializedName("from_station") val fromStation: String,
    @SerializedName("to_station") val toStation: String,
    @SerializedName("sender_name") val senderName: String,
    val message: String,
    @SerializedName("created_at") val createdAt: String?,
    @SerializedName("read_at") val readAt: String?,
    @SerializedName("formatted_time") val formattedTime: String?
) {
    /** A message is unread if it has no read_at timestamp */
    val isUnread: Boolean get() = readAt == null
}
