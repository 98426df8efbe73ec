/*
 * Serializable location of one cell, given as row and column inside a GridArea.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupAnchor(
    val area: GridArea,
    val row: Int,
    val column: Int,
)
