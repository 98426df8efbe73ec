/*
 * Serializable record that ties a list of cell ids to one role, step id and anchor, with an
 * optional place.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class DigitGroup(
    val id: String,
    val role: CellRole,
    val stepId: String,
    val place: Int?,
    val anchor: GroupAnchor,
    val cellIds: List<String>
)
