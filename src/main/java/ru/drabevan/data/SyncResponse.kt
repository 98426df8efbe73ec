/*
 * Serializable sync reply that pairs a list of accepted strings with one RemoteFamily value.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

@Serializable
data class SyncResponse(
    val accepted: List<String>,
    val family: RemoteFamily,
)
