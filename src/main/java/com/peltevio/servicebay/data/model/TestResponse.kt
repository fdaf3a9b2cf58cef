/*
 * The server's bare success flag and error text, with no payload.
 */
package com.peltevio.servicebay.data.model

data class TestResponse(
    val success: Boolean,
    val error: String? = null
)
