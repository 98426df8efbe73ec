/*
 * Holds one serializable notebook cell, which is editable only while fixedDigit is null.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class NotebookCell(
    val id: String,
    val groupId: String,
    val role: CellRole,
    val digitIndex: Int,
    val fixedDigit: Int? = null
) {
    val editable: Boolean get() = fixedDigit == null
}
