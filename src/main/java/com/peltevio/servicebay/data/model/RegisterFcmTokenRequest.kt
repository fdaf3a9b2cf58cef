/*
 * Carries a required FCM token and an optional device name, sent under the snake_case keys set by
 * SerializedName.
 */
package com.peltevio.servicebay.data.model

import com.google.gson.annotations.SerializedName

data class RegisterFcmTokenRequest(
    @SerializedName("fcm_token")
    val fcmToken: String,

    @SerializedName("device_name")
    val deviceName: String? = null
)
