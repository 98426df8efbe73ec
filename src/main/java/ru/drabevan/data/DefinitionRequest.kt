/*
 * Serializable request holding a child id, a word and its context, with simpler false by default.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

@Serializable
data class DefinitionRequest(
    val childId: String,
    val word: String,
    val context: String,
    val simpler: Boolean = false,
)
