/*
 * Pairs a non-null ServiceCall list with nullable Stats, holding no success or error fields.
 */
package com.peltevio.servicebay.data.model

data class NotificationsWithStats(
    val notifications: List<ServiceCall>,
    val stats: Stats?
)
