/*
 * Serializable import payload with an import id, the imported children, and settings kept as raw
 * JSON.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ImportRequest(
    val importId: String,
    val children: List<ImportedChild>,
    val settings: JsonObject,
)
