/*
 * Body sent by complete, holding a child id and the list of answers.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

@Serializable
data class VocabularyCompleteRequest(
    val childId: String,
    val answers: List<VocabularyAnswer>,
)
