/*
 * Serializable description of a cloud device: its identifiers, role and optional child ids.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class CloudDevice(
    val id: String,
    val name: String,
    val role: String,
    val childIds: List<String>? = null,
)
