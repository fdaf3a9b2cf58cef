/*
 * Holds a message between two stations with its sender name; all four fields are required, and
 * three use snake_case JSON keys.
 */
package com.peltevio.servicebay.data.model

import com.google.gson.annotations.SerializedName

data class SendMessageRequest(
    @SerializedName("from_station")
    val fromStation: String,

    @SerializedName("to_station")
    val toStation: String,

    @SerializedName("sender_name")
    val senderName: String,

    val message: String
)
