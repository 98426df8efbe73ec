/*
 * Serializable model catalog whose fields take defaults when absent from input; version just
 * returns catalogVersion.
 */
package ru.drabevan.ai

import kotlinx.serialization.Serializable

@Serializable
data class TextModelCatalog(
    val schemaVersion: Int = 1,
    val catalogVersion: String = "",
    val models: List<TextModelSpec> = emptyList(),
) {
    val version: String get() = catalogVersion
}
