package com.peltevio.servicebay.data.model

/**
 * The server's plain reply: success, an error text when it failed, and an optional payload.
 */
data class ApiResponse<T>(
    val success: Boolean,
    val error: String? = null,
    val data: T? = null
)
