/*
 * Holds one day's counters, earned and claimed flags and bonus as a serializable record; every
 * field has a default, so keys missing from input decode to those defaults.
 */
package ru.drabevan.model

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed for EncodeDefault; with Mode.NEVER, qualifyingStories and
 * readingObjectiveMet are left out of encoded output while they equal their defaults.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class DayProgress(
    val date: String = "",
    val pages: Int = 0,
    val math: Int = 0,
    val games: Int = 0,
    val earned: Boolean = false,
    val claimed: Boolean = false,
    val bonus: Long = 0L,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val qualifyingStories: Int = 0,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val readingObjectiveMet: Boolean = false,
)
