/*
 * Serializable memory-game state: open card ids, matched ids, recorded matches and whether play
 * waits to continue.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class MemoryState(
    val openIds: List<String> = emptyList(),
    val matchedIds: Set<String> = emptySet(),
    val matches: List<CardMatch> = emptyList(),
    val awaitingContinue: Boolean = false,
)
