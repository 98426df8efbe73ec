/*
 * Serializable weekly progress record: a set of distinct date strings, a target defaulting to 5, a
 * bonus, and two flags.
 */
package ru.drabevan.model

import kotlinx.serialization.Serializable

@Serializable
data class WeekProgress(val id: String, val dates: Set<String> = emptySet(), val target: Int = 5, val bonus: Long = 20, val earned: Boolean = false, val claimed: Boolean = false)
