/*
 * Serializable progress record for one skill, starting at level 1 with zero successes and
 * completions.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class LearningSkillState(
    val level: Int = 1,
    val successes: Int = 0,
    val completed: Int = 0
)
