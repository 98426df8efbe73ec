/*
 * Holds a task id, an ordered list of event ids and a validator version (1 if omitted), serialized
 * as the "story_order" subtype of LearningCompletionProof.
 */
package ru.drabevan.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("story_order")
data class StoryOrderCompletionProof(
    override val taskId: String,
    val eventIds: List<String>,
    override val validatorVersion: Int = 1,
) : LearningCompletionProof
