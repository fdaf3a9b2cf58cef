/*
 * The server's reply naming its login mode, read from the JSON key auth_mode.
 */
package com.peltevio.servicebay.data.model

import com.google.gson.annotations.SerializedName

data class AuthModeResponse(
    val success: Boolean,
    val error: String? = null,
    @SerializedName("auth_mode") val authMode: String? = null
)
