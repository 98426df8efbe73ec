/*
 * Holds one option as an id plus its text, serializable with kotlinx.serialization.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class VocabularyOption(
    val id: String,
    val text: String,
)
