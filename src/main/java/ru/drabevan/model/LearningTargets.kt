/*
 * Groups three integer targets into one value that kotlinx.serialization can encode and decode.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class LearningTargets(
    val pages: Int,
    val math: Int,
    val games: Int
)
