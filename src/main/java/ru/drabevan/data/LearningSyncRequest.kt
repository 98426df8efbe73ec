/*
 * Sync request body wrapping a list of untyped JSON event objects.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class LearningSyncRequest(val events: List<JsonObject>)
