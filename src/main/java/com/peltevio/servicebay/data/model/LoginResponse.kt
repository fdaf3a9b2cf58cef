/*
 * Gson-mapped reply with a success flag, an error string and nullable user and location fields;
 * every field but success defaults to null, and underscore JSON keys are bound through
 * SerializedName.
 */
package com.peltevio.servicebay.data.model

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    val success: Boolean,
    val error: String? = null,
    @SerializedName("location_name") val locationName: String? = null,
    @SerializedName("user_id") val userId: Int? = null,
    val username: String? = null,
    @SerializedName("max_lanes") val maxLanes: Int? = null,
    @SerializedName("auth_mode") val authMode: String? = null,
    @SerializedName("user_name") val userName: String? = null,
    @SerializedName("user_role") val userRole: String? = null,
    @SerializedName("default_page") val defaultPage: String? = null
)
