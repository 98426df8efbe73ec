/*
 * Serializable family record holding untyped JSON settings, an integer settingsVersion and nested
 * RemoteChild entries.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class RemoteFamily(
    val familyId: String,
    val settings: JsonObject,
    val settingsVersion: Int,
    val children: List<RemoteChild>
)
