/*
 * Serializable sync request whose events stay untyped JSON objects, sent as they are.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class SyncRequest(
    val events: List<JsonObject>,
)
