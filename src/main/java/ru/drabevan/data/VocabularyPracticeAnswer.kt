/*
 * Body sent by answer for one training choice, with a nullable optionId.
 */
package ru.drabevan.data

import kotlinx.serialization.Serializable

@Serializable
data class VocabularyPracticeAnswer(
    val childId: String,
    val optionId: String?,
)
