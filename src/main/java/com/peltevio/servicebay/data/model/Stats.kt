/*
 * Two counts for today, total and acknowledged, read from snake_case JSON keys.
 */
package com.peltevio.servicebay.data.model

import com.google.gson.annotations.SerializedName

data class Stats(
    @SerializedName("total_today") val totalToday: Int,
    @SerializedName("acknowledged_today") val acknowledgedToday: Int
)
