/*
 * Serializable record of one division step's integer values; it does not check that the values
 * agree with each other.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class DivisionStep(
    val partial: Int,
    val product: Int,
    val remainder: Int,
    val quotientDigit: Int,
    val column: Int
)
