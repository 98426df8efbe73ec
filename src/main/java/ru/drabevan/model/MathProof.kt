/*
 * Holds one serializable arithmetic step: two integer operands, the answer as text, and a
 * remainder defaulting to zero.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class MathProof(
    val operation: Operation,
    val left: Int,
    val right: Int,
    val answer: String,
    val remainder: Int = 0,
)
