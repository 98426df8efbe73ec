/*
 * Pairs an explanation text with a flag marking it as a clarification.
 */
package ru.drabevan.model

data class WordExplanation(
    val text: String,
    val clarification: Boolean = false,
)
