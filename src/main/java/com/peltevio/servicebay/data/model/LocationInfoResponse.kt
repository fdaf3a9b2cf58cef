/*
 * Gson-mapped reply carrying a success flag, optional error text, lane limit and location name.
 */
package com.peltevio.servicebay.data.model

import com.google.gson.annotations.SerializedName

data class LocationInfoResponse(
    val success: Boolean,
    val error: String? = null,
    @SerializedName("max_lanes") val maxLanes: Int? = null,
    @SerializedName("location_name") val locationName: String? = null
)
