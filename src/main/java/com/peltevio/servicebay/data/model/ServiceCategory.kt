/*
 * A service category's key and display name, read from snake_case JSON keys.
 */
package com.peltevio.servicebay.data.model

import com.google.gson.annotations.SerializedName

data class ServiceCategory(
    @SerializedName("category_key") val categoryKey: String,
    @SerializedName("display_name") val displayName: String
)
