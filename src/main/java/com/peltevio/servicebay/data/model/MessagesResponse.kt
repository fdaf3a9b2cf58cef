/*
 * Reply holding a success flag, optional error and nullable message list.
 */
package com.peltevio.servicebay.data.model

data class MessagesResponse(
    val success: Boolean,
    val error: String? = null,
    val messages: List<Message>? = null
)
