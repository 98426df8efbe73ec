/*
 * A serializable string of digits with its row and last column; lineAfter defaults to false.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class MathRow(
    val digits: String,
    val row: Int,
    val lastColumn: Int,
    val lineAfter: Boolean = false,
)
