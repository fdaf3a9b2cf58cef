/*
 * The server's reply carrying its list of past service calls as history.
 */
package com.peltevio.servicebay.data.model

data class HistoryResponse(
    val success: Boolean,
    val error: String? = null,
    val history: List<ServiceCall>? = null
)
