/*
 * Gson-serialized payload: a password plus an optional token under the fcm_token key.
 */
package com.peltevio.servicebay.data.model

import com.google.gson.annotations.SerializedName

data class LoginRequest(
    @SerializedName("password") val password: String,
    @SerializedName("fcm_token") val fcmToken: String? = null
)
