/*
 * Serializable grid cell: one digit at a row and column, plus editability.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class DigitCell(val id: String, val row: Int, val column: Int, val digit: Int, val editable: Boolean)
