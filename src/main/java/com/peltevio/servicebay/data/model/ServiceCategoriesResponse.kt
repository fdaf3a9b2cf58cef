/*
 * The server's reply carrying the list of service categories, or an error.
 */
package com.peltevio.servicebay.data.model

data class ServiceCategoriesResponse(
    val success: Boolean,
    val error: String? = null,
    val categories: List<ServiceCategory>? = null
)
