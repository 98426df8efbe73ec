/*
 * Serializable record of one digit placed in the cell named by cellId.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class CellValue(val cellId: String, val digit: Int)
