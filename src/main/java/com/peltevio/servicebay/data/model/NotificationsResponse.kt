/*
 * Reply holding a success flag, optional error, nullable ServiceCall list, Stats and location
 * name.
 */
package com.peltevio.servicebay.data.model

import com.google.gson.annotations.SerializedName

data class NotificationsResponse(
    val success: Boolean,
    val error: String? = null,
    val notifications: List<ServiceCall>? = null,
    val stats: Stats? = null,
    @SerializedName("location_name") val locationName: String? = null
)
