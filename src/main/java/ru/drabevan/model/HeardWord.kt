/*
 * Holds a recognized word and its confidence; confidenceAvailable defaults to true.
 */
package ru.drabevan.model

data class HeardWord(
    val word: String,
    val confidence: Float,
    val confidenceAvailable: Boolean = true,
)
