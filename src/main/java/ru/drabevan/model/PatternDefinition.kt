/*
 * Holds the settings of a pattern task as a serializable TaskPayload; every field except rule has
 * a default, so decoded input may leave any of them out.
 */
package ru.drabevan.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName makes "pattern" this class's serial name, which kotlinx.serialization writes and
 * matches as the type tag when a TaskPayload is handled polymorphically.
 */
@Serializable
@SerialName("pattern")
data class PatternDefinition(
    val rule: PatternRule,
    val tokens: List<String> = emptyList(),
    val step: Int = 0,
    val block: List<String> = emptyList(),
    val missingCount: Int = 1,
    val visibleTokens: List<String?> = emptyList(),
    val missingIndices: List<Int> = emptyList(),
    val start: Int = 0,
    val repeatCount: Int = 1,
    val choiceTokens: List<String> = emptyList()
) : TaskPayload
