package ru.drabevan.model

import kotlinx.serialization.Serializable

/**
 * Модель сохраненного слова.
 */
@Serializable
data class SavedWord(
    val word: String,
    val definition: String,
    val context: String,
    val learned: Boolean = false
)
